/*
 * Builds a progress dialog with a message, an indeterminate flag and caller-chosen cancel
 * behaviour, and shows it in one call. It returns the dialog so that the caller can dismiss it.
 */
package com.obtelin.photoexplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A modal progress dialog with a message, such as "Preparing..." while whole albums are fetched.
 */
public class MyProgressDialogInfo extends ProgressDialog {

    public MyProgressDialogInfo(Context context) {
        super(context);
    }

    public static MyProgressDialogInfo show(Context context, CharSequence message,
                                            boolean indeterminate, boolean cancelable,
                                            DialogInterface.OnCancelListener cancelListener) {
        MyProgressDialogInfo dialog = new MyProgressDialogInfo(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // Touches outside never cancel it, even when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        // Runs only when the dialog is cancelled, not on a plain dismiss.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
