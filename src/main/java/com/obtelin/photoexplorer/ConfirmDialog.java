package com.obtelin.photoexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/* Custom DialogFragment to confirm for any proposed task
 */

public class ConfirmDialog extends DialogFragment {

	
	/**
	 * The dialog keeps all of its texts and the listener in plain fields, and onCreateDialog reads
	 * them when the dialog is built. None of them survives a recreated activity, so a dialog
	 * rebuilt from saved state closes at once.
	 */
	CharSequence message = "";
	CharSequence posCaption = "Yes";
	CharSequence negativeCaption = "Cancel";
	CharSequence neutralCaption = null;
	
	CharSequence title = "";
	
	DialogInterface.OnClickListener listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}
	
	public void setTitle(CharSequence title)
	{
		this.title =  title;
	}
	
	public void setMessage(CharSequence message,CharSequence posCaption,CharSequence negativeCaption)
	{
		this.message = message;
		this.posCaption = posCaption;
		this.negativeCaption = negativeCaption;
	}
	
	public void setMessage(CharSequence message
						,CharSequence posCaption,CharSequence negativeCaption,CharSequence neutralCaption)
	{
		this.message = message;
		this.posCaption = posCaption;
		this.negativeCaption = negativeCaption;
		this.neutralCaption = neutralCaption;
	}
    	    
    public void setOnClickListener(DialogInterface.OnClickListener listener)
    {
    	this.listener = listener;
    }
    
    /**
     * Back and outside taps cannot dismiss this dialog, so closing it always goes through one of
     * the buttons and the shared listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
        		.setTitle(title)
        		.setCancelable(false)
               .setPositiveButton(posCaption, listener)
               .setNegativeButton(negativeCaption, listener);
        
        // A neutral button appears only when a neutral caption was set through the four-argument
        // setMessage.
        if(neutralCaption!=null)
        	builder.setNeutralButton(neutralCaption, listener);

        return builder.create();
    }


}
