/*
 * Shows a non-cancelable dialog with one text field and up to three buttons, and reports which
 * button was pressed, with the typed text, to the host activity. The host activity must implement
 * AceiteDialogListener, because onAttach casts it and fails otherwise. Callers set the title, hint
 * and button labels through the setters before the dialog is built, since onCreateDialog reads
 * those fields only once. Only the title is put in the saved state.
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

public class AceiteDialogFragment extends DialogFragment {
	String title = null;
	String hint = null;
	String positiveButton = null;
	String negativeButton = null;
	String neutralButton = null;

	/**
	 * Set in onAttach and used by every button handler.
	 */
	AceiteDialogListener mListener;

	Dialog dialog;

	private static final String TAG = "AceiteDialogFragment";

	public static interface AceiteDialogListener {
		public void onAceiteDialogPositiveClick(DialogFragment dialog,
				String passwd);

		public void onAceiteDialogNegativeClick(DialogFragment dialog,
				String passwd);

		public void onAceiteDialogNeutralClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.d(TAG, "onAttach");

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the AceiteDialogListener so we can send events to the
			// host
			mListener = (AceiteDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AceiteDialogListener");
		}
	}

	/**
	 * Assigned in onCreateDialog; the click handlers read its text when a button is pressed, not
	 * when the dialog is built.
	 */
	EditText senhaView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog");

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.aceite, null);
		senhaView = (EditText) view.findViewById(R.id.editText1);

		// A title already set on this instance wins over the saved one; the saved one is used only
		// after the fragment is recreated.
		if (title == null && savedInstanceState != null) {
			title = savedInstanceState.getString("title");
		}
		if (hint != null)
			senhaView.setHint(hint);

		// Build the dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		// Unset labels fall back to "Aceita ?", "SIM" and "NÃO", so the positive and negative
		// buttons always exist.
		builder.setTitle(title != null ? title : "Aceita ?")
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(
						positiveButton != null ? positiveButton : "SIM",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mListener.onAceiteDialogPositiveClick(
										AceiteDialogFragment.this, senhaView
												.getText().toString());
							}
						})
				.setNegativeButton(
						negativeButton != null ? negativeButton : "NÃO",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mListener.onAceiteDialogNegativeClick(
										AceiteDialogFragment.this, senhaView
												.getText().toString());
							}
						});

		// The neutral button is added only when a label was set, and its callback carries no text.
		if (neutralButton != null) {
			builder.setNeutralButton(neutralButton,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mListener
									.onAceiteDialogNeutralClick(AceiteDialogFragment.this);
						}
					});
		}

		dialog = builder.create();
		// Together with setCancelable(false) and the key listener below, this leaves the buttons
		// as the only way to close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes the back key, so it never dismisses the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false; // pass on to be processed as
									// normal
				}
			}
		});

		return dialog;
	}

	/**
	 * If the dialog already exists, its title is updated at once; before that, the value waits for
	 * onCreateDialog.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (dialog != null)
			dialog.setTitle(title);
	}

	public void setNeutralButton(String str) {
		neutralButton = str;
	}

	public void setPositiveButton(String str) {
		this.positiveButton = str;
	}

	public void setNegativeButton(String str) {
		this.negativeButton = str;
	}

	public void setHint(String str) {
		hint = str;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onSaveInstance");
		// Stored so that onCreateDialog can restore the title when the fragment is recreated.
		savedInstanceState.putString("title", title);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
