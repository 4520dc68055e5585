/*
 * Carries a button id and its game action. The action is either passed in directly or looked up in
 * the controller's configuration when the event is built. The constants are game action codes in
 * separate ranges: directions 1 to 4, letters 5 to 12, center 31, shoulder and system buttons 102
 * to 111, and numbered buttons 188 to 203.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A ButtonEvent reports that a button of the controller was pressed or released.
 */
public class ButtonEvent extends ControllerEvent {
	// Button codes (game actions) of the built-in HID tables; an XML buttonCode names one of these.
	public static final int BUTTON_UP = 1;
	public static final int BUTTON_DOWN = 2;
	public static final int BUTTON_LEFT = 3;
	public static final int BUTTON_RIGHT = 4;
	public static final int BUTTON_A = 5;
	public static final int BUTTON_B = 6;
	public static final int BUTTON_C = 7;
	public static final int BUTTON_D = 8;
	public static final int BUTTON_E = 9;
	public static final int BUTTON_F = 10;
	public static final int BUTTON_G = 11;
	public static final int BUTTON_H = 12;
	public static final int BUTTON_CENTER = 31;
	public static final int BUTTON_L1 = 102;
	public static final int BUTTON_R1 = 103;
	public static final int BUTTON_L2 = 104;
	public static final int BUTTON_R2 = 105;
	public static final int BUTTON_THUMBL = 106;
	public static final int BUTTON_THUMBR = 107;
	public static final int BUTTON_START = 108;
	public static final int BUTTON_SELECT = 109;
	public static final int BUTTON_MODE = 110;
	public static final int BUTTON_POWER = 111;
	public static final int BUTTON_1 = 188;
	public static final int BUTTON_2 = 189;
	public static final int BUTTON_3 = 190;
	public static final int BUTTON_4 = 191;
	public static final int BUTTON_5 = 192;
	public static final int BUTTON_6 = 193;
	public static final int BUTTON_7 = 194;
	public static final int BUTTON_8 = 195;
	public static final int BUTTON_9 = 196;
	public static final int BUTTON_10 = 197;
	public static final int BUTTON_11 = 198;
	public static final int BUTTON_12 = 199;
	public static final int BUTTON_13 = 200;
	public static final int BUTTON_14 = 201;
	public static final int BUTTON_15 = 202;
	public static final int BUTTON_16 = 203;

	private final int buttonId;
	private final int gameAction;

	/**
	 * Creates an event for a button whose game action is taken from the controller's configuration.
	 */
	public ButtonEvent(Controller source, int buttonId) {
		// The lookup happens here, so the configuration in effect at this moment decides the
		// action, and source must not be null. An id outside the configured buttons gives action
		// 0, which matches none of the constants.
		this(source, buttonId, source.getConfiguration().getButtonGameAction(buttonId));
	}

	/**
	 * Used when the action is already known; nothing checks that it is one of the constants.
	 */
	public ButtonEvent(Controller source, int buttonId, int gameAction) {
		super(source);
		this.buttonId = buttonId;
		this.gameAction = gameAction;
	}

	/**
	 * The controller's own button index, which is separate from the game action.
	 */
	public int getButtonID() {
		return buttonId;
	}

	public int getButtonGameAction() {
		return gameAction;
	}
}
