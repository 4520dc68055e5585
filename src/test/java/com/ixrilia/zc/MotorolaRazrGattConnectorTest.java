/*
 * Tests a Bluetooth LE controller connected through MotorolaRazrGattConnector against the
 * peripheral table of the BluetoothGatt class. A bonded LE device is found by the search and
 * connected on a background thread. Notifications on "0010" then turn into button events, and
 * outputs are written to "0012". The last two parts check that a disconnect right after
 * connecting, or during connecting, drops work still due 250 ms later.
 */
package com.ixrilia.zc;

import static com.ixrilia.zc.BluetoothTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.bluetoothle.BluetoothGatt;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IStatusListener;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Bluetooth LE controller on the Motorola LE stack (its stand-in's peripheral table). */
@RunWith(RobolectricTestRunner.class)
public class MotorolaRazrGattConnectorTest {
	/**
	 * The single bonded LE device; every BluetoothGatt call here uses it as the peripheral's key.
	 */
	private static final String ADDRESS = "00:11:22:33:44:20";

	@Test
	public void connectsSetsTheModelAndTurnsNotificationsIntoButtons() throws Exception {
		// An LE device, so it gets no Bluetooth class.
		BluetoothTestSupport.bond(BluetoothTestSupport.device(ADDRESS, "Ixrilia LE", true));
		// the ZCP service with its input (de01) and output (de02) characteristics
		BluetoothGatt.addPeripheral(ADDRESS, "5f860120-3f99-11e2-9eac-0002a5d5c51b",
				new String[] {"00002a00-0000-1000-8000-00805f9b34fb", "0000de01-0000-1000-8000-00805f9b34fb",
						"0000de02-0000-1000-8000-00805f9b34fb"},
				new String[] {"0003", "0010", "0012"});
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		search.findDevices(null);
		// The only bonded device, so it gives the first connector.
		final IStreamConnector connector = search.getStreamConnectorList().get(0);
		assertTrue(connector instanceof MotorolaRazrGattConnector);

		final Controller controller = new Controller(1);
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		controller.addButtonListener(new IButtonListener() {
			public void buttonPressed(ButtonEvent e) {
				events.add("pressed " + e.getButtonID() + "/" + e.getButtonGameAction());
			}
			public void buttonReleased(ButtonEvent e) {
				events.add("released " + e.getButtonID() + "/" + e.getButtonGameAction());
			}
		});
		controller.addStatusListener(new IStatusListener() {
			public void connected(ControllerEvent e) {
				events.add("connected");
			}
			public void disconnected(DisconnectEvent e) {
				events.add(e.isUnexpected() ? "disconnected unexpected" : "disconnected expected");
			}
			public void batteryUpdate(BatteryEvent e) {
			}
		});
		final FutureTask<Void> connecting = BluetoothTestSupport.connectInBackground(controller, connector);
		// notifyCharacteristic is retried until it returns true, that is, until notifications are
		// on. The first 0x05 that gets through is also the first report.
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// connected, and notifications enabled 250 ms later
				return connecting.isDone()
						&& BluetoothGatt.notifyCharacteristic(ADDRESS, "0010", new byte[] {0x05});
			}
		});
		// The task is already done, so this only rethrows a connect failure.
		connecting.get(0, TimeUnit.SECONDS);
		// Once connected, the configuration has 6 buttons, with button 1 labelled "2".
		assertEquals(6, controller.getConfiguration().getButtonCount());
		assertEquals("2", controller.getConfiguration().getButtonLabel(1));

		// 0x04 clears bit 0 of the earlier 0x05, which releases button 0 while button 2 stays
		// pressed.
		BluetoothGatt.notifyCharacteristic(ADDRESS, "0010", new byte[] {0x04});
		assertEquals(0, controller.digitalOutputActivate(Controller.GAME_B));
		// Activating GAME_B returns 0 and leaves 0x04 in the output characteristic.
		assertArrayEquals(new byte[] {0x04}, BluetoothGatt.getCharacteristicValue(ADDRESS, "0012"));

		controller.disconnect();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !controller.isConnected() && events.contains("disconnected expected");
			}
		});
		// 0x05 sets bits 0 and 2, so buttons 0 and 2 are pressed with game actions 188 and 190. A
		// disconnect that the caller asked for is reported as expected.
		assertEquals(Arrays.asList("connected", "pressed 0/188", "pressed 2/190", "released 0/188",
				"disconnected expected"), events);

		// a disconnect right after connecting drops the notification write still due 250 ms later
		final FutureTask<Void> reconnecting = BluetoothTestSupport.connectInBackground(controller, connector);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return reconnecting.isDone();
			}
		});
		reconnecting.get(0, TimeUnit.SECONDS);
		// Disconnects before the 250 ms delay has passed.
		controller.disconnect();
		// Moves the main-looper clock past 250 ms, so any leftover work would run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// false shows that notifications were never turned on.
		assertFalse(BluetoothGatt.notifyCharacteristic(ADDRESS, "0010", new byte[] {0x01}));

		// a disconnect while connecting drops the characteristics read due 250 ms later
		final Thread connecting2 = new Thread() {
			public void run() {
				try {
					connector.connect();
				} catch (IOException e) {
				}
			}
		};
		connecting2.start();
		// TIMED_WAITING means connect is blocked in a timed wait.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return connecting2.getState() == Thread.State.TIMED_WAITING;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();	// the connected broadcast
		connector.disconnect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The dropped read leaves connect waiting, so the interrupt ends it; the thread ignores
		// any IOException from connect.
		connecting2.interrupt();
		// A bounded join keeps a stuck thread from hanging the test.
		connecting2.join(5000);
		assertFalse(connector.isConnected());
	}
}
