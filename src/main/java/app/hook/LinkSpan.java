/*
 * Makes a text span open its URL in another app through an ACTION_VIEW intent started from the
 * owning AboutFragment, and draws it in the given colour without an underline.
 */
package app.hook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import io.github.yigenhuobah.raldeto.R;

/**
 * 链接点击
 **/
public final class LinkSpan extends ClickableSpan {

    public final AboutFragment owner;
    public final String url;
    public final int color;

    public LinkSpan(AboutFragment owner, String url, int linkColor) {
        this.owner = owner;
        this.url  = url;
		this.color = linkColor;
    }

    /** 拼装 Intent 跳转系统应用 */
    @Override public void onClick(View widget) {
		var link = this.url;
		var fragment = owner;
		try {
			// Any Throwable from parsing or starting the intent, such as no app being able to
			// handle the link, is caught and logged with the URL.
			fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (Throwable t) {
			Log.w("RaldeTo", "open link failed: " + link, t);
			Context ctx = fragment.getContext();
			// The toast is skipped when getContext() returns null; the log entry is still written.
			if (ctx != null) {
				Toast.makeText(ctx, R.string.about_link_failed, Toast.LENGTH_SHORT).show();
			}
		}
    }

    @Override public void updateDrawState(TextPaint packer) {
        // super applies the default link style first, then the colour and underline are
        // overridden.
        super.updateDrawState(packer);
        packer.setColor(color);
        packer.setUnderlineText(false);
	}
}
