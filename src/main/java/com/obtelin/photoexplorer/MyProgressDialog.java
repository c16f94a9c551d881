package com.obtelin.photoexplorer;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal spinner shown while a list or page loads. Back cancels it, so a load that fails without
 * dismissing it does not lock the screen.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog show(Context context) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(R.string.progress_loading));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
