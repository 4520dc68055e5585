package com.ixrilia.zc;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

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
		if (!uri.startsWith("btspp://")) {
			return null;
		}
		try {
			Class.forName("com.motorola.bluetoothle.BluetoothGatt");
		} catch (ClassNotFoundException e) {
			return null;
		}
		String mac = uri.substring(8, 20).toUpperCase();
		StringBuffer address = new StringBuffer();
		for (int i = 0; i < 12; i += 2) {
			address.append(i == 0 ? "" : ":").append(mac.substring(i, i + 2));
		}
		try {
			BluetoothDevice device = AndroidDeviceFactory.getBluetoothAdapter().getRemoteDevice(address.toString());
			return new MotorolaRazrGattConnector(device, uri, name);
		} catch (RuntimeException e) {
			// not an LE device, or not bonded
			Log.i(TAG, "no LE connector for " + name);
			return null;
		}
	}
}
