/*
 * Shows a modal dialog that asks for free-text notes and reports the chosen button, plus the typed
 * text, to the host activity through ObsDialogListener. The host must implement that interface, or
 * onAttach throws. Button labels must be set with the setters before the dialog is built, because
 * onCreateDialog reads them only once. The positive and negative buttons default to "SIM" and
 * "NÃO", and the neutral button appears only when a label was given. Back key and outside touches
 * are ignored, so only a button closes it. The labels live only in fields and are not written to
 * the saved state.
 */
package br.com.selvotor.sscarregamento;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class ObsDialogFragment extends DialogFragment {
	private static final String TAG = "ObsDialogFragment";
	
    /**
     * A null label means the default text for positive or negative, and no button at all for
     * neutral.
     */
    String neutralButton;
    String positiveButton;
    String negativeButton;
	EditText obsView;
	Dialog dialog;
    
    public interface ObsDialogListener {
        public void onObsDialogPositiveClick(DialogFragment dialog, String obs);
        public void onObsDialogNegativeClick(DialogFragment dialog, String obs);
        public void onObsDialogNeutralClick(DialogFragment dialog);
    }
    
    /**
     * Assigned in onAttach; every button handler calls it, so it must be set before the dialog is
     * clicked.
     */
    ObsDialogListener mListener;
    

    // Override the Fragment.onAttach() method to instantiate the ObsDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ObsDialogListener so we can send events to the host
            mListener = (ObsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ObsDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");

	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflated with a null parent because the AlertDialog provides the container through
	    // setView.
	    View layout = inflater.inflate(R.layout.obs, null);
	    obsView = (EditText) layout.findViewById(R.id.editText1);
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Informe as observações")
        	.setView(layout)
        	.setCancelable(false)
               .setPositiveButton(positiveButton != null ? positiveButton : "SIM", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       mListener.onObsDialogPositiveClick(ObsDialogFragment.this, obsView.getText().toString());
                   }
               })
               .setNegativeButton(negativeButton != null ? negativeButton : "NÃO", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       mListener.onObsDialogNegativeClick(ObsDialogFragment.this, obsView.getText().toString());
                   }
               });
        // The neutral callback receives no text, unlike the other two.
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onObsDialogNeutralClick(ObsDialogFragment.this);
                }
            });
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for KEYCODE_BACK consumes the key, which together with
        // setCancelable(false) keeps the dialog open until a button is pressed.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // pretend we've processed it
                }else 
                    return false; // pass on to be processed as normal
            }
        });
             
        // Create the AlertDialog object and return it
        return dialog;
    }
    
    /**
     * Takes effect only if called before the dialog is created.
     */
    public void setNeutralButton(String neutralButton) {
    	this.neutralButton = neutralButton;
    }

    public void setPositiveButton(String positiveButton) {
    	this.positiveButton = positiveButton;
    }

    public void setNegativeButton(String negativeButton) {
    	this.negativeButton = negativeButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
    	super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	Log.d(TAG, "onSaveInstance");
    	super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	super.onDestroy();
    }

}
