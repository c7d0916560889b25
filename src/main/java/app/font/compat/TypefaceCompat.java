/*
 * Gathers unrelated helpers behind one class whose int mode picks the branch taken in several
 * methods. Static helpers load FontEntry arrays through a ContentResolver into platform FontFamily
 * objects and pick the font nearest a Typeface style; createFromFontList chains them into a
 * typeface with fallbacks. deleteSurroundingText removes text around a collapsed cursor, but only
 * when an EmojiSpan lies in the range, and widens the range so that no emoji is split. The
 * listener callbacks log profile installer diagnostics unless mode is 8. getSummary builds
 * preference summaries, and updatePadding syncs a card drawable with its host's padding flags.
 * Apart from mode and the static slots, the class keeps no state.
 */
package app.font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.q_2;

import io.github.yigenhuobah.raldeto.R;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.card.CardBackgroundDrawable;
import app.card.CardHost;
import app.card.CardPaddingUtils;
import app.font.FontEntry;
import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook2.ExperimentRecord;
import app.hook2.ExperimentTracker;
import app.input.EmojiInputConnection;
import app.profile.DiagnosticListener;
import app.stats.FeatureStats;
import app.util.EntryComparator;
import app.view.ApiHelper;
import app.view.ScrollFeedbackListener;
import app.widget.ScrollItem;
import app.widget.ScrollListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypefaceCompat implements DiagnosticListener, ScrollListener, ScrollFeedbackListener {
    public static TypefaceCompat instance;
    public static TypefaceCompat sharedInstance;
    public static TypefaceCompat defaultInstance;

    /**
     * Mode 8 silences both logging callbacks, mode 6 gives EditTextPreference summaries, and mode
     * 20 is the only case the View constructor acts on.
     */
    public final int mode;

    public TypefaceCompat(int mode) {
        this.mode = mode;
    }

    /**
     * Mode 13 takes the default branch of every mode switch: it logs, and it gives ListPreference
     * summaries.
     */
    public TypefaceCompat() {
        mode = 13;
        new ConcurrentHashMap<>();
    }

    public TypefaceCompat(View view, int mode) {
        this.mode = mode;
        // For mode 20 a helper with mode 19 is built for the view: an ApiHelper on API 30 and up,
        // otherwise another TypefaceCompat, which does nothing more because 19 falls to the
        // default case.
        switch (mode) {
            case 20:
                if (Build.VERSION.SDK_INT >= 30) {
                    new ApiHelper(view, 19);
                } else {
                    new TypefaceCompat(view, 19);
                }
                return;
            default:
                return;
        }
    }

    /**
     * The target weight is 700 when the BOLD bit is set and 400 otherwise, and the slant is italic
     * when the ITALIC bit is set. The scan keeps the first font with the smallest styleDistance,
     * so on a tie the earlier font wins. For example, with BOLD_ITALIC, fonts of 400 upright
     * (distance 5) and 700 upright (distance 2) give the 700 font.
     */
    public static Font pickBestFont(FontFamily family, int style) {
        FontStyle target = new FontStyle(
                (style & Typeface.BOLD) != 0
                        ? FontStyle.FONT_WEIGHT_BOLD
                        : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0
                        ? FontStyle.FONT_SLANT_ITALIC
                        : FontStyle.FONT_SLANT_UPRIGHT);
        Font best = family.getFont(0);
        int bestDistance = styleDistance(target, best.getStyle());
        for (int i = 1; i < family.getSize(); i++) {
            Font candidate = family.getFont(i);
            int distance = styleDistance(target, candidate.getStyle());
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Each entry is opened read-only through its URI and built with its weight, slant and TTC
     * index. The first font that loads seeds the builder and later fonts are added to it. A null
     * descriptor or an IOException skips that entry, and the method returns null when no entry
     * loads.
     */
    public static FontFamily buildFontFamily(FontEntry[] fontEntries, ContentResolver resolver) {
        FontFamily.Builder builder = null;
        for (FontEntry entry : fontEntries) {
            try (ParcelFileDescriptor fd = resolver.openFileDescriptor(
                    entry.uri, "r", null)) {
                if (fd == null) continue;

                Font font = new Font.Builder(fd)
                        .setWeight(entry.weight)
                        .setSlant(entry.italic
                                ? FontStyle.FONT_SLANT_ITALIC
                                : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(entry.ttcIndex)
                        .build();
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    // A font whose weight and slant match one already added makes addFont throw an
                    // IllegalArgumentException, which this catch does not handle.
                    builder.addFont(font);
                }
            } catch (IOException ex) {
                Log.w("TypefaceCompatApi29Impl", "Font load failed", ex);
            }
        }
        if (builder == null) {
            return null;
        }
        return builder.build();
    }

    /**
     * Each 100 units of weight difference add 1, using integer division, and a slant mismatch adds
     * 2. For example, 400 against 700 upright gives 3, and 400 against 450 gives 0.
     */
    public static int styleDistance(FontStyle a, FontStyle b) {
        return Math.abs(a.getWeight() - b.getWeight()) / 100
                + (a.getSlant() == b.getSlant() ? 0 : 2);
    }

    public static Path makeLinePath(float x0, float y0, float x1, float y1) {
        Path p = new Path();
        p.moveTo(x0, y0);
        p.lineTo(x1, y1);
        return p;
    }

    /**
     * Returns false without deleting when the editable is null, either length is negative, the
     * selection is missing or not collapsed, a surrogate pair would be split in code-point mode,
     * or no EmojiSpan overlaps the range.
     */
    public static boolean deleteSurroundingText(EmojiInputConnection connection, Editable editable,
                                                int beforeLength, int afterLength, boolean inCodePoints) {
        if (editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        // Only a collapsed cursor is handled
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        int start;
        int end;
        if (inCodePoints) {
            // Walk backward by code points; -1 marks a broken surrogate pair
            start = selectionStart;
            int remaining = Math.max(beforeLength, 0);
            int length = editable.length();
            if (start < 0 || length < start || remaining < 0) {
                start = -1;
            } else {
                // Moving backward, a low surrogate must be followed by its high surrogate before
                // the code point counts. For "a" plus one emoji (high at 1, low at 2), a cursor at
                // 3 and a length of 1 give a start of 1.
                boolean waitingHighSurrogate = false;
                while (remaining != 0) {
                    start--;
                    if (start < 0) {
                        // Reaching the start of the text mid-pair is an error. Otherwise start is
                        // clamped to 0, and fewer code points are deleted than were asked for.
                        start = waitingHighSurrogate ? -1 : 0;
                        break;
                    }
                    char next = editable.charAt(start);
                    if (waitingHighSurrogate) {
                        if (!Character.isHighSurrogate(next)) {
                            start = -1;
                            break;
                        }
                        remaining--;
                        waitingHighSurrogate = false;
                    } else if (!Character.isSurrogate(next)) {
                        remaining--;
                    } else if (Character.isHighSurrogate(next)) {
                        start = -1;
                        break;
                    } else {
                        waitingHighSurrogate = true;
                    }
                }
            }

            // Walk forward by code points; -1 marks a broken surrogate pair
            end = selectionEnd;
            remaining = Math.max(afterLength, 0);
            length = editable.length();
            if (end < 0 || length < end || remaining < 0) {
                end = -1;
            } else {
                // Moving forward, a high surrogate advances end and waits for its low half;
                // running off the end while waiting gives -1, and running off otherwise just
                // stops.
                boolean waitingLowSurrogate = false;
                while (remaining != 0) {
                    if (end >= length) {
                        if (waitingLowSurrogate) {
                            end = -1;
                        }
                        break;
                    }
                    char next = editable.charAt(end);
                    if (waitingLowSurrogate) {
                        if (!Character.isLowSurrogate(next)) {
                            end = -1;
                            break;
                        }
                        remaining--;
                        end++;
                        waitingLowSurrogate = false;
                    } else if (!Character.isSurrogate(next)) {
                        remaining--;
                        end++;
                    } else if (Character.isLowSurrogate(next)) {
                        end = -1;
                        break;
                    } else {
                        end++;
                        waitingLowSurrogate = true;
                    }
                }
            }

            if (start == -1 || end == -1) {
                return false;
            }
        } else {
            // In char mode the range is clamped to the text; for example, a cursor at 2 with a
            // length of 5 gives a start of 0.
            start = Math.max(selectionStart - beforeLength, 0);
            end = Math.min(selectionEnd + afterLength, editable.length());
        }
        // Each overlapping span stretches the range to its own bounds; for example, the range 3 to
        // 4 touching an emoji span from 2 to 4 becomes 2 to 4.
        EmojiSpan[] spans = editable.getSpans(start, end, EmojiSpan.class);
        if (spans != null && spans.length > 0) {
            // Widen the range so that no emoji is cut in half
            for (EmojiSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                start = Math.min(spanStart, start);
                end = Math.max(spanEnd, end);
            }
            // The widened range is clamped again so that delete gets valid indexes.
            start = Math.max(start, 0);
            end = Math.min(end, editable.length());
            // The delete is wrapped in a batch edit so the connection treats it as one change.
            connection.beginBatchEdit();
            editable.delete(start, end);
            connection.endBatchEdit();
            return true;
        }
        // With no emoji in the range the text is left untouched.
        return false;
    }

    private final void reset() {
    }

    private final void handleEvent(int event, Object detail) {
    }

    @Override
    public void onItemChanged(ScrollItem item, boolean visible) {
    }

    /**
     * Returns 1 whatever the progress.
     */
    public float getScale(float progress) {
        return 1.0f;
    }

    /**
     * Element 0 of the list holds the primary family's entries, and each later element is a
     * fallback family added in order; fallbacks that fail to load are skipped. Returns null if the
     * primary family loads nothing. Any exception, including a cast failure when an element is not
     * a FontEntry array, is logged and gives null.
     */
    public Typeface createFromFontList(Context context, List list, int style) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            FontFamily family = buildFontFamily((FontEntry[]) list.get(0), contentResolver);
            if (family == null) {
                return null;
            }
            Typeface.CustomFallbackBuilder customBuilder =
                    new Typeface.CustomFallbackBuilder(family);
            for (int j = 1; j < list.size(); j++) {
                FontFamily fallbackFamily = buildFontFamily((FontEntry[]) list.get(j), contentResolver);
                if (fallbackFamily != null) {
                    customBuilder.addCustomFallback(fallbackFamily);
                }
            }
            // The typeface style comes from the primary family's font nearest the requested style
            // bits.
            return customBuilder.setStyle(pickBestFont(family, style).getStyle()).build();
        } catch (Exception e) {
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
            return null;
        }
    }

    @Override
    public boolean isEnabled(ScrollItem item) {
        return false;
    }

    @Override
    public void onDiagnostic() {
        switch (this.mode) {
            case 8:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    @Override
    public void onResult(int resultCode, Object data) {
        switch (this.mode) {
            case 8:
                break;
            default:
                String diagCode;
                // Codes with no name here, such as 9, are logged with an empty message.
                switch (resultCode) {
                    case 1 -> diagCode = "RESULT_INSTALL_SUCCESS";
                    case 2 -> diagCode = "RESULT_ALREADY_INSTALLED";
                    case 3 -> diagCode = "RESULT_UNSUPPORTED_ART_VERSION";
                    case 4 -> diagCode = "RESULT_NOT_WRITABLE";
                    case 5 -> diagCode = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                    case 6 -> diagCode = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                    case 7 -> diagCode = "RESULT_IO_EXCEPTION";
                    case 8 -> diagCode = "RESULT_PARSE_EXCEPTION";
                    case 10 -> diagCode = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                    case 11 -> diagCode = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                    default -> diagCode = "";
                }
                // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so data must
                // be a Throwable or null for these codes.
                boolean isError = resultCode == 6
                        || resultCode == 7
                        || resultCode == 8;
                if (isError) {
                    Log.e("ProfileInstaller", diagCode, (Throwable) data);
                } else {
                    Log.d("ProfileInstaller", diagCode);
                }
                break;
        }
    }

    @Override
    public void onScrollLimit(int inputDeviceId, int source, int axis, boolean isStart) {
    }

    @Override
    public void onScrollProgress(int inputDeviceId, int source, int axis, int delta) {
    }

    public CharSequence getSummary(Preference preference) {
        switch (this.mode) {
            case 6:
                // An empty or null text gives the not_set string from the preference's context.
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                return TextUtils.isEmpty(editTextPreference.U)
                        ? editTextPreference.a.getString(R.string.not_set) : editTextPreference.U;
            default:
                ListPreference listPreference = (ListPreference) preference;
                CharSequence[] entries = listPreference.U;
                // A negative index or missing entries leaves entryValue null, which TextUtils
                // counts as empty and which leads to not_set.
                int index = listPreference.E(listPreference.W);
                CharSequence entryValue = (index >= 0 && entries != null) ? entries[index] : null;
                boolean notSet = TextUtils.isEmpty(entryValue);
                Context context = listPreference.a;
                if (!notSet) {
                    // The same index is looked up again, so the entry returned is the one just
                    // checked.
                    int selected = listPreference.E(listPreference.W);
                    CharSequence selectedValue = (selected < 0 || entries == null) ? null : entries[selected];
                    return selectedValue;
                } else {
                    return context.getString(R.string.not_set);
                }
        }
    }

    /**
     * The drawable taken from holder.b is only changed when the radius or either padding flag
     * differs from the CardHost in holder.c; it then rebuilds its path and invalidates. After
     * that, padding is sent to holder.T: zeros when compat padding is off, and otherwise the
     * horizontal, vertical, horizontal and vertical padding.
     */
    public void updatePadding(q_2 holder, float radius) {
        CardBackgroundDrawable drawable = (CardBackgroundDrawable) holder.b;
        CardHost cardView = (CardHost) holder.c;
        boolean useCompat = cardView.getUseCompatPadding();
        boolean preventOverlap = cardView.getPreventCornerOverlap();
        if (radius != drawable.radius || drawable.addPaddingForCorners != useCompat
                || drawable.preventCornerOverlap != preventOverlap) {
            drawable.radius = radius;
            drawable.addPaddingForCorners = useCompat;
            drawable.preventCornerOverlap = preventOverlap;
            drawable.updatePath(null);
            drawable.invalidateSelf();
        }

        if (!cardView.getUseCompatPadding()) {
            holder.T(0, 0, 0, 0);
            return;
        }

        // The values are read after the update above, so they include the new radius.
        CardBackgroundDrawable d = (CardBackgroundDrawable) holder.b;
        float shadowRadius = d.radius;
        float maxShadowSize = d.inset;
        // Math.ceil rounds the padding up, so for example 4.2 becomes 5 and the content never
        // overlaps the shadow by a fraction.
        int horizontalPadding = (int) Math.ceil(CardPaddingUtils.calculateHorizontalPadding(shadowRadius, maxShadowSize, cardView.getPreventCornerOverlap()));
        int verticalPadding = (int) Math.ceil(CardPaddingUtils.calculateVerticalPadding(shadowRadius, maxShadowSize, cardView.getPreventCornerOverlap()));
        holder.T(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
}
