package com.ixrilia.zc.ui.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrilia.zc.IxriliaActivity;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.MessageDialogState;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.UserChoiceState;

/**
 * Shows the current state of a ControllerAndroidUi as a dialog, and closes on the hidden state.
 * Being an IxriliaActivity, it lets HID events and the keyboard-or-arcade check work while it is
 * up.
 */
public class ControllerUiActivity extends IxriliaActivity {

	private ControllerAndroidUi ui;

	/**
	 * The state the dialog shows.
	 */
	private State shownState;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies to the window; translucent so only the
		// dialog covers what lies below.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		this.ui = ControllerAndroidUi.shown;
		if (this.ui == null) {
			// started by the system with no UI to show
			finish();
			return;
		}
		// Registered before the first show, so later updates go to this activity instead of
		// starting another.
		this.ui.activity = this;
		show(this.ui.getCurrentState());
	}

	@Override
	protected void onDestroy() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		// Only the activity still registered clears the link, so an older instance destroyed after
		// its replacement registered leaves the new one in place.
		if (this.ui != null && this.ui.activity == this) {
			this.ui.activity = null;
			// Kept on a configuration change, so the new activity finds its UI.
			if (isFinishing()) {
				ControllerAndroidUi.shown = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Replaces the dialog with one for the given state, or closes on the hidden state.
	 */
	void show(State state) {
		// Several posted updates can carry the same state; redrawing would dismiss and rebuild the
		// dialog the user is looking at.
		if (state == this.shownState) {
			return;
		}
		this.shownState = state;
		if (this.dialog != null) {
			// dismissing, unlike cancelling, does not act on the old state
			this.dialog.dismiss();
			this.dialog = null;
		}

		if (state instanceof HiddenState) {
			// Both links are cleared before finish, so the next non-hidden state starts a fresh
			// activity instead of reaching this finishing one.
			this.ui.activity = null;
			ControllerAndroidUi.shown = null;
			finish();
			return;
		} else if (state instanceof UserChoiceState) {
			this.dialog = createChoiceDialog((UserChoiceState) state);
		} else if (state instanceof ProcessingDialogState) {
			this.dialog = createProcessingDialog((ProcessingDialogState) state);
		} else {
			// Any state that is neither hidden, a choice nor processing is taken to be a message
			// state; any other kind throws a ClassCastException here.
			this.dialog = new MessageDialog(this, (MessageDialogState) state);
		}
		this.dialog.show();
	}

	private Dialog createChoiceDialog(final UserChoiceState state) {
		// The back button and cancelling the dialog both go to the back state.
		DialogInterface.OnClickListener back = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				state.back();
			}
		};
		return new AlertDialog.Builder(this)
				.setTitle(state.getTitle())
				.setItems(state.getChoiceList(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in getChoiceList(), since
						// setItems lists the array in order.
						state.select(which);
					}
				})
				.setNegativeButton(state.getBackCommandMessage(), back)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						state.back();
					}
				})
				.create();
	}

	private Dialog createProcessingDialog(final ProcessingDialogState state) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(state.getTitle());
		dialog.setMessage(state.getMessage());
		dialog.setIndeterminate(true);
		String cancelCommand = state.getCancelCommandMessage();
		// Without a cancel label the dialog cannot be cancelled at all, so the back key cannot
		// leave the processing state.
		dialog.setCancelable(cancelCommand != null);
		if (cancelCommand != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelCommand, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					state.cancel();
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					state.cancel();
				}
			});
		}
		return dialog;
	}
}
