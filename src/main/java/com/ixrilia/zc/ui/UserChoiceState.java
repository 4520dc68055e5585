package com.ixrilia.zc.ui;

/**
 * A state that lets the user pick one entry of a list, or go back.
 */
public abstract class UserChoiceState extends State {

	/**
	 * Indices given to select refer to this array; the Android dialog lists it in order.
	 */
	private String[] choiceList;

	/**
	 * The state that {@link #back()} goes to.
	 */
	private State backState;

	UserChoiceState(StateManager stateManager) {
		super(stateManager);
	}

	public String[] getChoiceList() {
		return this.choiceList;
	}

	protected void setChoiceList(String[] choiceList) {
		this.choiceList = choiceList;
	}

	protected void setBackState(State backState) {
		this.backState = backState;
	}

	/**
	 * Gets the label of the back command.
	 *
	 * @return the back command label
	 */
	public abstract String getBackCommandMessage();

	/**
	 * Selects an entry of the choice list and transitions to the state it leads to.
	 *
	 * @param index
	 *            the index of the choice in getChoiceList()
	 * @return the new current state
	 */
	public abstract State select(int index);

	/**
	 * Goes back to the back state.
	 */
	public void back() {
		// Goes through leave, so a back from a state the machine has already left does nothing.
		leave(this.backState);
	}
}
