package com.ixrilia.zc.ui.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.StateManager;

/**
 * The Android UI of a controller: shows the states of its StateManager in a
 * ControllerUiActivity, which it starts whenever the state machine leaves the hidden state. The
 * settings are kept in SharedPreferences.
 */
public final class ControllerAndroidUi {

	/**
	 * The UI whose activity is up or being started. An activity cannot be handed an object, so
	 * ControllerUiActivity takes its UI from here.
	 */
	static ControllerAndroidUi shown;

	private final Context context;

	private final StateManager stateManager;

	/**
	 * Handler of the main thread, where every change of the activity is made.
	 */
	private final Handler handler;

	/**
	 * The activity showing this UI, or null.
	 */
	ControllerUiActivity activity;

	/**
	 * Creates the UI of a controller.
	 *
	 * @param context
	 *            a context for the settings and for starting the activity; the application
	 *            context will do
	 * @param controller
	 *            the controller to manage
	 */
	public ControllerAndroidUi(Context context, Controller controller) {
		this.context = context;
		// Bound to the main looper whatever thread builds this UI, so posted updates always run on
		// the main thread.
		this.handler = new Handler(context.getMainLooper());
		this.stateManager = StateManager.getStateManager(controller, new PreferencesStorage(context));
		// Transitions happen on worker threads too, so the activity is updated on the main thread.
		this.stateManager.setStateListener(new Runnable() {
			public void run() {
				// Each transition posts one update; an update shows whatever state is current when
				// it runs, so several quick transitions may show only the last one.
				handler.post(update);
			}
		});
	}

	/**
	 * Connects to the saved controller when auto-connect is on, otherwise searches for devices.
	 */
	public void startConnectionProcess() {
		State state = getCurrentState();
		// Only the hidden state starts these; from any other state the call does nothing.
		if (state instanceof HiddenState) {
			((HiddenState) state).startConnectionProcess();
		}
	}

	/**
	 * Shows the controller menu.
	 */
	public void showControllerMenu() {
		State state = getCurrentState();
		if (state instanceof HiddenState) {
			((HiddenState) state).showControllerMenu();
		}
	}

	State getCurrentState() {
		return this.stateManager.getCurrentState();
	}

	/**
	 * Shows the current state in the activity, starting the activity if needed.
	 */
	private final Runnable update = new Runnable() {
		public void run() {
			State state = getCurrentState();
			// While an activity is up it gets every state, the hidden one included, and closes
			// itself on that.
			if (activity != null) {
				activity.show(state);
			} else if (!(state instanceof HiddenState) && shown != ControllerAndroidUi.this) {
				// Set before the start, so updates posted while the activity is still starting see
				// shown == this and start no second one. NEW_TASK is needed because the context
				// need not be an activity.
				shown = ControllerAndroidUi.this;
				context.startActivity(new Intent(context, ControllerUiActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	};
}
