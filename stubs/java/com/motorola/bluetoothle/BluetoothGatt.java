/*
 * Stand-in for com.motorola.bluetoothle.BluetoothGatt, the Motorola Bluetooth LE stack, which only
 * Motorola devices carry. Written from how this project calls it; not the vendor's code.
 * There is no radio: it answers from a table of peripherals that the caller fills (address, primary
 * service, characteristics and their handles). Connect, disconnect, the characteristic list and
 * writes answer through the stack's broadcasts; notifyCharacteristic() delivers a peripheral's
 * notification to the connected callback once notifications are enabled for that handle.
 */
package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BluetoothGatt {
	private static final String ACTION = "com.motorola.bluetoothle.bluetoothgatt.action.";
	private static final String EXTRA = "com.motorola.bluetoothle.bluetoothgatt.extra.";

	private static final class Peripheral {
		String service;
		String[] uuids;
		String[] handles;
		final Map<String, byte[]> values = new HashMap<String, byte[]>();
		final Set<String> notifying = new HashSet<String>();
		BluetoothDevice device;
		IBluetoothGattCallback callback;
	}

	private static final Map<String, Peripheral> peripherals = new HashMap<String, Peripheral>();

	/** Adds a peripheral with one primary service and its characteristics (uuid and handle each). */
	public static synchronized void addPeripheral(String address, String service,
			String[] characteristicUuids, String[] handles) {
		Peripheral p = new Peripheral();
		p.service = service;
		p.uuids = characteristicUuids;
		p.handles = handles;
		peripherals.put(address, p);
	}

	/** Returns the last value written to the characteristic at the handle, or null. */
	public static synchronized byte[] getCharacteristicValue(String address, String handle) {
		return peripherals.get(address).values.get(handle);
	}

	/**
	 * The peripheral notifies a value of the characteristic at the handle. Returns false, delivering
	 * nothing, when it is not connected or notifications of that handle are not enabled.
	 */
	public static boolean notifyCharacteristic(String address, String handle, byte[] value)
			throws RemoteException {
		Peripheral p;
		synchronized (BluetoothGatt.class) {
			p = peripherals.get(address);
			if (p == null || p.callback == null || !p.notifying.contains(handle)) {
				return false;
			}
		}
		p.callback.notificationGattCb(p.device, p.service, handle, value);
		return true;
	}

	private final Context context;

	public BluetoothGatt(Context context) {
		this.context = context;
	}

	private static synchronized Peripheral find(BluetoothDevice device, String service) {
		Peripheral p = peripherals.get(device.getAddress());
		return (p != null && (service == null || p.service.equalsIgnoreCase(service))) ? p : null;
	}

	private void broadcast(String action, BluetoothDevice device, Intent intent) {
		intent.setAction(action);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		context.sendBroadcast(intent);
	}

	/** Returns the primary services of the device, or null if the device is unknown. */
	public String[] getGattPrimaryServices(BluetoothDevice device) {
		Peripheral p = find(device, null);
		return p == null ? null : new String[] { p.service };
	}

	/** Starts connecting; GATT_CONNECTED follows. Returns false for an unknown device or service. */
	public boolean connectGatt(BluetoothDevice device, String service, IBluetoothGattCallback callback) {
		Peripheral p = find(device, service);
		if (p == null) {
			return false;
		}
		synchronized (BluetoothGatt.class) {
			p.device = device;
			p.callback = callback;
		}
		broadcast(ACTION + "GATT_CONNECTED", device, new Intent().putExtra(EXTRA + "CONNECT_RESULT", true));
		return true;
	}

	/** Disconnects; notifications stop and GATT_DISCONNECTED follows. */
	public boolean disconnectGatt(BluetoothDevice device, String service) {
		Peripheral p = find(device, service);
		if (p == null) {
			return false;
		}
		synchronized (BluetoothGatt.class) {
			p.callback = null;
			p.notifying.clear();
		}
		broadcast(ACTION + "GATT_DISCONNECTED", device, new Intent());
		return true;
	}

	/** Lists the service's characteristics through GATT_CHARACTERISTICS_GET. */
	public boolean readGattCharacteristics(BluetoothDevice device, String service) {
		Peripheral p = find(device, service);
		if (p == null) {
			return false;
		}
		broadcast(ACTION + "GATT_CHARACTERISTICS_GET", device, new Intent()
				.putExtra(EXTRA + "CHARCATERISTICS_UUIDS", p.uuids)
				.putExtra(EXTRA + "CHARCATERISTICS_HANDLE", p.handles));
		return true;
	}

	/** Writes a client configuration descriptor: {1, 0} enables notifications, {0, 0} stops them. */
	public boolean writeGattConfigurationDesc(BluetoothDevice device, String service, String handle,
			byte[] value, int length) {
		Peripheral p = find(device, service);
		if (p == null) {
			return false;
		}
		synchronized (BluetoothGatt.class) {
			if ((value[0] & 1) != 0) {
				p.notifying.add(handle);
			} else {
				p.notifying.remove(handle);
			}
		}
		broadcast("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE", device, new Intent());
		return true;
	}

	/** Writes the first length bytes of value to the characteristic at the handle. */
	public boolean writeGattCharacteristicValue(BluetoothDevice device, String service, String handle,
			byte[] value, int length) {
		Peripheral p = find(device, service);
		if (p == null) {
			return false;
		}
		synchronized (BluetoothGatt.class) {
			byte[] v = new byte[length];
			System.arraycopy(value, 0, v, 0, length);
			p.values.put(handle, v);
		}
		broadcast(ACTION + "GATT_CHARACTERISTICS_WRITE", device, new Intent());
		return true;
	}
}
