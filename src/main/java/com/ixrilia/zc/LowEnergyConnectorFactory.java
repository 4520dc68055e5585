package com.ixrilia.zc;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;

/**
 * Makes the connector for a Bluetooth LE controller, when the device's LE stack is supported.
 */
final class LowEnergyConnectorFactory {
	private static final String TAG = LowEnergyConnectorFactory.class.getSimpleName();

	private LowEnergyConnectorFactory() {
	}

	/**
	 * Returns a MotorolaRazrGattConnector for the bonded LE device at the address of a btspp URI,
	 * e.g. btspp://123456abcdef:1;..., if the Motorola LE stack is present. Otherwise returns null,
	 * so the caller falls back to a stream connector.
	 */
	static IStreamConnector createInstance(String uri, String name) {
		// Only a btspp URI carries a Bluetooth address, so every other URI gets no LE connector.
		if (!uri.startsWith("btspp://")) {
			return null;
		}
		try {
			// Looked up by name, so the check does not fail to load where the Motorola stack is
			// absent.
			Class.forName("com.motorola.bluetoothle.BluetoothGatt");
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			// Reuses the stream connector's parsing of the URI into a BluetoothDevice.
			BluetoothDevice device = new AndroidStreamConnector(name, uri).initBluetoothDevice();
			return new MotorolaRazrGattConnector(device, uri, name);
		} catch (IOException | RuntimeException e) {
			// Bluetooth off, not an LE device, or not bonded
			Log.i(TAG, "no LE connector for " + name);
			return null;
		}
	}
}
