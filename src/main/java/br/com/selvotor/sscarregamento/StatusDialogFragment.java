/*
 * Shows a non-cancellable status dialog with a message and a progress bar. setStatus may be called
 * before or after the views exist: it always stores the values in fields, and onCreateDialog
 * re-applies them, taking them from the saved state after the fragment is recreated. A max of 0
 * hides the bar.
 */
package br.com.selvotor.sscarregamento;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StatusDialogFragment extends DialogFragment {
	private static final String TAG = "StatusDialogFragment";
	
	ProgressBar pb;
	TextView text;
    /**
     * A null mText means no status has been set, so onCreateDialog skips applying it.
     */
    String mText;
    int mProgress;
    int mMax;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View layout = inflater.inflate(R.layout.status, null);
		text = (TextView) layout.findViewById(R.id.textView1);
		pb = (ProgressBar) layout.findViewById(R.id.progressBar1);
        // After recreation, the fields come back from the Bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	mText = savedInstanceState.getString("mText");
        	mProgress = savedInstanceState.getInt("mProgress");
        	mMax = savedInstanceState.getInt("mMax");
        }
        if (mText != null)
        	setStatus(mText,mProgress,mMax);
        	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
        	.setCancelable(false)
        	.setView(layout);
        
        
      AlertDialog d = builder.create();
      d.setCanceledOnTouchOutside(false);
      d.setOnKeyListener(new Dialog.OnKeyListener() {
	    	@Override
	        public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
	    		// Consuming the back key keeps the dialog on screen until code dismisses it.
	    		if (keyCode == KeyEvent.KEYCODE_BACK) {
	                return true; // pretend we've processed it
	    		}else 
	    			return false; // pass on to be processed as normal
	    	}
	    });
      return d;
    }
    
    /**
     * Before onCreateDialog the views are null and only the fields are updated. For example,
     * setStatus("Enviando", 3, 10) shows the bar at 3 of 10, while max 0 makes it INVISIBLE and it
     * still keeps its space.
     */
    public void setStatus(String text, int progress, int max) {
    	this.mText = text;
    	this.mProgress = progress;
    	this.mMax = max;
    	if (this.text != null)
    		this.text.setText(text);
    	if (pb != null)
    		if (max == 0)
    				pb.setVisibility(View.INVISIBLE);
    		else { 
    			pb.setMax(max);
        		pb.setProgress(progress);
    			pb.setVisibility(View.VISIBLE);
    		}
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState){
        // These keys must match the ones read in onCreateDialog.
        outState.putString("mText", mText);
        outState.putInt("mProgress", mProgress);
        outState.putInt("mMax", mMax);
        super.onSaveInstanceState(outState);
    	
    }
}
