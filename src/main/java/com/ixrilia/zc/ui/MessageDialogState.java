package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;

/**
 * A state that shows a message until the user dismisses it or its timeout passes, then moves on to
 * its next state.
 */
public class MessageDialogState extends State {

	private String message;

	/**
	 * Milliseconds before the message goes away on its own, or -1 to wait for the user.
	 */
	private long timeoutMS = -1L;

	/**
	 * 0 for a notice, 1 for an error.
	 */
	private int dialogType;

	private State nextState;

	MessageDialogState(StateManager stateManager) {
		super(stateManager);
	}

	protected void start() {
		// nothing to do: the UI shows the message
	}

	public String getMessage() {
		return this.message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	public long getTimeoutMS() {
		return this.timeoutMS;
	}

	/**
	 * The default, -1, waits for the user. This class does not time out itself; getTimeoutMS
	 * exposes the value.
	 */
	void setTimeoutMS(long timeoutMS) {
		this.timeoutMS = timeoutMS;
	}

	void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	/**
	 * dismiss leaves to this state, so set it before the dialog is shown.
	 */
	void setNextState(State nextState) {
		this.nextState = nextState;
	}

	/**
	 * Gets the label of the command that dismisses the message.
	 *
	 * @return the dismiss command label
	 */
	public String getDismissCommandMessage() {
		return Strings.getStrings().get(7);
	}

	/**
	 * Dismisses the message and goes to the next state.
	 */
	public void dismiss() {
		leave(this.nextState);
	}
}
