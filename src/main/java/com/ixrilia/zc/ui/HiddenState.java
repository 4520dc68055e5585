package com.ixrilia.zc.ui;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IStatusListener;

/**
 * The state in which no UI is shown. The UI enters the state machine from here.
 */
public final class HiddenState extends State implements IStatusListener {

	/**
	 * Made with the manager, and it listens to the manager's controller for the manager's whole
	 * life.
	 */
	HiddenState(StateManager stateManager) {
		super(stateManager);
		// Listens for the whole life of the manager, so an unexpected disconnect during the game
		// brings up its message.
		stateManager.getController().addStatusListener(this);
	}

	protected void start() {
		// nothing to show
	}

	/**
	 * Shows the connected or the disconnected menu, depending on the controller's state. Does
	 * nothing while another state is up.
	 */
	public void showControllerMenu() {
		StateManager stateManager = getStateManager();
		// Locks the manager so the current-state check and the transition happen as one step, and
		// no other caller can move off this state in between.
		synchronized (stateManager) {
			if (stateManager.getCurrentState() != this) {
				return;
			}
			// Records which of the two entries opened the UI.
			stateManager.setEnteredUiViaStartConnectionProcess(false);
			if (stateManager.getController().isConnected()) {
				stateManager.transition(this, stateManager.getMenuConnectedState());
			} else {
				stateManager.transition(this, stateManager.getMenuDisconnectedState());
			}
		}
	}

	/**
	 * Connects to the saved controller when auto-connect is on and one is saved, otherwise
	 * searches for devices. Does nothing while another state is up or the controller is
	 * connected.
	 */
	public void startConnectionProcess() {
		StateManager stateManager = getStateManager();
		synchronized (stateManager) {
			// When already connected there is nothing to start.
			if (stateManager.getCurrentState() != this || stateManager.getController().isConnected()) {
				return;
			}
			stateManager.setEnteredUiViaStartConnectionProcess(true);
			// Both are needed, auto-connect on and a saved connector. Otherwise the user picks a
			// device from a search.
			if (stateManager.isAutoConnectEnabled() && stateManager.hasLastStreamConnector()) {
				stateManager.transition(this, stateManager.getConnectingToLastState());
			} else {
				stateManager.transition(this, stateManager.getSearchingForDeviceState());
			}
		}
	}

	public void connected(ControllerEvent e) {
	}

	/**
	 * Shows the unexpected-disconnect message if no other UI is up.
	 */
	public void disconnected(DisconnectEvent e) {
		// A disconnect caused by Controller.disconnect() is expected and shows no message.
		if (e.isUnexpected()) {
			leave(getStateManager().getUnexpectedDisconnectMessageDialogState());
		}
	}

	public void batteryUpdate(BatteryEvent e) {
	}
}
