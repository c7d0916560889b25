/*
 * Stand-in for androidx's AlertController.AlertParams under the name the decompiled code casts to:
 * what a dialog builder has collected.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;

public final class DialogParams {

    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public CharSequence[] items;
    public int checkedItem = -1;
    public DialogInterface.OnClickListener itemsListener;

    public DialogParams(Context context) {
        this.context = context;
    }
}
