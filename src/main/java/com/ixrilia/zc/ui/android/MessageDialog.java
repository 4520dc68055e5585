/*
 * Shows a message dialog built from a MessageDialogState. The button and an optional timeout on a
 * shared Timer both cancel the dialog, and cancelling calls state.dismiss.
 */
package com.ixrilia.zc.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixrilia.zc.ui.MessageDialogState;

import java.util.Timer;
import java.util.TimerTask;

final class MessageDialog extends AlertDialog {
	private static Timer timer = new Timer();
	private TimerTask task;
	MessageDialog(Context context, final MessageDialogState state) {
		super(context);
		
		setTitle(state.getTitle());
		setMessage(state.getMessage());
		setButton(
			BUTTON_POSITIVE,
			state.getDismissCommandMessage(),
			new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					MessageDialog.this.cancel();				
				}
			}
		);
		
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				state.dismiss();
			}
		});
		
		final long timeoutMS = state.getTimeoutMS();
		// A timeout of -1 means the dialog is never cancelled automatically.
		if (timeoutMS != -1) {
			task = new TimerTask() {
				
				public void run() {
					MessageDialog.this.cancel();
				}	
			};
			
			timer.schedule(task, timeoutMS);
		}
	}
	
	protected void onStop() {
		super.onStop();
		// Stops a pending timeout so it cannot cancel the dialog after it has stopped.
		if (task != null) task.cancel();
	}
}
