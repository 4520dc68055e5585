package com.ixrilia.zc;

/**
 * The configuration of a connected controller: its buttons, joysticks, battery levels, versions and
 * model. It is filled by the connection (from the controller's configuration reports, or from known
 * tables) and handed to the {@link Controller} once the connection is valid.
 */
public final class Configuration {
	private int buttonCount;
	/**
	 * Empty until the counts are set, so a fresh configuration has no buttons or joysticks and
	 * isValid is false.
	 */
	private int[] buttonGameActions = new int[0];
	private String[] buttonLabels = new String[0];
	private int joystickCount;
	private int[] joystickBitsPerSample = new int[0];
	private int maximumBatteryLevel;
	private int warningBatteryLevel;
	private int minimumBatteryLevel;
	private int firmwareVersionMajor;
	private int firmwareVersionMinor;
	private int firmwareVersionRevision;
	private int protocolVersionMajor;
	private int protocolVersionMinor;
	private int protocolVersionRevision;
	private int platformId;
	private int modelId;
	private String modelName;

	/**
	 * Returns true when the configuration describes a usable controller: it has at least one button
	 * or joystick, and every joystick has a sample size of 1 to 32 bits.
	 */
	public boolean isValid() {
		// Checked before the counts, so a bad sample size makes the configuration invalid even
		// when it has buttons.
		for (int i = 0; i < joystickCount; i++) {
			if (joystickBitsPerSample[i] < 1 || joystickBitsPerSample[i] > 32) {
				return false;
			}
		}
		return buttonCount > 0 || joystickCount > 0;
	}

	public int getButtonCount() {
		return buttonCount;
	}

	/** Sets the number of buttons; their game actions and labels start cleared. */
	void setButtonCount(int count) {
		buttonCount = count;
		// Changing the count drops every earlier action and label. Set the count before any
		// setButtonGameAction or setButtonLabel.
		buttonGameActions = new int[count];
		buttonLabels = new String[count];
	}

	/**
	 * Returns the game action of a button, or 0 for an id outside the configured buttons (a
	 * controller may report more buttons than it configures).
	 */
	public int getButtonGameAction(int id) {
		return (id >= 0 && id < buttonCount) ? buttonGameActions[id] : 0;
	}

	void setButtonGameAction(int id, int gameAction) {
		// id must be below the count given to setButtonCount. Otherwise this throws
		// ArrayIndexOutOfBoundsException, unlike the getter.
		buttonGameActions[id] = gameAction;
	}

	/** Returns the label of a button, or null for an id outside the configured buttons. */
	public String getButtonLabel(int id) {
		return (id >= 0 && id < buttonCount) ? buttonLabels[id] : null;
	}

	void setButtonLabel(int id, String label) {
		buttonLabels[id] = label;
	}

	public int getJoystickCount() {
		return joystickCount;
	}

	void setJoystickCount(int count) {
		joystickCount = count;
		// Like setButtonCount, this drops every earlier sample size, which all start at 0 and so
		// are invalid until set.
		joystickBitsPerSample = new int[count];
	}

	void setJoystickBitsPerSample(int id, int bits) {
		joystickBitsPerSample[id] = bits;
	}

	/** The smallest signed value a joystick's samples can hold, e.g. -128 for 8 bits. */
	public int getMinJoystickValue(int id) {
		// Needs a sample size of 1 to 32 bits, as isValid checks. With 32 bits, 1 << 31 is
		// Integer.MIN_VALUE, and negating it leaves -2147483648.
		return -(1 << (joystickBitsPerSample[id] - 1));
	}

	/** The largest signed value a joystick's samples can hold, e.g. 127 for 8 bits. */
	public int getMaxJoystickValue(int id) {
		// With 32 bits, 1 << 31 is Integer.MIN_VALUE, and subtracting 1 wraps to 2147483647.
		return (1 << (joystickBitsPerSample[id] - 1)) - 1;
	}

	public int getMaximumBatteryLevel() {
		return maximumBatteryLevel;
	}

	void setMaximumBatteryLevel(int level) {
		maximumBatteryLevel = level;
	}

	public int getWarningBatteryLevel() {
		return warningBatteryLevel;
	}

	void setWarningBatteryLevel(int level) {
		warningBatteryLevel = level;
	}

	public int getMinimumBatteryLevel() {
		return minimumBatteryLevel;
	}

	void setMinimumBatteryLevel(int level) {
		minimumBatteryLevel = level;
	}

	public int getFirmwareVersionMajor() {
		return firmwareVersionMajor;
	}

	void setFirmwareVersionMajor(int v) {
		firmwareVersionMajor = v;
	}

	public int getFirmwareVersionMinor() {
		return firmwareVersionMinor;
	}

	void setFirmwareVersionMinor(int v) {
		firmwareVersionMinor = v;
	}

	void setFirmwareVersionRevision(int v) {
		firmwareVersionRevision = v;
	}

	public int getProtocolVersionMajor() {
		return protocolVersionMajor;
	}

	void setProtocolVersionMajor(int v) {
		protocolVersionMajor = v;
	}

	public int getProtocolVersionMinor() {
		return protocolVersionMinor;
	}

	void setProtocolVersionMinor(int v) {
		protocolVersionMinor = v;
	}

	public int getProtocolVersionRevision() {
		return protocolVersionRevision;
	}

	void setProtocolVersionRevision(int v) {
		protocolVersionRevision = v;
	}

	void setPlatformId(int id) {
		platformId = id;
	}

	public int getModelId() {
		return modelId;
	}

	void setModelId(int id) {
		modelId = id;
	}

	void setModelName(String name) {
		modelName = name;
	}
}
