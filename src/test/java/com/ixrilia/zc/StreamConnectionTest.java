package com.ixrilia.zc;

import static com.ixrilia.zc.BluetoothTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.PowerManager;

import com.BelvoNix.BeyondYnth.BeyondYnth;
import com.BelvoNix.engine.NativeEngine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * A controller on a Bluetooth stream, connected to the game's controller (BYIxriliaSupport's, as
 * BeyondYnth builds it); the controller's reports are fed through Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamConnectionTest {
	private Controller controller;
	private OutputStream fromController;
	private DataInputStream toController;
	/**
	 * One thread for every output request; see digitalOutput.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	@Before
	public void startGame() {
		// Setup makes BeyondYnth build its support object, whose controller the tests drive; the
		// engine calls made at start are cleared.
		Robolectric.buildActivity(BeyondYnth.class).setup();
		controller = ReflectionHelpers.getField(
				ReflectionHelpers.getStaticField(BeyondYnth.class, "_ixriliaSupport"), "controller");
		NativeEngine.clear();
	}

	/** One report: its length, then header, report id and data, padded with zeros to size. */
	private static byte[] report(int size, int... bytes) {
		// size + 1 bytes: report(7, ...) is 8 bytes, the 7 and then seven more; bytes not given
		// stay 0.
		byte[] r = new byte[size + 1];
		r[0] = (byte) size;
		for (int i = 0; i < bytes.length; i++)
			r[i + 1] = (byte) bytes[i];
		return r;
	}

	private static byte[] config(int id, int value) {
		// The value goes in big-endian, and the byte cast in report keeps the low byte of each
		// shift. For example, 100 gives 0, 0, 0, 100 and 256 gives 0, 0, 1, 0.
		return report(7, 0xA1, 0x05, id, value >> 24, value >> 16, value >> 8, value);
	}

	/**
	 * Version (firmware 1.1, model 3), protocol 1.2.3, 2 buttons (0 = FIRE "A"), one 8-bit joystick,
	 * battery 0..100 warning 20.
	 */
	private static final byte[][] CONTROLLER_CONFIG = {
		report(45, 0xA1, 0x03, 0, 1, 0, 1, 0, 0, 0, 1, 0, 3, 3, 'J', 'S', '1'),
		report(8, 0xA1, 0x1B, 0, 1, 0, 2, 0, 3),
		config(1, 2),
		report(37, 0xA1, 0x04, 0, Controller.GAME_FIRE, 1, 'A'),
		config(2, 1),
		config(3, 8),
		config(14, 100),
		config(15, 0),
		config(16, 20),
	};

	/** Finds the bonded device through the library's search. */
	private static IStreamConnector bondedConnector(String address) throws IOException {
		BluetoothTestSupport.bond(BluetoothTestSupport.device(address, "Ixrilia JS1", false));
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		search.findDevices(null);
		// The bonded device is the only one found, so it is the first connector.
		IStreamConnector connector = search.getStreamConnectorList().get(0);
		assertTrue(connector instanceof AndroidStreamConnector);
		return connector;
	}

	private IStreamConnector connect(String address, byte[]... reports) throws Exception {
		IStreamConnector connector = bondedConnector(address);
		connect(connector, reports);
		return connector;
	}

	/**
	 * Connects the game's controller to the connector, feeding the reports and the configuration's
	 * complete marker.
	 */
	private void connect(final IStreamConnector connector, byte[]... reports) throws Exception {
		FutureTask<Void> connecting = BluetoothTestSupport.connectInBackground(controller, connector);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return connector.isConnected();
			}
		});
		// The socket only exists once connected, which is why the code waits for isConnected
		// first.
		BluetoothSocket socket = ReflectionHelpers.getField(connector, "socket");
		fromController = shadowOf(socket).getInputStreamFeeder();
		toController = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		for (byte[] r : reports)
			fromController.write(r);
		// connect returns only after this marker; without it, get times out after 5 s.
		fromController.write(config(0xFF, 0));
		// get rethrows a connect failure as an ExecutionException.
		connecting.get(5, TimeUnit.SECONDS);
	}

	private static void awaitEngine(final String call) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return NativeEngine.calls().contains(call);
			}
		});
	}

	private static void awaitWakeLockReleased() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowPowerManager.getLatestWakeLock().isHeld();
			}
		});
	}

	/** Sends a digital output request and answers it with the controller's handshake result. */
	private int digitalOutput(final boolean activate, byte[] expected, int answer) throws Exception {
		FutureTask<Integer> sending = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() throws Exception {
				return activate ? controller.digitalOutputActivate(Controller.GAME_A)
						: controller.digitalOutputInactivate(Controller.GAME_A);
			}
		});
		// one sending thread for all: a reader of Robolectric's pipe fails once its last writer ended
		sender.execute(sending);
		byte[] sent = new byte[expected.length];
		// readFully blocks until the whole request has been written, so the answer is only fed
		// after the request.
		toController.readFully(sent);
		assertArrayEquals(expected, sent);
		// The answer is a report of its own: length 1, then the result code.
		fromController.write(new byte[] {1, (byte) answer});
		return sending.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void controllerConnectsReportsEventsAndClosesUnexpectedly() throws Exception {
		connect("00:11:22:33:44:01", CONTROLLER_CONFIG);
		awaitEngine("nativeIxriliaDidConnect()");
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock is held while connected and released on either kind of disconnect.
		assertTrue(wakeLock.isHeld());
		assertEquals("Ixrilia JS1(334401)", controller.getDeviceName());
		assertEquals(2, controller.getConfiguration().getButtonCount());
		assertEquals("A", controller.getConfiguration().getButtonLabel(0));
		assertTrue(controller.supportsSetDeviceLocalNameRequest());	// model 3 can be renamed from firmware 1.1

		fromController.write(report(8, 0xA1, 0x07, 0, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE));
		awaitEngine("nativeButtonPressed(0, true)");
		// The same report with 0xFE in place of the 0 releases button 0.
		fromController.write(report(8, 0xA1, 0x07, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE));
		awaitEngine("nativeButtonPressed(0, false)");
		// x 64 of -128..127 is 51 of -100..100
		fromController.write(report(5, 0xA1, 0x08, 0, 64, -128));
		awaitEngine("nativeJoystickMoved(51, -100)");
		// The log shows the current level of 50 together with max 100, warning 20 and min 0 from
		// the configuration.
		fromController.write(report(4, 0xA1, 0x11, 0, 50));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowLog.getLogsForTag("BY Ixrilia support").toString()
						.contains("Battery Update: cur=50, max=100, warn=20, min=0");
			}
		});

		// output 1 (GAME_A) on, then off: the controller answers 0 (successful), then 3 (unsupported)
		assertEquals(0, digitalOutput(true, new byte[] {8, (byte) 0xA2, 0x1D, 1, -2, -2, -2, -2, -2}, 0));
		assertEquals(3, digitalOutput(false, new byte[] {8, (byte) 0xA2, 0x1D, -2, -2, -2, -2, -2, -2}, 3));

		// Ending the feed from the controller's side ends the read, which counts as an unexpected
		// disconnect.
		fromController.close();
		awaitWakeLockReleased();
		assertFalse(controller.isConnected());
		assertTrue(ShadowLog.getLogsForTag("BY Ixrilia support").toString()
				.contains("Disconnected from controller: unexpected"));
	}

	@Test
	public void disconnectIsExpectedAndReleasesTheWakeLock() throws Exception {
		final IStreamConnector connector = connect("00:11:22:33:44:02", CONTROLLER_CONFIG);
		awaitEngine("nativeIxriliaDidConnect()");
		// Robolectric's socket does not end a blocked read when closed, as a real one does: the
		// controller's side ends the stream once the connector has closed its socket.
		new Thread() {
			public void run() {
				try {
					await(new Callable<Boolean>() {
						public Boolean call() {
							return !connector.isConnected();
						}
					});
					fromController.close();
				} catch (Exception e) {
				}
			}
		}.start();
		controller.disconnect();
		awaitWakeLockReleased();
		assertTrue(ShadowLog.getLogsForTag("BY Ixrilia support").toString()
				.contains("Disconnected from controller: expected"));
	}

	@Test
	public void configurationWithoutButtonsOrJoysticksFailsConnectAndARetryConnects() throws Exception {
		IStreamConnector connector = bondedConnector("00:11:22:33:44:03");
		try {
			// Only the protocol report, with no buttons or joysticks: connect fails with an
			// IOException.
			connect(connector, report(8, 0xA1, 0x1B, 0, 1, 0, 2, 0, 3));
			fail();
		} catch (java.util.concurrent.ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		// The failure leaves both the controller and the connector closed, and the engine never
		// hears of a connect.
		assertFalse(controller.isConnected());
		assertFalse(connector.isConnected());
		assertFalse(NativeEngine.calls().contains("nativeIxriliaDidConnect()"));

		// the failed connect closed the connection, so a retry on the same connector connects once
		// the connector's 5 s settle time after a disconnect has passed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		connect(connector, CONTROLLER_CONFIG);
		awaitEngine("nativeIxriliaDidConnect()");
		fromController.close();
		awaitWakeLockReleased();
	}
}
