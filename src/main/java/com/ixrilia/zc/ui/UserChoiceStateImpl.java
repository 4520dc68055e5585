package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IStreamConnector;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A UserChoice UI state whose menu contents and behavior depend on its
 * state type.
 */
final class UserChoiceStateImpl extends UserChoiceState {

	/**
	 * Used to identify the showing-menu-connected state.
	 */
	protected static final int MENU_CONNECTED_STATE = 0;

	/**
	 * Used to identify the showing-menu-disconnected state.
	 */
	protected static final int MENU_DISCONNECTED_STATE = 1;

	/**
	 * Used to identify the showing-discovered-device-list state.
	 */
	protected static final int SHOWING_DISCOVERED_DEVICE_LIST_STATE = 2;

	/**
	 * Used to identify the showing-quick-connect-device-list state.
	 */
	protected static final int SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE = 3;

	/**
	 * The type of this instance.
	 */
	private int stateType;

	/**
	 * Whether or not the state machine supports the "last connected" option.
	 */
	private boolean supportLastConnectedOption = false;

	/**
	 * Whether or not the state machine supports the "quick connect" option.
	 */
	private boolean supportQuickConnectOption = false;

	/**
	 * Create a new UserChoiceStateImpl instance.
	 *
	 * @param stateManager
	 *            the controller-manager.
	 * @param stateType
	 *            the type to set that controls this classes behavior
	 */
	protected UserChoiceStateImpl(StateManager stateManager, int stateType) {
		super(stateManager);

		this.stateType = stateType;

		// The type is fixed at construction; any value other than the four constants is rejected
		// here, so the later switches cannot reach their default.
		switch (this.stateType) {
			case MENU_CONNECTED_STATE: {
				initMenuConnectedState();
			}
			break;
			case MENU_DISCONNECTED_STATE: {
				initMenuDisconnectedState();
			}
			break;
			case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
			case SHOWING_DISCOVERED_DEVICE_LIST_STATE: {
				initShowingDeviceListStates();
			}
			break;
			default: {
				throw new IllegalStateException();
			}
		}
	}

	@Override
	protected void start() {
		switch (this.stateType) {
			case MENU_CONNECTED_STATE: {
				startMenuConnectedState();
			}
			break;
			case MENU_DISCONNECTED_STATE: {
				startMenuDisconnectedState();
			}
			break;
			case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
			case SHOWING_DISCOVERED_DEVICE_LIST_STATE: {
				startShowingDeviceListStates();
			}
			break;
			default: {
				throw new IllegalStateException(); // should be unreachable
			}
		}
	}

	/**
	 * A switch-able method that gets the back-command message to use for UserChoice UIs.
	 *
	 * @return the UI command belonging to the back-operation to perform
	 */
	@Override
	public String getBackCommandMessage() {
		String retVal;

		// The discovered-device list always gets the second back label; the other states use the
		// first only when the UI was entered at the start of connecting.
		if (this.stateType != SHOWING_DISCOVERED_DEVICE_LIST_STATE
				&& getStateManager().getEnteredUiViaStartConnectionProcess()) {
			retVal = Strings.getStrings().get(17);
		} else {
			retVal = Strings.getStrings().get(18);
		}

		return retVal;
	}

	/**
	 * A switch-able method that handles a select operation based on the this
	 * states type.
	 *
	 * @param index
	 *            the index of the choice in the getChoiceList() to be selected
	 * @return the next state to transition to
	 */
	@Override
	public State select(int index) {
		State retVal = null;

		switch (this.stateType) {
			case MENU_CONNECTED_STATE: {
				retVal = selectMenuConnectedState(index);
			}
			break;
			case MENU_DISCONNECTED_STATE: {
				retVal = selectMenuDisconnectedState(index);
			}
			break;
			case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
			case SHOWING_DISCOVERED_DEVICE_LIST_STATE: {
				retVal = selectShowingDeviceListStates(index);
			}
			break;
			default: {
				throw new IllegalStateException(); // should be unreachable
			}
		}

		return retVal;
	}

	/**
	 * Initializes the state for showing the menu.
	 */
	protected void initMenuConnectedState() {
		setBackState(getStateManager().getHiddenState());
	}

	/**
	 * Starts the showing menu state.
	 */
	protected void startMenuConnectedState() {
		setTitle(Strings.getStrings().get(0));
		updateChoiceListMenuConnectedState();
	}

	/**
	 * Sets the menu options that will be presented for the state of showing the
	 * menu.
	 */
	protected void updateChoiceListMenuConnectedState() {

		// The connected menu always has exactly two entries: disconnect, then the auto-connect
		// toggle.
		final int choiceCount = 2;
		String[] managementOptions = getChoiceList();
		// The existing array is reused only when it has the right length; a length change gets a
		// fresh array.
		if (managementOptions == null
				|| managementOptions.length != choiceCount) {
			managementOptions = new String[choiceCount];
		}

		managementOptions[0] = Strings.getStrings().get(4);
		if (getStateManager().isAutoConnectEnabled()) {
			managementOptions[1] = Strings.getStrings().get(20);
		} else {
			managementOptions[1] = Strings.getStrings().get(19);
		}

		setChoiceList(managementOptions);
	}

	/**
	 * Transitions to either the disconnecting state, or the auto-connect
	 * setting changed message state.
	 *
	 * @param index
	 *            the index of the choice in the getChoiceList() to be selected
	 * @return the state to transition to
	 */
	protected State selectMenuConnectedState(int index) {
		State retVal = null;

		String[] choiceList = this.getChoiceList();
		// Rejects any index outside the current choice list, including any index when the list is
		// empty.
		if (index < 0 || index > choiceList.length - 1) {
			throw new IllegalArgumentException();
		}

		final String selectedOption = getChoiceList()[index];

		// Choices are matched by their displayed text, so the labels must differ from each other
		// and must match what was put in the list.
		if (selectedOption.equals(Strings.getStrings().get(4))) {
			retVal = getStateManager().getDisconnectingState();
		} else if (selectedOption.equals(Strings.getStrings().get(20))) {
			// The toggle label shows the action to take, so choosing "disable" sets auto-connect
			// to false.
			retVal = setAutoConnectEnabled(false, getStateManager()
					.getMenuConnectedState());
		} else if (selectedOption.equals(Strings.getStrings().get(19))) {
			retVal = setAutoConnectEnabled(true, getStateManager()
					.getMenuConnectedState());
		} else {
			// this should never happen...
			throw new IllegalArgumentException();
		}

		// Whichever branch ran, the chosen state becomes current only if this menu is still the
		// current state.
		return getStateManager().transition(this, retVal);
	}

	/**
	 * Initializes the state for showing the menu.
	 */
	protected void initMenuDisconnectedState() {
		setBackState(getStateManager().getHiddenState());
	}

	/**
	 * Starts/restarts the showing menu state.
	 */
	protected void startMenuDisconnectedState() {
		setTitle(Strings.getStrings().get(0));
		updateChoiceListMenuDisconnectedState();
	}

	/**
	 * Sets the menu options that will be presented for the state of showing the
	 * menu.
	 */
	protected void updateChoiceListMenuDisconnectedState() {
		// Starts at 1 for the search option; for example no attempt but a saved connector, plus a
		// quick list, gives 1 + 2 + 1 = 4 entries.
		int choiceCount = 1;
		// The support flags follow what is there on every start, so the entries match the count.
		this.supportLastConnectedOption = false;
		this.supportQuickConnectOption = false;

		if (getStateManager().getConnectAttemptMade() == false) {
			if (getStateManager().hasLastStreamConnector() == false) {
				// The extra entry counted here is the auto-connect toggle.
				choiceCount++; // no connect-to-last option
			} else {
				// Counts the connect-to-last option plus the auto-connect toggle.
				choiceCount += 2;
				this.supportLastConnectedOption = true;
			}
		} else {
			// Counts the retry option plus the toggle.
			choiceCount += 2;
		}

		// only have quick connect option when we need it
		if (getStateManager().hasQuickStreamConnectorList()) {
			choiceCount++;
			this.supportQuickConnectOption = true;
		}

		String[] managementOptions = getChoiceList();
		if (managementOptions == null || managementOptions.length != choiceCount) {
			managementOptions = new String[choiceCount];
		}

		int i = 0;

		// The retry option takes priority over connect-to-last; only one of them is shown,
		// matching the count above.
		if (getStateManager().getConnectAttemptMade()) {
			managementOptions[i++] = Strings.getStrings().get(24);
		} else if (this.supportLastConnectedOption) {
			managementOptions[i++] = Strings.getStrings().get(1);
		}

		if (this.supportQuickConnectOption) {
			managementOptions[i++] = Strings.getStrings().get(2);
		}

		managementOptions[i++] = Strings.getStrings().get(3);

		if (getStateManager().isAutoConnectEnabled()) {
			managementOptions[i++] = Strings.getStrings().get(20);
		} else {
			managementOptions[i++] = Strings.getStrings().get(19);
		}

		setChoiceList(managementOptions);
	}

	/**
	 * Causes a transition to either a connecting state, the quick-connect list,
	 * the device search, or the auto-connect setting changed message state.
	 *
	 * @param index
	 *            the index of the choice in the getChoiceList() to be selected
	 * @return the state to transition to
	 */
	public State selectMenuDisconnectedState(int index) {
		State retVal = null;

		String[] choiceList = this.getChoiceList();
		if (index < 0 || index > choiceList.length - 1) {
			throw new IllegalArgumentException();
		}

		final String selectedOption = getChoiceList()[index];

		// The label must match and the option must be enabled, so a stale label cannot start a
		// connect to the last device.
		if (selectedOption
				.equals(Strings.getStrings().get(1))
				&& this.supportLastConnectedOption) {
			retVal = getStateManager().getConnectingToLastState();
		} else if (selectedOption
				.equals(Strings.getStrings().get(24))
				&& getStateManager().getConnectAttemptMade()) {
			// After a failed retry the user returns to this disconnected menu.
			retVal = getStateManager().getConnectingState(
					getStateManager().getLastAttemptedConnection(),
					getStateManager().getMenuDisconnectedState());
		} else if (selectedOption.equals(Strings.getStrings().get(2))
				&& this.supportQuickConnectOption) {
			retVal = getStateManager()
					.getShowingQuickConnectDeviceListState();
		} else if (selectedOption.equals(Strings.getStrings().get(3))) {
			retVal = getStateManager().getSearchingForDeviceState();
		} else if (selectedOption.equals(Strings.getStrings().get(20))) {
			retVal = setAutoConnectEnabled(false, getStateManager()
					.getMenuDisconnectedState());
		} else if (selectedOption.equals(Strings.getStrings().get(19))) {
			retVal = setAutoConnectEnabled(true, getStateManager()
					.getMenuDisconnectedState());
		} else {
			// this should never happen...
			throw new IllegalArgumentException();
		}

		return getStateManager().transition(this, retVal);
	}

	/**
	 * Sets the auto-connect feature to the specified {@code enabled} value, and
	 * returns a dialog state that the user should see regarding this settings
	 * change.
	 *
	 * @param enabled
	 *            whether the auto-connect feature should be enabled
	 * @param postAutoConnectEnabledMessageState
	 *            the state to transition to once the user has acknowledged the
	 *            change to the auto-connect setting
	 * @return State
	 */
	protected State setAutoConnectEnabled(boolean enabled,
										  State postAutoConnectEnabledMessageState) {
		getStateManager().setAutoConnectEnabled(enabled);

		return getStateManager().getAutoConnectSettingChangedMessageState(enabled,
				postAutoConnectEnabledMessageState);
	}

	/**
	 * Initializes the state for showing device lists.
	 */
	protected void initShowingDeviceListStates() {
		setBackState(getStateManager().getMenuDisconnectedState());
	}

	/**
	 * Starts/restarts the showing-device-list-state.
	 */
	protected void startShowingDeviceListStates() {
		setTitle(Strings.getStrings().get(0));
		updateChoiceListShowingDeviceListStates();
	}

	/**
	 * Causes a transition to the connecting state for the selected device.
	 *
	 * @param index
	 *            the index in the device list that the user has selected
	 * @return a state indicating it is about to attempt to connect
	 */
	public State selectShowingDeviceListStates(int index) {
		// An out-of-range index already throws in the lookup; this check covers a null entry in
		// the list.
		IStreamConnector connector = getStreamConnectorShowingDeviceListStates(index);
		if (connector == null) {
			throw new IllegalArgumentException();
		}

		// Passing this state as the failure target returns the user to the same device list after
		// a failed connect.
		final State connectingState = getStateManager().getConnectingState(
				connector, this);

		return getStateManager().transition(this, connectingState);
	}

	/**
	 * Sets the choicelist for the device-list-ui state.
	 */
	protected void updateChoiceListShowingDeviceListStates() {
		final Vector<IStreamConnector> devList = getStreamConnectorListShowingDeviceListStates();
		// Called on every start, so the names always reflect the list as it stands; a null list
		// would fail here.
		final int choiceCount = devList.size();
		final String[] choiceList = new String[choiceCount];

		int i = 0;
		final Enumeration<IStreamConnector> en = devList.elements();
		while (en.hasMoreElements()) {
			IStreamConnector dev = en.nextElement();
			choiceList[i++] = dev.getName();
		}

		setChoiceList(choiceList);
	}

	/**
	 * Gets the stream connector belonging to the specified index.
	 *
	 * @param index
	 *            the index in the device list that the user has selected
	 * @return a stream connector associated with the specified list
	 * @throws IllegalArgumentException
	 *             if an invalid index was input
	 */
	protected IStreamConnector getStreamConnectorShowingDeviceListStates(
			int index) {
		IStreamConnector retVal = null;

		Vector<IStreamConnector> connectorList = getStreamConnectorListShowingDeviceListStates();
		// Indices are checked against the list as it is now, which may differ from the names shown
		// if the list changed after start.
		if (index < 0 || index > connectorList.size() - 1) {
			throw new IllegalArgumentException();
		} else {
			retVal = connectorList.elementAt(index);
		}

		return retVal;
	}

	/**
	 * Gets a list of {@code IStreamConnector objects} which belongs to this
	 * state.
	 *
	 * @return a the list belonging to this class
	 */
	protected Vector<IStreamConnector> getStreamConnectorListShowingDeviceListStates() {
		Vector<IStreamConnector> listForState = null;

		switch (this.stateType) {
			case SHOWING_DISCOVERED_DEVICE_LIST_STATE: {
				listForState = getStateManager().getDeviceSearch()
						.getStreamConnectorList();
			}
			break;
			case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE: {
				listForState = getStateManager().getQuickStreamConnectorList();
			}
			break;
			default: {
				throw new IllegalStateException();
			}
		}

		return listForState;
	}
}
