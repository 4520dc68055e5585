/*
 * Exercises HidEventConfigureManager's static registry of HID device configurations: parsing XML
 * from a stream, lookup by device name with or without a device type, the rules addConfigure
 * enforces, and loadDefaultConfiguration reading a packaged asset and then a file in the shared
 * app's storage. The first test also follows a loaded configuration into a Controller and feeds it
 * key and motion events through an activity. The registry is static and outlives each test in the
 * JVM, so each test removes what it adds in a finally block or nulls the loaded sets by
 * reflection.
 */
package com.ixrilia.zc.hid.android;

import static com.ixrilia.zc.HidTestSupport.addDevice;
import static com.ixrilia.zc.HidTestSupport.key;
import static com.ixrilia.zc.HidTestSupport.motion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.internal.AndroidLibUtil;
import com.ixrilia.zc.Configuration;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.HidTestSupport;
import com.ixrilia.zc.IxriliaListActivity;
import com.ixrilia.zc.event.ButtonEvent;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HidEventConfigureManagerTest {
	/**
	 * One gamepad named "Test Pad" with two buttons bound to the Android X and Y button key codes,
	 * the first labelled by attribute and the second by element text, and one joystick on AXIS_Z
	 * and AXIS_RZ spanning -1 to 1 with no flat zone.
	 */
	private static final String XML =
			"<HIDConfigurations>\n" +
			" <FileVersionNumber value=\"1\"/>\n" +
			" <HIDDeviceConfig deviceType=\"gamepad\">\n" +
			"  <DeviceName value=\"Test Pad\"/>\n" +
			"  <ButtonList>\n" +
			"   <Button buttonCode=\"BUTTON_START\" androidKeyCode=\"KEYCODE_BUTTON_X\" label=\"Go\"/>\n" +
			"   <Button buttonCode=\"BUTTON_C\" androidKeyCode=\"KEYCODE_BUTTON_Y\">Jump</Button>\n" +
			"  </ButtonList>\n" +
			"  <JoystickList><Joystick>\n" +
			"   <XAxis axisId=\"AXIS_Z\" max=\"1.0\" min=\"-1.0\" flat=\"0.0\"/>\n" +
			"   <YAxis axisId=\"AXIS_RZ\" max=\"1.0\" min=\"-1.0\" flat=\"0.0\"/>\n" +
			"  </Joystick></JoystickList>\n" +
			" </HIDDeviceConfig>\n" +
			"</HIDConfigurations>\n";

	private static InputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void xmlConfigurationIsFoundAndUsedByAConnectingAdapter() throws Exception {
		HidEventConfigureManager.loadConfigurationFromInputStream(stream(XML));
		HidEventConfigure found = HidEventConfigureManager.findForInputDeviceName("Test Pad", HidEvent.DEVICE_TYPE_GAMEPAD);
		try {
			// The same name asked for as a keyboard gives null, so the lookup matches on type as
			// well as name.
			assertNull(HidEventConfigureManager.findForInputDeviceName("Test Pad", HidEvent.DEVICE_TYPE_KEYBOARD));
			assertEquals(2, found.getButtonList().size());

			// Registers input device 31 as a gamepad with the configuration's name; the connector
			// name and address below carry the same id 31.
			addDevice(31, "Test Pad", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
			Controller c = new Controller(1);
			c.connect(DeviceFactory.getStreamConnector("Test Pad(31)", "hid://gamepad/31"));
			Configuration cfg = c.getConfiguration();
			assertEquals(2, cfg.getButtonCount());
			// Button order, game actions and labels come from the XML: index 0 is the BUTTON_START
			// entry, labelled by its attribute, and index 1 is labelled by its element text.
			assertEquals(ButtonEvent.BUTTON_START, cfg.getButtonGameAction(0));
			assertEquals("Go", cfg.getButtonLabel(0));
			assertEquals("Jump", cfg.getButtonLabel(1));
			assertEquals(1, cfg.getJoystickCount());

			HidTestSupport.Recorder r = new HidTestSupport.Recorder(c);
			ActivityController<IxriliaListActivity> ac = Robolectric.buildActivity(IxriliaListActivity.class).setup();
			IxriliaListActivity a = ac.get();
			// KEYCODE_BUTTON_Y is bound by the second listed button, so it arrives as button index
			// 1; KEYCODE_BUTTON_A is bound by no entry and adds no event.
			a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0, 31));
			a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 31));	// not listed
			// -1 and 1 are the ends of the configured -1 to 1 range and come out as -128 and 127,
			// the ends of an 8-bit range.
			a.dispatchGenericMotionEvent(motion(31, MotionEvent.AXIS_Z, -1f, MotionEvent.AXIS_RZ, 1f));
			assertEquals(Arrays.asList("pressed 1/7", "joystick -128,127"), r.events);
			c.disconnect();
			ac.pause();
		} finally {
			// Removed even when an assertion fails, since the static registry would otherwise keep
			// "Test Pad" for later tests.
			HidEventConfigureManager.removeConfigure(found);
		}
	}

	@Test
	public void addConfigureRefusesDuplicatesAndWrongButtonClassesAndBadFilesFail() throws Exception {
		List<HidJoystick> none = Collections.emptyList();
		// A gamepad named "Pad" with no buttons or joysticks, which addConfigure accepts.
		HidEventConfigure pad = new HidEventConfigure(new HashSet<String>(Arrays.asList("Pad")),
				HidEvent.DEVICE_TYPE_GAMEPAD, new ArrayList<HidButton>(), none);
		HidEventConfigureManager.addConfigure(pad);
		try {
			assertSame(pad, HidEventConfigureManager.findForInputDeviceName("Pad"));
			// A second configuration for the already registered name "Pad" must be refused.
			assertAddRefused(new HidEventConfigure(new HashSet<String>(Arrays.asList("Pad")),
					HidEvent.DEVICE_TYPE_GAMEPAD, Arrays.asList(new HidButton(5, "A", KeyEvent.KEYCODE_A)), none));
			// An arcade configuration whose button is a plain HidButton must be refused.
			assertAddRefused(new HidEventConfigure(new HashSet<String>(Arrays.asList("Stick")),
					HidEvent.DEVICE_TYPE_ARCADE, Arrays.asList(new HidButton(5, "A", KeyEvent.KEYCODE_A)), none));
			// A keyboard configuration holding an ArcadeButton must be refused.
			assertAddRefused(new HidEventConfigure(new HashSet<String>(Arrays.asList("Keys")),
					HidEvent.DEVICE_TYPE_KEYBOARD, Arrays.<HidButton>asList(new ArcadeButton(5, "A", ArcadeButton.ARCADE_KEY_1)), none));
		} finally {
			HidEventConfigureManager.removeConfigure(pad);
		}
		assertNull(HidEventConfigureManager.findForInputDeviceName("Pad"));

		// Both inputs must fail with IOException; the second is well-formed, but its version
		// number "x" is not a number.
		for (String bad : new String[] {
				"<HIDConfigurations><HIDDeviceConfig></HIDConfigurations>",	// not well-formed
				"<HIDConfigurations><FileVersionNumber value=\"x\"/></HIDConfigurations>"}) {
			try {
				HidEventConfigureManager.loadConfigurationFromInputStream(stream(bad));
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void defaultAssetLoadsAndSharedAppFileIsFoundOnlyWhenTheSharedAppIsInstalled() throws Exception {
		resetLoadedSets();	// static sets persist across tests in this JVM
		// Saves the ActivityThread, the application and RuntimeEnvironment's supplier so
		// restoreApplication can undo the clearing below, mid-test and again in the finally block.
		Object activityThread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		Application application = RuntimeEnvironment.getApplication();
		Object applicationSupplier = ReflectionHelpers.getStaticField(RuntimeEnvironment.class, "applicationSupplier");
		try {
			// before the application is there, loading fails and the next call tries again
			ReflectionHelpers.setStaticField(AndroidLibUtil.class, "mCurrentApplication", null);
			ReflectionHelpers.setField(activityThread, "mInitialApplication", null);
			RuntimeEnvironment.application = null;
			ReflectionHelpers.setStaticField(RuntimeEnvironment.class, "applicationSupplier", null);
			assertFalse(HidEventConfigureManager.loadDefaultConfiguration());
			restoreApplication(activityThread, application, applicationSupplier);
			assertFalse(HidEventConfigureManager.loadDefaultConfiguration());	// no shared app
			assertEquals(1, (int) ReflectionHelpers.getStaticField(HidEventConfigureManager.class,
					"defaultConfiguresFileVersionNumber_"));	// but the asset was read
			// Nothing named "Test Pad" came from the asset, so a later find for that name can only
			// come from the shared file.
			assertNull(HidEventConfigureManager.findForInputDeviceName("Test Pad"));

			// Installs a package under the shared app's name with its data directory in a
			// temporary folder, so createPackageContext resolves its files there.
			PackageInfo shared = new PackageInfo();
			shared.packageName = AndroidLibUtil.SHARED_APP_NAME;
			shared.applicationInfo = new ApplicationInfo();
			shared.applicationInfo.packageName = shared.packageName;
			shared.applicationInfo.targetSdkVersion = 34;
			shared.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("shared").toString();
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(shared);
			Context sharedContext = RuntimeEnvironment.getApplication().createPackageContext(
					AndroidLibUtil.SHARED_APP_NAME, Context.CONTEXT_RESTRICTED);
			// Writes the test XML into the shared app's files under the name the manager loads by
			// default.
			FileOutputStream out = new FileOutputStream(
					sharedContext.getFileStreamPath(HidEventConfigureManager._DEFAULT_SETTINGS_FILENAME));
			out.write(XML.getBytes());
			out.close();
			assertEquals(-1, AndroidLibUtil.getIntSharedPreference(AndroidLibUtil.KEY_CONNECT_MODE));	// read, no value

			assertTrue(HidEventConfigureManager.loadDefaultConfiguration());	// shared file loaded on this retry
			HidEventConfigure found = HidEventConfigureManager.findForInputDeviceName("Test Pad");
			assertEquals(2, found.getButtonList().size());
			// The shared file's "Test Pad" is a gamepad, so the arcade lookup finds nothing.
			assertNull(HidEventConfigureManager.findForInputDeviceName("Test Pad", HidEvent.DEVICE_TYPE_ARCADE));
		} finally {
			restoreApplication(activityThread, application, applicationSupplier);
			resetLoadedSets();
		}
	}

	private static void restoreApplication(Object activityThread, Application application, Object applicationSupplier) {
		RuntimeEnvironment.application = application;
		ReflectionHelpers.setStaticField(RuntimeEnvironment.class, "applicationSupplier", applicationSupplier);
		ReflectionHelpers.setField(activityThread, "mInitialApplication", application);
	}

	/**
	 * Nulls the manager's two static loaded sets so default loading starts from nothing, before
	 * the test and again after it.
	 */
	private static void resetLoadedSets() {
		ReflectionHelpers.setStaticField(HidEventConfigureManager.class, "defaultConfigures_", null);
		ReflectionHelpers.setStaticField(HidEventConfigureManager.class, "qsappConfigures_", null);
	}

	/**
	 * Passes only if addConfigure throws IllegalArgumentException; any other exception, or none,
	 * fails the test.
	 */
	private static void assertAddRefused(HidEventConfigure configure) {
		try {
			HidEventConfigureManager.addConfigure(configure);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
