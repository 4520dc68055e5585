package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;

/**
 * A state that shows a message while work runs in the background. When the work is done the state
 * moves on to its next state; if the user cancels it, to its cancel state.
 */
public abstract class ProcessingDialogState extends State {

	private String message;

	private State nextState;

	/**
	 * The state that {@link #cancel()} goes to, or null if the work cannot be cancelled.
	 */
	private State cancelState;

	ProcessingDialogState(StateManager stateManager) {
		super(stateManager);
	}

	public String getMessage() {
		return this.message;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	protected void setNextState(State nextState) {
		this.nextState = nextState;
	}

	protected void setCancelState(State cancelState) {
		this.cancelState = cancelState;
	}

	/**
	 * Marks the work done or not done; once done the state moves on to its next state.
	 *
	 * @param done
	 *            true when the work has finished
	 */
	protected void setDone(boolean done) {
		// Passing false does nothing. The state stays up until it is done or cancelled.
		if (done) {
			leave(this.nextState);
		}
	}

	/**
	 * Gets the label of the cancel command.
	 *
	 * @return the cancel command label, or null if this state cannot be cancelled
	 */
	public String getCancelCommandMessage() {
		// A null label means there is no cancel command, which matches cancel() doing nothing.
		return (this.cancelState != null) ? Strings.getStrings().get(6) : null;
	}

	/**
	 * Cancels the work and goes to the cancel state.
	 */
	public void cancel() {
		// Without a cancel state the call is ignored and the work goes on.
		if (this.cancelState != null) {
			leave(this.cancelState);
		}
	}
}
