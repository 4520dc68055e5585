package com.ixrilia.zc.ui;

/**
 * A state of the controller UI. The StateManager runs {@link #start()} when it enters the state.
 */
public abstract class State {

	private final StateManager stateManager;

	/**
	 * The title the UI shows for this state.
	 */
	private String title;

	State(StateManager stateManager) {
		this.stateManager = stateManager;
	}

	/**
	 * Gets the manager this state belongs to.
	 *
	 * @return the state manager
	 */
	StateManager getStateManager() {
		return this.stateManager;
	}

	/**
	 * Called by the StateManager when this state becomes the current state.
	 */
	protected abstract void start();

	public String getTitle() {
		return this.title;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Moves on to {@code nextState}, but only while this state is still the current one, so a
	 * worker or timer that finishes after the user has left this state changes nothing.
	 *
	 * @param nextState
	 *            the state to transition to
	 */
	void leave(State nextState) {
		// Locking the manager makes the check and the transition one step, so another thread
		// leaving under the same lock cannot move the machine on between them.
		synchronized (this.stateManager) {
			if (this.stateManager.getCurrentState() == this) {
				this.stateManager.transition(this, nextState);
			}
		}
	}
}
