/*
 * Tests the library's device search over bonded Bluetooth devices and Robolectric input devices.
 * It also tests rebuilding a connector from a saved name and URI.
 */
package com.ixrilia.zc;

import static com.ixrilia.zc.BluetoothTestSupport.bond;
import static com.ixrilia.zc.BluetoothTestSupport.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device search and DeviceFactory's connectors. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
	/**
	 * The address 00:11:22:33:44:10 with its colons removed; both tests here bond that device.
	 */
	private static final String BTSPP_URI = "btspp://001122334410:1;authenticate=false;encrypt=false;master=false";

	@Test
	public void searchListsIxriliaDevicesGamepadsAndKeyboards() throws Exception {
		// The headset is bonded too but is left out of the list.
		bond(device("00:11:22:33:44:10", "Ixrilia JS1", false), device("00:11:22:33:44:11", "Headset", false));
		HidTestSupport.addDevice(7, "Pad", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		HidTestSupport.addDevice(8, "Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
		// Neither this gamepad named Ixrilia HID nor the non-alphabetic keyboard after it is
		// listed.
		HidTestSupport.addDevice(9, "Ixrilia HID", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		HidTestSupport.addDevice(10, "Buttons", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		search.findDevices(null);
		List<String> found = new ArrayList<String>();
		for (IStreamConnector c : search.getStreamConnectorList())
			found.add(c.getName() + " " + c.getUri());
		// Bluetooth connectors come first, then the gamepad, then the keyboard. The Bluetooth name
		// ends in the address's last three bytes.
		assertEquals("[Ixrilia JS1(334410) " + BTSPP_URI + ", Pad(7) hid://gamepad/7, Keys(8) hid://keyboard/8]",
				found.toString());
	}

	@Test
	public void streamConnectorIsRebuiltFromItsUri() throws Exception {
		bond(device("00:11:22:33:44:10", "Ixrilia JS1", false));
		HidTestSupport.addDevice(7, "Pad", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);

		// The URI picks the connector kind: btspp gives an AndroidStreamConnector, and hid gives
		// an AndroidHidEventAdapter.
		IStreamConnector bt = DeviceFactory.getStreamConnector("Ixrilia JS1(334410)", BTSPP_URI);
		assertTrue(bt instanceof AndroidStreamConnector);
		assertEquals(BTSPP_URI, bt.getUri());
		assertEquals("Ixrilia JS1(334410)", bt.getName());
		IStreamConnector hid = DeviceFactory.getStreamConnector("Pad(7)", "hid://gamepad/7");
		assertTrue(hid instanceof AndroidHidEventAdapter);
		assertEquals("hid://gamepad/7", hid.getUri());
		// A scheme the factory does not handle gives null.
		assertNull(DeviceFactory.getStreamConnector("x", "socket://host:1"));
	}
}
