package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Bonded Bluetooth devices on Robolectric's adapter, and waiting for other threads. */
public final class BluetoothTestSupport {
	private BluetoothTestSupport() {
	}

	/**
	 * A device of Robolectric's adapter, the one the library uses. A classic device has a Bluetooth
	 * class, an LE device has none.
	 */
	public static BluetoothDevice device(String address, String name, boolean le) {
		// BLUETOOTH_CONNECT is granted so the platform's Bluetooth calls on the device are
		// permitted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The library keeps the adapter of the first test; the platform asks this test's adapter.
		BluetoothAdapter adapter = AndroidDeviceFactory.getBluetoothAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The device comes from the library's adapter, so it is the same device the search will
		// find bonded there.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		if (!le) {
			// BluetoothClass has no public constructor, hence the reflection; every classic device
			// made here is given TOY_CONTROLLER.
			shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
					ClassParameter.from(int.class, BluetoothClass.Device.TOY_CONTROLLER)));
		}
		return device;
	}

	/** Makes these devices the adapter's bonded devices. */
	public static void bond(BluetoothDevice... devices) {
		// This replaces the whole bonded set, so devices from an earlier bond call are dropped.
		shadowOf(AndroidDeviceFactory.getBluetoothAdapter()).setBondedDevices(
				new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	/** Connects the controller on another thread, as the connect waits for the controller's reports. */
	static FutureTask<Void> connectInBackground(final Controller controller, final IStreamConnector connector) {
		// An exception from connect stays in the task and comes out of get() as an
		// ExecutionException.
		FutureTask<Void> connecting = new FutureTask<Void>(new Callable<Void>() {
			public Void call() throws Exception {
				controller.connect(connector);
				return null;
			}
		});
		new Thread(connecting).start();
		return connecting;
	}

	/**
	 * Waits up to 5 s for the condition, which other threads make true. On the main thread it runs
	 * what they post to the main looper meanwhile.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// 500 tries of at least 10 ms each give the 5 s limit.
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return;
			}
			// Only the main thread idles the main looper; other threads just sleep between checks.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
