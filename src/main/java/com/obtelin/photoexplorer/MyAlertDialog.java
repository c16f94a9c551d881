/*
 * Builds a non-cancelable AlertDialog from the message, title and button captions held in
 * package-visible fields, so they must be set before the dialog is created. Every button shares
 * one empty click listener, so a press only closes the dialog. The defaults are an empty message
 * and title, an OK positive caption and no other captions.
 */
package com.obtelin.photoexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MyAlertDialog extends DialogFragment {


    DialogInterface.OnClickListener listener;
    CharSequence message = "", posCaption = "OK", negativeCaption = null, neutralCaption = null, title ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTitle(CharSequence title){
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog returned by super is discarded; the builder's dialog is returned instead.
        super.onCreateDialog(savedInstanceState);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
               .setPositiveButton(posCaption, listener)
                .setNegativeButton(negativeCaption, listener);
        if(negativeCaption!=null) {
            builder.setNegativeButton(negativeCaption, listener);
        }
        if(neutralCaption!=null) {
            builder.setNeutralButton(neutralCaption, listener);
        }



        // Create the AlertDialog object and return it
        return builder.create();
    }
}
