package com.ixrilia.zc.hid.android;

/**
 * A button of an arcade device, pressed by an arcade key instead of an Android key code. The arcade
 * keys are the slots 1 to 12 that a pair of letter keys of the arcade encoder sends; the XML
 * configuration names them by these constants.
 */
public class ArcadeButton extends HidButton {
	/**
	 * Values run from 1 to 12. The numbered keys give ARCADE_KEY_n = n + 4, e.g. ARCADE_KEY_8 is
	 * 12.
	 */
	public static final int
		ARCADE_KEY_UP = 1,
		ARCADE_KEY_DOWN = 2,
		ARCADE_KEY_LEFT = 3,
		ARCADE_KEY_RIGHT = 4,
		ARCADE_KEY_1 = 5,
		ARCADE_KEY_2 = 6,
		ARCADE_KEY_3 = 7,
		ARCADE_KEY_4 = 8,
		ARCADE_KEY_5 = 9,
		ARCADE_KEY_6 = 10,
		ARCADE_KEY_7 = 11,
		ARCADE_KEY_8 = 12;

	private final int arcadeKey_;

	public ArcadeButton(int buttonCode, String label, int arcadeKey) {
		// Android key code 0, since this button is pressed by its arcade key instead.
		super(buttonCode, label, 0);
		arcadeKey_ = arcadeKey;
	}
	public int getArcadeKey() {
		return arcadeKey_;
	}
}
