/*
 * Stand-in for androidx's AlertDialog.Builder under the names the decompiled code calls. It
 * collects into DialogParams and hands on to the platform's AlertDialog.Builder to show.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogBuilder {

    /** The collected parameters, a DialogParams. */
    public final Object params;

    public DialogBuilder(Context context) {
        params = new DialogParams(context);
    }

    private DialogParams p() {
        return (DialogParams) params;
    }

    public DialogBuilder setTitle(int resId) {
        p().title = p().context.getText(resId);
        return this;
    }

    public DialogBuilder setMessage(int resId) {
        p().message = p().context.getText(resId);
        return this;
    }

    /** The positive button, with the platform's "OK". */
    public DialogBuilder setConfirmListener(DialogInterface.OnClickListener listener) {
        p().positiveText = p().context.getText(android.R.string.ok);
        p().positiveListener = listener;
        return this;
    }

    /** A negative button with the platform's "Cancel" that only closes the dialog. */
    public DialogBuilder addCancelButton() {
        p().negativeText = p().context.getText(android.R.string.cancel);
        p().negativeListener = null;
        return this;
    }

    public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                              DialogInterface.OnClickListener listener) {
        p().items = items;
        p().checkedItem = checkedItem;
        p().itemsListener = listener;
        return this;
    }

    public AlertDialog show() {
        DialogParams p = p();
        AlertDialog.Builder builder = new AlertDialog.Builder(p.context)
                .setTitle(p.title)
                .setMessage(p.message);
        if (p.positiveText != null) {
            builder.setPositiveButton(p.positiveText, p.positiveListener);
        }
        if (p.negativeText != null) {
            builder.setNegativeButton(p.negativeText, p.negativeListener);
        }
        if (p.items != null) {
            builder.setSingleChoiceItems(p.items, p.checkedItem, p.itemsListener);
        }
        // The result is the platform's android.app.AlertDialog, not androidx's appcompat
        // AlertDialog.
        return builder.show();
    }
}
