/*
 * Stand-in for com.motorola.bluetoothle.IBluetoothGattCallback, the callback of the Motorola
 * Bluetooth LE stack, which only Motorola devices carry. Written from how this project calls it;
 * not the vendor's code.
 */
package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

public interface IBluetoothGattCallback {
	/** A peripheral indicated new values (hex strings) of the characteristic at the handle. */
	void indicationGattCb(BluetoothDevice device, String service, String handle, String[] values)
			throws RemoteException;

	/** A peripheral notified a new value of the characteristic at the handle. */
	void notificationGattCb(BluetoothDevice device, String service, String handle, byte[] value)
			throws RemoteException;

	abstract class Stub implements IBluetoothGattCallback {
	}
}
