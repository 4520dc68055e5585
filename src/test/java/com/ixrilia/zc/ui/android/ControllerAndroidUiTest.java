/*
 * Drives the controller UI end to end from the game activity: each test bonds a simulated device,
 * clicks through the dialogs by their library string indices, feeds configuration and input
 * reports through the shadowed socket, and reads NativeEngine's log to see what reached the game.
 * Connection work runs on worker threads, so every wait goes through until, which pumps the main
 * looper between checks. The library's adapter, the socket queue and the engine log are static and
 * shared across tests, which is why startGame resets all three before each test.
 */
package com.ixrilia.zc.ui.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.PowerManager;

import com.BelvoNix.BeyondYnth.BeyondYnth;
import com.BelvoNix.engine.NativeEngine;
import com.ixrilia.util.Strings;
import com.ixrilia.zc.BluetoothTestSupport;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.ui.StateManager;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The controller UI as the game uses it: BeyondYnth's ixriliaSetup and ixriliaStartConnectionProcess
 * open ControllerUiActivity, whose dialogs the tests click through. The controller is a bonded
 * Bluetooth device whose reports are fed through Robolectric's socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControllerAndroidUiTest.ControllerSocket.class)
public class ControllerAndroidUiTest {

	/**
	 * Robolectric's socket, kept for the test once connected; closing it ends its input, as closing
	 * a device's socket ends a blocked read.
	 */
	@Implements(BluetoothSocket.class)
	public static class ControllerSocket extends ShadowBluetoothSocket {
		/**
		 * Sockets whose connect succeeded, oldest first, which answerConnect takes in that order;
		 * static because each socket has its own shadow instance.
		 */
		static final BlockingQueue<ControllerSocket> connected = new LinkedBlockingQueue<ControllerSocket>();

		@Implementation
		protected void connect() throws IOException {
			// Added only after the real connect returns, so a connect that throws never reaches
			// the queue.
			super.connect();
			connected.add(this);
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			getInputStreamFeeder().close();
		}
	}

	/** Configuration reports (length, header, report id, variable, value): 10 buttons, one 8-bit joystick, complete. */
	private static final byte[] CONFIGURATION = bytes(
			7, 0xA1, 0x05, 0x01, 0, 0, 0, 10,
			7, 0xA1, 0x05, 0x02, 0, 0, 0, 1,
			7, 0xA1, 0x05, 0x03, 0, 0, 0, 8,
			7, 0xA1, 0x05, 0xFF, 0, 0, 0, 0);

	private BluetoothAdapter adapter;

	@Before
	public void startGame() throws Exception {
		Robolectric.buildActivity(BeyondYnth.class).setup();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// the adapter the library keeps, which may be an earlier test's
		adapter = ReflectionHelpers.callStaticMethod(Class.forName("com.ixrilia.zc.AndroidDeviceFactory"),
				"getBluetoothAdapter");
		// Both the library's adapter and the default adapter are enabled, since after an earlier
		// test they may be different objects.
		shadowOf(adapter).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Starts with no bonded devices so that one bonded by an earlier test is not listed.
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		ControllerSocket.connected.clear();
		NativeEngine.clear();
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static String string(int index, String... variables) {
		// Looks up the library's UI text by index with its variables filled in, so assertions
		// follow the string table rather than fixed wording.
		return Strings.getStrings().get(index, variables);
	}

	/** Bonds a classic "Ixrilia JS1" device and returns the name the library lists it under. */
	private String bond(String address) {
		BluetoothTestSupport.bond(BluetoothTestSupport.device(address, "Ixrilia JS1", false));
		// The name ends with the address's last six hex digits: "00:11:22:33:44:55" loses its
		// colons to "001122334455", and substring(6) gives "Ixrilia JS1(334455)".
		return "Ixrilia JS1(" + address.replace(":", "").substring(6) + ")";
	}

	/** Runs the main looper until the condition holds, which worker threads bring about; gives up after 10 s. */
	private static boolean until(Callable<Boolean> condition) throws Exception {
		// At most 1000 rounds of idling the main looper and sleeping 10 ms; the result is
		// returned, not asserted, so each caller decides how to fail.
		for (int i = 0; i < 1000; i++) {
			if (condition.call())
				return true;
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return false;
	}

	/** Waits for the UI to start its activity, then creates that activity. */
	private static ControllerUiActivity openUi() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		assertTrue("the controller UI did not start", until(() -> {
			// Each getNextStartedActivity call takes one intent off the queue, so intents for
			// other activities are consumed until the controller UI's appears.
			started[0] = shadowOf(app).getNextStartedActivity();
			return started[0] != null && started[0].getComponent().getClassName().equals(ControllerUiActivity.class.getName());
		}));
		return Robolectric.buildActivity(ControllerUiActivity.class, started[0]).setup().get();
	}

	/** Waits for a dialog showing the text. */
	private static AlertDialog waitFor(String text) throws Exception {
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& textOf(ShadowDialog.getLatestDialog()).contains(text));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// until's result is ignored above; this assertion fails instead, naming the awaited text
		// and the latest dialog's.
		assertTrue("no dialog with \"" + text + "\", latest: " + textOf(dialog), textOf(dialog).contains(text));
		return (AlertDialog) dialog;
	}

	private static String textOf(Dialog dialog) {
		ShadowAlertDialog shadow = Shadow.extract(dialog);
		// Title, message and, for list dialogs, the items are joined with "|", so contains matches
		// text in any of them.
		return shadow.getTitle() + "|" + shadow.getMessage() + "|"
				+ (((AlertDialog) dialog).getListView() != null ? Arrays.toString(shadow.getItems()) : "");
	}

	private static void choose(AlertDialog dialog, String item) {
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Answers the connect the UI started: takes its socket and sends the controller's configuration. */
	private static OutputStream answerConnect() throws Exception {
		// If no connect happened within the wait, remove throws NoSuchElementException.
		until(() -> !ControllerSocket.connected.isEmpty());
		OutputStream fromController = ControllerSocket.connected.remove().getInputStreamFeeder();
		// Each report starts with a length byte counting the bytes after it, 7 for each of the
		// four configuration reports.
		fromController.write(CONFIGURATION);
		return fromController;
	}

	private static void awaitEngine(String call) throws Exception {
		assertTrue(call + " in " + NativeEngine.calls(), until(() -> NativeEngine.calls().contains(call)));
	}

	@Test
	public void menuSearchesConnectsForwardsInputAndDisconnects() throws Exception {
		String name = bond("00:11:22:33:44:55");
		BeyondYnth.ixriliaSetup();
		ControllerUiActivity ui = openUi();
		AlertDialog menu = waitFor(string(3));
		assertEquals(Arrays.asList(string(3), string(20)), Arrays.asList(shadowOf(menu).getItems()));
		choose(menu, string(3));
		choose(waitFor(name), name);
		OutputStream fromController = answerConnect();
		AlertDialog connected = waitFor(string(11, name));
		awaitEngine("nativeIxriliaDidConnect()");
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		// Button and joystick reports in the same length-first format; the joystick's x 127 and y
		// -128 reach the game as 100 and -100.
		fromController.write(bytes(8, 0xA1, 0x07, 3, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE));
		fromController.write(bytes(5, 0xA1, 0x08, 0, 127, -128));
		awaitEngine("nativeButtonPressed(3, true)");
		awaitEngine("nativeJoystickMoved(100, -100)");

		// Closes the UI while the connection stays up, which is why the reopened menu offers
		// string(4).
		press(connected, AlertDialog.BUTTON_POSITIVE);
		assertTrue(ui.isFinishing());
		BeyondYnth.ixriliaSetup();
		openUi();
		menu = waitFor(string(4));
		assertEquals(Arrays.asList(string(4), string(20)), Arrays.asList(shadowOf(menu).getItems()));
		choose(menu, string(4));
		press(waitFor(string(14, name)), AlertDialog.BUTTON_POSITIVE);
		// Confirming the string(14) dialog disconnects, which releases the wake lock taken on
		// connect.
		assertFalse(wakeLock.isHeld());

		// the menu offers the saved controller; once the saved ones are gone, it no longer does
		menu = waitFor(string(1));
		assertEquals(Arrays.asList(string(1), string(2), string(3), string(20)), Arrays.asList(shadowOf(menu).getItems()));
		press(menu, AlertDialog.BUTTON_NEGATIVE);
		// Clears the preferences file that holds the saved controllers, so the menu falls back to
		// the two items of a first start.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ixrilia.zc.ui", 0).edit().clear().commit();
		BeyondYnth.ixriliaSetup();
		openUi();
		assertEquals(Arrays.asList(string(3), string(20)), Arrays.asList(shadowOf(waitFor(string(3))).getItems()));
	}

	@Test
	public void emptySearchAndFailedConnectSaySo() throws Exception {
		BeyondYnth.ixriliaSetup();
		openUi();
		choose(waitFor(string(3)), string(3));
		// Searching with no bonded device ends in the string(9) dialog, then returns to the menu.
		press(waitFor(string(9)), AlertDialog.BUTTON_POSITIVE);

		// Bonded after the empty search, so the next search lists it.
		String name = bond("00:11:22:33:44:66");
		choose(waitFor(string(3)), string(3));
		AlertDialog list = waitFor(name);
		// Bluetooth turned off before the connect
		shadowOf(adapter).setEnabled(false);
		choose(list, name);
		// The failed connect shows string(12), then the device list again, and the game never
		// hears of a connection.
		press(waitFor(string(12)), AlertDialog.BUTTON_POSITIVE);
		waitFor(name);
		assertFalse(NativeEngine.calls().contains("nativeIxriliaDidConnect()"));
	}

	@Test
	public void autoConnectIsKeptConnectsAtStartAndDroppedConnectionSaysSo() throws Exception {
		String name = bond("00:11:22:33:44:77");
		BeyondYnth.ixriliaSetup();
		openUi();
		choose(waitFor(string(20)), string(20));
		// Confirming string(22) turns auto-connect off, and the state of a second controller with
		// its own UI reports it off as well.
		press(waitFor(string(22)), AlertDialog.BUTTON_POSITIVE);
		Controller other = new Controller(2);
		new ControllerAndroidUi(RuntimeEnvironment.getApplication(), other);
		assertFalse(StateManager.getStateManager(other).isAutoConnectEnabled());

		// connecting a new controller turns auto-connect back on, and says so
		choose(waitFor(string(19)), string(3));
		choose(waitFor(name), name);
		OutputStream fromController = answerConnect();
		press(waitFor(string(11, name)), AlertDialog.BUTTON_POSITIVE);
		press(waitFor(string(21)), AlertDialog.BUTTON_POSITIVE);

		// Closing the controller's side ends the socket's input, and the reopened UI reports the
		// dropped connection with string(30).
		fromController.close();
		openUi();
		press(waitFor(string(30)), AlertDialog.BUTTON_POSITIVE);
		choose(waitFor(string(2)), string(2));
		AlertDialog quickConnect = waitFor(name);
		assertEquals(Collections.singletonList(name), Arrays.asList(shadowOf(quickConnect).getItems()));
		press(quickConnect, AlertDialog.BUTTON_NEGATIVE);
		press(waitFor(string(2)), AlertDialog.BUTTON_NEGATIVE);

		// past the library's settle time after a disconnect
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// Clears the log so the final awaitEngine can only match the automatic connect.
		NativeEngine.clear();
		BeyondYnth.ixriliaStartConnectionProcess();
		openUi();
		// Auto-connect starts at once behind a progress dialog and connects to the saved
		// controller without any choice.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(string(10, name));
		answerConnect();
		waitFor(string(11, name));
		awaitEngine("nativeIxriliaDidConnect()");
	}
}
