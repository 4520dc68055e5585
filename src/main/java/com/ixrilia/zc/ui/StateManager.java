package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The manager for the various UI states.
 */
public final class StateManager {

	/**
	 * Map between Controller and StateManager.
	 */
	private static Hashtable<Controller, StateManager> controller2manager = new Hashtable<Controller, StateManager>(
			1);

	private Controller controller;

	/**
	 * Storage for state and settings.
	 */
	private IStorage storage;

	/**
	 * Used whenever the storage is not set, so saved settings for this session
	 * will at least be kept in RAM.
	 */
	private boolean autoConnectEnabled = true;

	/**
	 * Used whenever the storage is not set, so saved settings for this session
	 * will at least be kept in RAM.
	 */
	private IStreamConnector lastConnector = null;

	/**
	 * The device-search object for this StateManager.
	 */
	private IDeviceSearch deviceSearch;

	/**
	 * The hidden state for this UI.
	 */
	private HiddenState hiddenState;

	/**
	 * The current state for this UI.
	 */
	private State currentState;

	/**
	 * This is the state for showing the UserChoiceStateImpl.MENU_CONNECTED_STATE
	 */
	private UserChoiceStateImpl menuConnectedState;

	/**
	 * This is the state for showing the UserChoiceStateImpl.MENU_DISCONNECTED_STATE
	 */
	private UserChoiceStateImpl menuDisconnectedState;

	/**
	 * This is the state for showing a "disconnecting" dialog
	 */
	private ProcessingDialogStateImpl disconnectingState;

	/**
	 * This is the state for showing a "connecting" dialog
	 */
	private ProcessingDialogStateImpl connectingState;

	/**
	 * A UI state for showing a list of found devices.
	 */
	private UserChoiceStateImpl showingDiscoveredDeviceListState;

	/**
	 * A UI state for showing the "Searching for devices" dialog
	 */
	private ProcessingDialogStateImpl searchingForDeviceState;

	/**
	 * A UI state for showing the "Canceling device search" dialog
	 */
	private ProcessingDialogStateImpl cancelingDeviceSearchState;

	/**
	 * A UI state for showing a list of quick-connects.
	 */
	private UserChoiceStateImpl showingQuickConnectDeviceListState;

	/**
	 * Keeps track of whether the ui was entered at the start of the
	 * connect-process. This is used for changing the text on UI elements on an
	 * as-needed basis.
	 */
	private boolean enteredUiViaStartConnectionProcess = true;

	/**
	 * The connector of the last attempted connect request.
	 */
	private IStreamConnector attemptedConnection = null;

	/**
	 * Keeps track of whether auto-connect was recently auto-enabled. If a
	 * connection succeeds and auto connect was auto enabled then a dialog
	 * notifying the user about it will come up.
	 */
	private boolean wasAutoConnectAutoEnabled = false;

	/**
	 * Run after every transition, so a UI can follow the changes that worker threads make.
	 */
	private Runnable stateListener;

	/**
	 * Gets a StateManager that uses the specified connector-storage.
	 *
	 * @param controller
	 *            the controller to manage the UI for
	 * @param storage
	 *            the storage class for connectors
	 * @return the StateManager for the specified controller and storage
	 */
	public static StateManager getStateManager(Controller controller,
											   IStorage storage) {
		// The first call for a controller fixes the storage; a later call with different storage
		// gets the cached manager with the original storage.
		StateManager stateManager = controller2manager
				.get(controller);
		if (stateManager == null) {
			// Not synchronized: two threads racing here could each build a manager, and the later
			// put wins.
			stateManager = new StateManager(controller, storage);
			controller2manager.put(controller, stateManager);
		}
		return stateManager;
	}

	/**
	 * Gets a StateManager with no persistent storage.
	 *
	 * @param controller
	 *            the controller on which this UI is based
	 * @return the StateManager.
	 */
	public static StateManager getStateManager(Controller controller) {
		StateManager stateManager = controller2manager
				.get(controller);
		if (stateManager == null) {
			stateManager = new StateManager(controller);
			controller2manager.put(controller, stateManager);
		}
		return stateManager;
	}

	/**
	 * A convenience method for getting the translated controller menu name from
	 * Strings.
	 *
	 * @return the controller menu name
	 */
	public String getControllerMenuName() {
		return (Strings.getStrings().get(0));
	}

	/**
	 * Private constructor used for the case when no Storage is provided.
	 */
	private StateManager(Controller controller) {
		this(controller, null);
	}

	/**
	 * Private constructor used to get a StateManager when the controller
	 * and Storage device are known.
	 *
	 * @param controller
	 *            the controller for the UI
	 * @param storage
	 *            the storage for retaining settings and connection list
	 */
	private StateManager(Controller controller, IStorage storage) {
		super();
		this.controller = controller;
		this.storage = storage;
		// The current state starts as null, so this first transition succeeds only with null as
		// the expected from-state, and it runs the hidden state's start().
		transition(null, getHiddenState());
	}

	/**
	 * Gets the underlying controller.
	 *
	 * @return the controller
	 */
	Controller getController() {
		return this.controller;
	}

	/**
	 * Gets the device search object for this StateManager.
	 *
	 * @return the device search object
	 */
	IDeviceSearch getDeviceSearch() {
		// Created lazily and then reused, so every list state of this manager reads results from
		// the same search object.
		if (this.deviceSearch == null) {
			this.deviceSearch = DeviceFactory.getDeviceSearch();
		}
		return this.deviceSearch;
	}

	/**
	 * Sets what runs after every transition.
	 *
	 * @param stateListener
	 *            run on the thread that made the transition
	 */
	public void setStateListener(Runnable stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * Gets the current state.
	 *
	 * @return the current state.
	 */
	public State getCurrentState() {
		return this.currentState;
	}

	/**
	 * Checks if auto connect is enabled.
	 *
	 * @return true if auto connect should be performed, false otherwise
	 */
	public boolean isAutoConnectEnabled() {
		if (this.storage != null) {
			return this.storage.isAutoConnectEnabled();
		} else {
			return this.autoConnectEnabled;
		}
	}

	/**
	 * Enables or disables auto connect.
	 *
	 * @param enabled
	 *            true if auto connect is enabled, otherwise false.
	 */
	public void setAutoConnectEnabled(boolean enabled) {
		if (this.storage != null) {
			this.storage.setAutoConnectEnabled(enabled);
		} else {
			this.autoConnectEnabled = enabled;
		}
	}

	/**
	 * Gets the stream connector from the storage to use when performing an
	 * connect/disconnect operation.
	 *
	 * @return the last stream connector
	 */
	IStreamConnector getLastStreamConnector() {
		if (this.storage != null) {
			// Only the last connector is keyed by controller id; the quick-connect list and the
			// auto-connect flag are read from storage without it.
			return this.storage.getLastStreamConnector(controller.getId());
		} else {
			return this.lastConnector;
		}
	}

	/**
	 * Sets the last-connector to use when performing a connect/disconnect
	 * operation.
	 *
	 * @param lastConnector
	 *            the last connector to use
	 */
	void setLastStreamConnector(IStreamConnector lastConnector) {
		// The previous connector must be read before it is overwritten, because the auto-enable
		// decision below compares it with the new one.
		IStreamConnector previousLastConnector = null;
		if (this.storage != null) {
			previousLastConnector = this.storage.getLastStreamConnector(controller
					.getId());
			this.storage.setLastStreamConnector(controller.getId(), lastConnector);
		} else {
			previousLastConnector = this.lastConnector;
			this.lastConnector = lastConnector;
		}

		// Cleared on every call, so the follow-up auto-connect notice only reflects the latest
		// connector change.
		this.wasAutoConnectAutoEnabled = false;
		if (isAutoConnectEnabled() == false) {
			try {
				// Auto-connect is switched on only when the saved connector changes, e.g. none
				// before, or a different URI ignoring case; reselecting the same device leaves the
				// user's disabled setting alone.
				if (previousLastConnector == null
					|| previousLastConnector.getUri().equalsIgnoreCase(
						lastConnector.getUri()) == false) {
					setAutoConnectEnabled(true);
					this.wasAutoConnectAutoEnabled = true;
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Checks whether the storage contains a saved stream connector to use when
	 * performing connect/disconnect operations.
	 *
	 * @return true if a stream connector is saved, false otherwise.
	 */
	boolean hasLastStreamConnector() {
		return (getLastStreamConnector() != null);
	}

	/**
	 * Gets the list of recently used devices from the storage for quick connect.
	 *
	 * @return the list of previously connected devices
	 */
	Vector<IStreamConnector> getQuickStreamConnectorList() {
		if (this.storage != null) {
			return this.storage.getQuickStreamConnectorList();
		} else {
			// Without storage there is never a quick-connect list, so the quick-connect menu
			// option is never offered.
			return null;
		}
	}

	/**
	 * Checks whether the storage contains a quick connect list.
	 *
	 * @return true if a non-empty quick connect list is saved, false otherwise.
	 */
	boolean hasQuickStreamConnectorList() {
		Vector<IStreamConnector> quickStreamConnectorList = this
				.getQuickStreamConnectorList();
		// An empty list counts as no list, so the menu never offers an empty quick-connect screen.
		return (quickStreamConnectorList != null && quickStreamConnectorList
				.size() > 0);
	}

	/**
	 * Gets the state to show when no UI should be shown.
	 *
	 * @return the hidden state.
	 */
	State getHiddenState() {
		if (this.hiddenState == null) {
			this.hiddenState = new HiddenState(this);
		}
		return this.hiddenState;
	}

	/**
	 * Gets the state that gets shown when there is no controller connected.
	 *
	 * @return the menu-disconnected-state
	 */
	State getMenuDisconnectedState() {
		if (this.menuDisconnectedState == null) {
			this.menuDisconnectedState = new UserChoiceStateImpl(this,
					UserChoiceStateImpl.MENU_DISCONNECTED_STATE);
		}
		return this.menuDisconnectedState;
	}

	/**
	 * Gets the state that gets shown when there is a controller connected.
	 *
	 * @return the menu-connected-state
	 */
	State getMenuConnectedState() {
		if (this.menuConnectedState == null) {
			this.menuConnectedState = new UserChoiceStateImpl(this,
					UserChoiceStateImpl.MENU_CONNECTED_STATE);
		}
		return this.menuConnectedState;
	}

	/**
	 * Gets a showing-quick-connect-device-list-state.
	 *
	 * @return the state
	 */
	State getShowingQuickConnectDeviceListState() {
		if (this.showingQuickConnectDeviceListState == null) {
			this.showingQuickConnectDeviceListState = new UserChoiceStateImpl(this,
					UserChoiceStateImpl.SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE);
		}
		return this.showingQuickConnectDeviceListState;
	}

	/**
	 * A processing dialog state for showing the "searching for devices" dialog.
	 *
	 * @return the state
	 */
	State getSearchingForDeviceState() {
		if (this.searchingForDeviceState == null) {
			this.searchingForDeviceState = new ProcessingDialogStateImpl(this,
					ProcessingDialogStateImpl.SEARCHING_FOR_DEVICES_STATE);
		}

		return this.searchingForDeviceState;
	}

	/**
	 * A processing dialog state for showing the "canceling search" dialog.
	 *
	 * @return the state
	 */
	State getCancelingDeviceSearchState() {
		if (this.cancelingDeviceSearchState == null) {
			this.cancelingDeviceSearchState = new ProcessingDialogStateImpl(this,
					ProcessingDialogStateImpl.CANCELING_DEVICE_SEARCH_STATE);
		}

		return this.cancelingDeviceSearchState;
	}

	/**
	 * A showing-discovered-device-list-state.
	 *
	 * @return the state
	 */
	State getShowingDiscoveredDeviceListState() {
		if (this.showingDiscoveredDeviceListState == null) {
			this.showingDiscoveredDeviceListState = new UserChoiceStateImpl(this,
					UserChoiceStateImpl.SHOWING_DISCOVERED_DEVICE_LIST_STATE);
		}
		return this.showingDiscoveredDeviceListState;
	}

	/**
	 * Gets the disconnecting state. If this state becomes the current state, then
	 * however this state is started the transition will somehow result in a
	 * disconnect-operation being performed and a change in the current-state will
	 * also take place via the {@link #transition(State,State)} method.
	 *
	 * @return the disconnecting dialog state
	 */
	State getDisconnectingState() {
		if (this.disconnectingState == null) {
			this.disconnectingState = new ProcessingDialogStateImpl(this,
					ProcessingDialogStateImpl.DISCONNECTING_STATE);
		}

		return this.disconnectingState;
	}

	/**
	 * Transition the state from {@code transitionFromState} to
	 * {@code transitionToState}. This method will run the
	 * {@code transitionToState.start()} method. This method will also set the
	 * current state to {@code transitionToState} if no
	 * {@code IllegalStateException} gets thrown.
	 *
	 * @param transitionFromState
	 *            the state expected to be the current state
	 * @param transitionToState
	 *            the state to transition to
	 * @throws IllegalStateException
	 *             if {@code transitionFromState} is not the same state that is
	 *             currently set as the current state
	 * @return
	 * 			  the same state that was passed into this method as transitionToState
	 */
	synchronized State transition(State transitionFromState, State transitionToState) {
		// Compared by identity, so the caller must pass the exact state object that is current.
		// Synchronized, so a worker thread that start() launches cannot leave the new state
		// before it is set as the current state below.
		if (transitionFromState != this.currentState) {
			throw new IllegalStateException();
		}

		// do this after the IllegalStateException gets thrown above
		transitionToState.start();
		this.currentState = transitionToState;
		if (this.stateListener != null) {
			this.stateListener.run();
		}

		return transitionToState;
	}

	/**
	 * A state that should be performed after the connecting dialog comes up. If
	 * this state becomes the current state, then however this state is
	 * started the transition will somehow result in a connect-operation being
	 * performed and a change in the current-state will also take place via the
	 * {@link #transition(State,State)} method.
	 *
	 * @param connector
	 *            the stream connector used for performing the connection
	 * @param postFailMessageStateConnectingState
	 *            the error message depends on what UI state the connection
	 *            failed at
	 * @return the connecting state
	 */
	State getConnectingState(IStreamConnector connector,
							 State postFailMessageStateConnectingState) {
		// A single connecting state is reused, so each call overwrites the connector and
		// failure-return state of any earlier call.
		if (this.connectingState == null) {
			this.connectingState = new ProcessingDialogStateImpl(this,
					ProcessingDialogStateImpl.CONNECTING_STATE);
		}
		this.connectingState
				.setPostFailMessageStateConnectingState(postFailMessageStateConnectingState);
		this.connectingState.setStreamConnectorConnectingState(connector);

		return this.connectingState;
	}

	/**
	 * Gets a connecting-to-last-state.
	 *
	 * @return the connecting-to-last state
	 */
	State getConnectingToLastState() {
		// With no saved connector this passes null as the connector.
		return getConnectingState(getLastStreamConnector(),
				getMenuDisconnectedState());
	}

	/**
	 * Gets the state for showing a generic "connection worked" dialog.
	 *
	 * @return the state
	 */
	State getConnectionWorkedMessageDialogState() {
		// A fresh dialog object is built on every call, unlike the cached menu and processing
		// states.
		MessageDialogState state = new MessageDialogState(this);
		// Closes on its own after 2000 ms; the dialogs given -1 have no timeout here and wait for
		// the user.
		state.setTimeoutMS(2000L);
		state.setDialogType(0);
		state.setTitle(Strings.getStrings().get(0));
		// Expects a saved last connector; with none, getName() would be called on null.
		IStreamConnector lastConnector = getLastStreamConnector();
		String connectionNotificationToUseWithName = Strings.getStrings().get(11,
				new String[] { lastConnector.getName() });
		state.setMessage(connectionNotificationToUseWithName);
		// Chains the auto-enable notice after the success notice when the last
		// setLastStreamConnector call turned auto-connect on.
		if (this.wasAutoConnectAutoEnabled) {
			state.setNextState(getAutoConnectAutoEnableMessageDialogState());
		} else {
			state.setNextState(getHiddenState());
		}
		return state;
	}

	/**
	 * Gets the state for showing a dialog that notifies the user the auto connect
	 * feature is now automatically enabled.
	 *
	 * @return the state
	 */
	private State getAutoConnectAutoEnableMessageDialogState() {
		MessageDialogState state = new MessageDialogState(this);
		state.setTimeoutMS(-1L);
		state.setDialogType(0);
		state.setTitle(Strings.getStrings().get(0));
		state.setMessage(Strings
				.getStrings()
				.get(21));
		state.setNextState(getHiddenState());
		return state;
	}

	/**
	 * Gets the state for showing a generic "connection failed" dialog.
	 *
	 * @param errorCause
	 *            the optional error that caused a need to show the message
	 * @param postFailMessageState
	 *            the state that should result after the error message dialog
	 * @return the state
	 */
	State getConnectionFailedMessageDialogState(Throwable errorCause,
												State postFailMessageState) {
		MessageDialogState dialogState = new MessageDialogState(this);
		dialogState.setTimeoutMS(-1L);
		dialogState.setDialogType(1);
		dialogState.setTitle(Strings.getStrings().get(0));
		// Security errors get their own message; every other cause, including null, gets the
		// generic failure text.
		if (errorCause instanceof SecurityException) {
			dialogState.setMessage(Strings
					.getStrings()
					.get(27));
		} else {
			dialogState.setMessage(Strings.getStrings().get(12));
		}
		dialogState.setNextState(postFailMessageState);
		return dialogState;
	}

	/**
	 * Gets the state for showing a generic "disconnect worked" dialog.
	 *
	 * @return the state
	 */
	State getDisconnectWorkedMessageDialogState() {
		MessageDialogState dialogState = new MessageDialogState(this);
		dialogState.setTimeoutMS(2000L);
		dialogState.setDialogType(0);
		dialogState.setTitle(Strings.getStrings().get(0));
		IStreamConnector lastConnector = getLastStreamConnector();
		String disconnectNotificationToUseWithQuotedName = Strings.getStrings()
				.get(14, new String[] { lastConnector.getName() });
		dialogState.setMessage(disconnectNotificationToUseWithQuotedName);
		dialogState.setNextState(getMenuDisconnectedState());
		return dialogState;
	}

	/**
	 * Gets the state for showing a generic "disconnect failed" dialog.
	 *
	 * @return the state
	 */
	State getDisconnectFailedMessageDialogState() {
		MessageDialogState dialogState = new MessageDialogState(this);
		dialogState.setTimeoutMS(-1L);
		dialogState.setDialogType(1);
		dialogState.setTitle(Strings.getStrings().get(0));
		dialogState.setMessage(Strings.getStrings().get(15));
		// After a failed disconnect the menu returns to the connected view.
		dialogState.setNextState(getMenuConnectedState());
		return dialogState;
	}

	/**
	 * Gets the state for showing a generic "found no devices" dialog.
	 *
	 * @return the state
	 */
	State getFoundNoDevicesDialogState() {
		MessageDialogState dialogState = new MessageDialogState(this);
		dialogState.setTimeoutMS(-1L);
		dialogState.setDialogType(1);
		dialogState.setTitle(Strings.getStrings().get(0));
		dialogState.setMessage(Strings.getStrings().get(9));
		dialogState.setNextState(getMenuDisconnectedState());
		return dialogState;
	}

	/**
	 * Gets the state for search for devices exceptions.
	 *
	 * @param errorCause
	 *            the optional error that caused a need to show the message
	 * @return the state
	 */
	State getDeviceSearchErrorMessageState(Throwable errorCause) {
		MessageDialogState dialogState = new MessageDialogState(this);
		dialogState.setTimeoutMS(-1L);
		dialogState.setDialogType(1);
		dialogState.setTitle(Strings.getStrings().get(0));
		dialogState.setNextState(getMenuDisconnectedState());
		if (errorCause instanceof SecurityException) {
			dialogState.setMessage(Strings
					.getStrings()
					.get(26));
		} else {
			dialogState.setMessage(Strings
					.getStrings()
					.get(25));
		}
		return dialogState;
	}

	/**
	 * Gets a custom message dialog state.
	 *
	 * @param message
	 *            the message to show
	 * @param postErrorMessageState
	 *            the next state to transition to once the user has read the message
	 *            and dismissed the dialog.
	 * @return the state
	 */
	State getCustomMessageDialogState(String message,
									  State postErrorMessageState) {
		MessageDialogState dialogState = new MessageDialogState(this);
		dialogState.setTimeoutMS(-1L);
		dialogState.setDialogType(0);
		dialogState.setTitle(Strings.getStrings().get(0));
		dialogState.setMessage(message);
		dialogState.setNextState(postErrorMessageState);
		return dialogState;
	}

	/**
	 * Gets a state for notifying the user that auto-connect was changed.
	 *
	 * @param enabled
	 *            true if auto connect is now enabled, false if it is now disabled.
	 * @param postErrorMessageState
	 *            the next state to transition to once the user has read the message
	 *            and dismissed the dialog.
	 * @return the state
	 */
	State getAutoConnectSettingChangedMessageState(boolean enabled,
												   State postErrorMessageState) {
		if (enabled) {
			return getCustomMessageDialogState(Strings.getStrings().get(21),
					postErrorMessageState);
		} else {
			return getCustomMessageDialogState(Strings.getStrings().get(22),
					postErrorMessageState);
		}
	}

	/**
	 * Gets a dialog for notifying the user that the controller was disconnected
	 * for some reason other than a user selected disconnect from the menu.
	 *
	 * @return the state
	 */
	State getUnexpectedDisconnectMessageDialogState() {
		// Reuses the custom dialog, so it has no timeout and leads back to the disconnected menu.
		return getCustomMessageDialogState(Strings.getStrings()
						.get(30),
				getMenuDisconnectedState());
	}

	/**
	 * Checks if the UI was entered via the start of the connection process.
	 *
	 * @return true if the UI was entered via the start of the connection
	 *         process.
	 */
	boolean getEnteredUiViaStartConnectionProcess() {
		return this.enteredUiViaStartConnectionProcess;
	}

	/**
	 * Sets whether the UI was entered via the start of the connection process.
	 * Also clears the last attempted connection.
	 *
	 * @param value
	 *            true if the UI was entered via the start of the connection
	 *            process, otherwise false.
	 */
	void setEnteredUiViaStartConnectionProcess(boolean value) {
		// Changing how the UI was entered also forgets any earlier connection attempt, which
		// removes the retry option from the disconnected menu.
		this.enteredUiViaStartConnectionProcess = value;

		// reset the last connection attempt
		setLastAttemptedConnection(null);
	}

	/**
	 * Checks if a connection attempt has been made this session.
	 *
	 * @return true if a connection attempt was recently made, false otherwise.
	 */
	boolean getConnectAttemptMade() {
		// True from a connection attempt until setEnteredUiViaStartConnectionProcess clears it.
		return (this.attemptedConnection != null);
	}

	/**
	 * Sets the stream connector of the connection attempted last.
	 *
	 * @param c
	 *            the last attempted connection
	 */
	void setLastAttemptedConnection(IStreamConnector c) {
		this.attemptedConnection = c;
	}

	/**
	 * Gets the last attempted connection during execution.
	 *
	 * @return the last attempted connection during execution,
	 * or null if a connection has not yet been attempted.
	 */
	IStreamConnector getLastAttemptedConnection() {
		return this.attemptedConnection;
	}
}
