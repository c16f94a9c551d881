/*
 * Shows a one-time hint dialog. hasLearned picks the hint text for a preference key and reports
 * whether the user has already acknowledged that hint. Pressing the positive button in the built
 * dialog stores true under that key in the default shared preferences. Call hasLearned before
 * showing the dialog, because onCreateDialog reads the message and key it sets.
 */
package com.obtelin.photoexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

public class InfoDialog extends DialogFragment {
    CharSequence message ="";
    CharSequence posCaption ="Got it";
    CharSequence negativeCaption =null;
    CharSequence neutralCaption=null;
    CharSequence title ="";
    DialogInterface.OnClickListener listener;
    public static final String PREF_USER_LEARNED_GRID_SEL ="PREF_USER_LEARNED_GRID_SEL";
    public static final String PREF_USER_LEARNED_SEL_DOWN_ALBUM = "PREF_USER_LEARNED_SEL_DOWN_ALBUM";
    public static final String PREF_USER_LEARNED_SEL_ALBUM_LIST = "PREF_USER_LEARNED_SEL_ALBUM_LIST";

    boolean userLearnedGridSel;
    String displayTypePref = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * An unrecognised key leaves the message unchanged. The stored flag defaults to false, so a
     * hint counts as unseen until it is acknowledged.
     */
    public boolean hasLearned(String pref, Context context)
    {
        displayTypePref = pref;
        if(displayTypePref.equals(PREF_USER_LEARNED_GRID_SEL))
        {
            message = "Long press on photo to start selection.";
        }else if(displayTypePref.equals(PREF_USER_LEARNED_SEL_DOWN_ALBUM))
        {
            message = "Long press on item to start selection.";
        }else if(displayTypePref.equals(PREF_USER_LEARNED_SEL_ALBUM_LIST))
        {
            message = "Long press on item to start selection.";
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(displayTypePref, false);
    }
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // All buttons share this listener, but only the positive one records the key; any other
        // button leaves the hint to appear again.
        listener =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                    if(i == DialogInterface.BUTTON_POSITIVE)
                    {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // commit writes the flag to storage synchronously on the calling thread.
                        sp.edit().putBoolean(displayTypePref, true).commit();
                    }
            }
        };

        // Making the dialog non-cancelable means the user must press a button rather than dismiss
        // it with back or an outside tap.
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(posCaption, listener)
                .setNegativeButton(negativeCaption, listener);

        if(negativeCaption!=null)
        {    builder.setNegativeButton(negativeCaption, listener);
        }
        // The neutral button is added only when a caption has been assigned.
        if(neutralCaption !=null)
        {
            builder.setNeutralButton(neutralCaption, listener);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
