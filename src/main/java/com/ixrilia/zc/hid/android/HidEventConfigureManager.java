/*
 * Keeps a static registry of HID device configurations and picks one for an input device by its
 * name and device type. Configurations come from three sources. The caller adds them through
 * addConfigure or loadConfigurationFromInputStream. A settings XML file comes from the app's
 * assets, and a file of the same name comes from AndroidLibUtil.getSharedInputFile;
 * loadDefaultConfiguration loads these two once. All XML goes through one pull-parser routine,
 * which checks element nesting by depth and turns each valid device entry into an
 * _OverridableHidEventConfigure. Lookups try caller entries first, then weigh the QSApp entry
 * against the asset entry using file version numbers and the asset entry's override flag.
 */
package com.ixrilia.zc.hid.android;

import android.app.Application;
import android.util.Log;
import android.view.KeyEvent;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so the class is used without instances. Each method reads or writes the
 * shared sets declared below.
 */
public class HidEventConfigureManager {
	private static final String TAG = HidEventConfigureManager.class.getSimpleName();

	public static final String DEFAULT_CONFIG_NAME = "default";
	
	/**
	 * The same name is used for the asset file and for the file requested from
	 * AndroidLibUtil.getSharedInputFile. Both sources therefore share one XML format and one
	 * parser.
	 */
	static final String _DEFAULT_SETTINGS_FILENAME = "IxriliaHIDDefaultSettings.xml";
	
    /**
     * Element names of the settings XML. The parser expects HIDConfigurations at depth 1 and
     * FileVersionNumber and HIDDeviceConfig at depth 2. EnableOverride, DeviceName, ButtonList and
     * JoystickList sit at depth 3, Button, ArcadeButton and Joystick at depth 4, and XAxis and
     * YAxis at depth 5.
     */
    private static final String _TAG_NAME_HIDCONFIGURATIONS 	= "HIDConfigurations";
    private static final String _TAG_NAME_FILEVERSIONNUMBER		= "FileVersionNumber";
    private static final String _TAG_NAME_HIDDEVICECONFIG 		= "HIDDeviceConfig";
    private static final String _TAG_NAME_ENABLEOVERRIDE 		= "EnableOverride";
    private static final String _TAG_NAME_DEVICENAME 			= "DeviceName";
    private static final String _TAG_NAME_BUTTONLIST 			= "ButtonList";
    private static final String _TAG_NAME_BUTTON 				= "Button";
    private static final String _TAG_NAME_ARCADEBUTTON			= "ArcadeButton";
    private static final String _TAG_NAME_JOYSTICKLIST 			= "JoystickList";
    private static final String _TAG_NAME_JOYSTICK 				= "Joystick";
    private static final String _TAG_NAME_XAXIS 				= "XAxis";
    private static final String _TAG_NAME_YAXIS 				= "YAxis";
    
    /**
     * Attribute names read from those elements. buttonCode, androidKeyCode, arcadeKey and axisId
     * hold the names of public static int fields, which the parser resolves by reflection rather
     * than reading numbers.
     */
    private static final String _TAG_PROP_NAME_BUTTONCODE 			= "buttonCode";
    private static final String _TAG_PROP_NAME_BUTTONLABEL 			= "label";
    private static final String _TAG_PROP_NAME_ANDROIDKEYCODE 		= "androidKeyCode";
    private static final String _TAG_PROP_NAME_ARCADEKEY			= "arcadeKey";
    private static final String _TAG_PROP_NAME_AXISID 				= "axisId";
    private static final String _TAG_PROP_NAME_MAX 					= "max";
    private static final String _TAG_PROP_NAME_MIN 					= "min";
    private static final String _TAG_PROP_NAME_FLAT 				= "flat";
    private static final String _TAG_PROP_NAME_DEVICETYPE 			= "deviceType";
    private static final String _TAG_PROP_NAME_VALUE 				= "value";
    
    /**
     * Maps the deviceType attribute text to a device type constant. The lookup is case-sensitive,
     * so text that does not match a key exactly marks the entry invalid.
     */
    private static Map<String, Integer> _DevTypeMap = new HashMap<String, Integer>();
    
    static {
    	_DevTypeMap.put("gamepad", HidEvent.DEVICE_TYPE_GAMEPAD);
    	_DevTypeMap.put("keyboard", HidEvent.DEVICE_TYPE_KEYBOARD);
    	_DevTypeMap.put("arcade", HidEvent.DEVICE_TYPE_ARCADE);
    }
    
    /**
     * Severity levels for _outErr, which select Log.e, Log.w or Log.i.
     */
    private static final int _T_ERR = 0;
    private static final int _T_WRN = 1;
    private static final int _T_INF = 2;
	
	
	
	/**
	 * Holds the entries registered by the caller. The set is wrapped as synchronized so adding,
	 * removing and lookups can run on different threads. It is never replaced, only changed.
	 */
	private static final Set<HidEventConfigure> configures_ = Collections.synchronizedSet(new HashSet<HidEventConfigure>());
	/**
	 * Read-only live view handed out by getConfigures. Callers see later additions and removals,
	 * but must use addConfigure and removeConfigure to change the set.
	 */
	private static final Set<HidEventConfigure> configuresProxy_ = Collections.unmodifiableSet(configures_);
		
	/**
	 * Entries from the asset file. Null means not loaded yet or the last load failed, which lets a
	 * later loadDefaultConfiguration call retry.
	 */
	private static Set<HidEventConfigure> defaultConfigures_ = null;
	/**
	 * FileVersionNumber of the asset file, 0 while no load has succeeded. findForInputDeviceName
	 * compares it with the QSApp file's number.
	 */
	private static int defaultConfiguresFileVersionNumber_ = 0;
	/**
	 * Entries from the file supplied through AndroidLibUtil. Null has the same meaning as for
	 * defaultConfigures_, and its version number goes back to 0 on a failed load.
	 */
	private static Set<HidEventConfigure> qsappConfigures_ = null;
	private static int qsappConfiguresFileVersionNumber_ = 0;
	

	/**
	 * Registers a caller configuration after checking that its button classes fit its device type.
	 * Gamepad and keyboard configurations may hold only buttons that are not ArcadeButton, and
	 * arcade ones only ArcadeButton; an empty button list passes either check. Any other device
	 * type is rejected before the set is touched. A configuration equal to one already registered,
	 * judged by its equals and hashCode, is refused with IllegalArgumentException.
	 */
	public static void addConfigure(HidEventConfigure configure) {
		if(configure == null) {
			throw new IllegalArgumentException("configure is null.");
		}
		
		List<HidButton> buttonList = configure.getButtonList();
		int deviceType = configure.getDeviceType();
		
		switch(deviceType) {
		case HidEvent.DEVICE_TYPE_GAMEPAD:
		case HidEvent.DEVICE_TYPE_KEYBOARD:
			for(short i = 0; i < buttonList.size(); i++) {
				if(buttonList.get(i) instanceof ArcadeButton) {
					throw new IllegalArgumentException("ArcadeButton class can not be used when " +
							"deviceType is DEVICE_TYPE_GAMEPAD or DEVICE_TYPE_KEYBOARD.");
				}
			}
			break;
		case HidEvent.DEVICE_TYPE_ARCADE:
			for(short i = 0; i < buttonList.size(); i++) {
				if(!(buttonList.get(i) instanceof ArcadeButton)) {
					throw new IllegalArgumentException("HidButton class can not be used when " +
							"deviceType is DEVICE_TYPE_ARCADE.");
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Device type is invalid.");
		}
		
		// Set.add returns false when an equal element is already present. This check comes after
		// the type checks, so a rejected configuration never enters the set.
		if(!configures_.add(configure)){
			throw new IllegalArgumentException(configure.toString() + " already exists in manager");
		}
		return;
	}
	
	/**
	 * Removes only from the caller set; entries loaded from the settings files cannot be removed
	 * here. Removing a configuration that is not present does nothing, because the boolean result
	 * of remove is dropped.
	 */
	public static void removeConfigure(HidEventConfigure configure) {
		if(configure == null) {
			throw new IllegalArgumentException("configure is null.");
		}
			
		configures_.remove(configure);
	}
	

	
	/**
	 * Returns the same read-only view on each call. It lists only caller-registered entries, never
	 * those loaded from the settings files.
	 */
	public static Set<HidEventConfigure> getConfigures() {
		return configuresProxy_;
	}
	
	/**
	 * Resolves a configuration by fixed priority. A caller entry with the same device type and an
	 * exactly equal device name (case-sensitive String.equals) is returned at once. Otherwise the
	 * first matching QSApp entry and the first matching asset entry are found. When both exist,
	 * the version rule further down decides. Returns null when no source matches. Throws for a
	 * null name or a device type other than gamepad, keyboard or arcade.
	 */
	public static HidEventConfigure findForInputDeviceName(String name, int deviceType) {
		Log.i(TAG, "findForInputDeviceName("+name+","+deviceType+")");
		
		if(name == null) {
			throw new IllegalArgumentException("name is null.");
		}
		if(deviceType != HidEvent.DEVICE_TYPE_GAMEPAD &&
				deviceType != HidEvent.DEVICE_TYPE_KEYBOARD && 
				deviceType != HidEvent.DEVICE_TYPE_ARCADE) {
			throw new IllegalArgumentException("deviceType is a invalid value.");
		}

		
		// check user configure
		synchronized(configures_) {
			for(HidEventConfigure config : configures_) {
				if(config.getDeviceType() != deviceType)
				{
					continue;
				}
				
				Log.i(TAG, "configure devicename set = " + config.getInputDeviceNameSet());
				
				for(String devName : config.getInputDeviceNameSet()) {
					Log.i(TAG, "configure devicename = " + devName);
					
					if(name.equals(devName)) {
						Log.i(TAG, "return user configure devicename = " + devName);
						return config;
					}
				}
			}
		}
		
		HidEventConfigure qsappConfigure = null;
		// The field is read once, as a failed load on another thread may set it back to null.
		final Set<HidEventConfigure> qsappConfigures = qsappConfigures_;
		if(qsappConfigures!=null) {
			// Locked for the same iteration reason as the caller set. The lock is taken on the
			// local copy, which is the same object the loader fills.
			synchronized(qsappConfigures) {
				for(HidEventConfigure qsapp : qsappConfigures) {
					if(qsapp.getDeviceType() != deviceType)
					{
						continue;
					}
					
					Log.i(TAG, "qsappConfigure devicename set = " + qsapp.getInputDeviceNameSet());
					
					for(String qsappDevName : qsapp.getInputDeviceNameSet()) {
						Log.i(TAG, "qsappConfigure devicename = " + qsappDevName);
						
						if(name.equals(qsappDevName)) {
							Log.i(TAG, "match qsappConfigure devicename = " + qsappDevName);
							qsappConfigure = qsapp;
							break;
						}
					}
					// Leaves the outer loop after the first hit, so later QSApp entries with the
					// same name are never considered.
					if(qsappConfigure != null) break;
				}
			}//qsappConfigures_ set sync
		}
		//check default configure
		HidEventConfigure defaultConfig = null;
		// Read once into a local for the same reason as the QSApp set.
		final Set<HidEventConfigure> defaultConfigures = defaultConfigures_;
		if(defaultConfigures!=null)
		{
			synchronized (defaultConfigures) {
				for(HidEventConfigure def : defaultConfigures) {
					if(def.getDeviceType() != deviceType)
					{
						continue;
					}
					
					Log.i(TAG, "defaultConfigure devicename set = " + def.getInputDeviceNameSet());
					
					for(String defDevName : def.getInputDeviceNameSet()) {
						Log.i(TAG, "defaultConfigure devicename = " + defDevName);
						
						if(name.equals(defDevName)) {
							Log.i(TAG, "match defaultConfigure devicename = " + defDevName);
							defaultConfig = def;
							break;
						}
					}
					if(defaultConfig != null) break;
				}
			}
		}
		
		// When both files name the device, the QSApp entry wins only if its file version is
		// strictly higher and the asset entry allows override. For example, QSApp version 3
		// against asset version 2 with EnableOverride true returns the QSApp entry. Equal versions
		// such as 2 and 2, or EnableOverride false, return the asset entry.
		if(qsappConfigure != null && defaultConfig != null) {
			//return newer configure
			if(qsappConfiguresFileVersionNumber_ > defaultConfiguresFileVersionNumber_) {
				
				// The asset set is filled only by the parser, which creates
				// _OverridableHidEventConfigure objects. So the flag read here is the asset
				// entry's EnableOverride value, which is true when that element was absent.
				if(defaultConfig instanceof _OverridableHidEventConfigure &&
						((_OverridableHidEventConfigure)defaultConfig).isEnableOverride()) {
					Log.i(TAG, "return QSApp configure because QSApp's version is new and override is enabled");
					return qsappConfigure;
				} else {
					Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
					return defaultConfig;
				}
			} else {
				Log.i(TAG, "return default configure because QSApp's version is old or override is disabled.");
				return defaultConfig;
			}
		} else if(qsappConfigure != null) {
			Log.i(TAG, "return QSApp configure.");
			return qsappConfigure;
		} else if(defaultConfig != null) {
			Log.i(TAG, "return default configure.");
			return defaultConfig;
		}
		
		Log.i(TAG, "DeviceName ("+name+","+deviceType+") not found. return null.");
		
		return null;
	}

	/**
	 * This shortcut always searches the gamepad type, so keyboard and arcade entries are never
	 * found through it.
	 */
	public static HidEventConfigure findForInputDeviceName(String name) {
		return HidEventConfigureManager.findForInputDeviceName(name, HidEvent.DEVICE_TYPE_GAMEPAD);
	}


	/**
	 * Try to load configuration from setting file included in library, then from QSApp.<br/> 
	 * 		When this method succeeds (return true) <br/> 
	 * 		    Happens only once.<br/> 
	 * 		    Default configurations can be retrieved by findForInputDeviceName().<br/> 
	 * 
	 * 		When this method ignored (return true) <br/> 
	 * 		    Has been called once.<br/> 
	 * 
	 * 		When this method fails (return false) <br/> 
	 * 		    An error occurred reading the file, some log will be output.	 <br/> 
	 * @return true if both configurations were loaded
	 */
	public static boolean loadDefaultConfiguration() {
		// Both loaders run before their results are combined, so a failed asset load does not skip
		// the QSApp load. Each loader keeps its own state, so one source can stay loaded while the
		// other stays null for a later retry.
		boolean isDefaultLoadSuccess = true;
		//read default settings
		isDefaultLoadSuccess = _loadDefaultConfigurationFromSettingFile();

		//read qs-install setting
		boolean isQSPCLoadSuccess = true;
		isQSPCLoadSuccess = _loadConfigurationFromQSApp();
		
		return isDefaultLoadSuccess && isQSPCLoadSuccess;
	}

	
    /**
     * @return Return true if this method succeeds. (Return if IO error not occurred)<br>
     * 		Return false if an IO error occurred.<br> 
     * 			Cancel the process on error and return false<br> 
     * 			return false if an IO error occurred.<br> 
     * 			Put a message on the log on IO error occurred.<br> 
     * 			<br>
     */
	private static boolean _loadDefaultConfigurationFromSettingFile() {
		Log.i(TAG, "Load default configuration from setting file.");
		// A non-null set means a load already succeeded or is running, so nothing is read again.
		// Every failure path sets the field back to null, which lets a later call retry.
		if(defaultConfigures_!=null)
		{
			return true;
		}
		
		// The set is published before parsing so the parser can fill it in place. A lookup running
		// at the same time may see a partly filled set.
		defaultConfigures_ = Collections.synchronizedSet(new HashSet<HidEventConfigure>());
		
		InputStream sis = null;
		boolean ret = true;
		
		int versionNumber = 0;
		try {
			// Without an Application there are no assets to open. Clearing the field lets a later
			// call try again once the application is available.
			Application app = AndroidLibUtil.getApplication();
			if(app == null) {
				Log.e(TAG, "appcontext is null");
				defaultConfigures_ = null;
				return false;
			}
			// AssetManager.open throws IOException when the asset is missing, and that case lands
			// in the first catch below.
			sis = app.getResources().getAssets().open(_DEFAULT_SETTINGS_FILENAME);
			versionNumber = _loadConfigurationFromInputStream(defaultConfigures_, sis);
		} catch (IOException e) {
	        e.printStackTrace();
	        _outErr(_T_ERR, null, null, null, "Default configuration file load error.");
	        ret = false;
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
	        _outErr(_T_ERR, null, null, null, "Default configuration file open error.");
			ret = false;
		} finally {
			// The parser never closes the stream, so it is closed here on every path. An error
			// while closing is only printed and does not change the result.
			if(sis != null) {
				try {
					sis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On failure, entries already parsed are dropped together with the set, so lookups never
		// use a half-read file. The version goes back to 0.
		if(!ret) {
			defaultConfigures_ = null;
			defaultConfiguresFileVersionNumber_ = 0;
		}else {
			// The stored version is -1 when the file had no FileVersionNumber element or no parser
			// could be created. In that case any QSApp file that has a positive version counts as
			// newer.
			defaultConfiguresFileVersionNumber_ = versionNumber;
		}
		
		return ret;
	}

	
	/**
	 * 
	 * @return Return true if this method succeeds. (Return if IO error not occurred)<br>
	 * 		Return false if an IO error occurred.<br> 
	 * 			Cancel the process on error and return false<br> 
	 * 			return false if an IO error occurred.<br> 
	 * 			Put a message on the log on IO error occurred.<br> 
	 * 			<br>
	 */
	private static boolean _loadConfigurationFromQSApp() {
		Log.i(TAG, "Load configuration from QSApp.");
		// Follows the same load-once and retry rule as the asset loader.
		if(qsappConfigures_!=null)
		{
			return true;
		}
		
		qsappConfigures_ = Collections.synchronizedSet(new HashSet<HidEventConfigure>());
		
		InputStream sis = null;
		boolean ret = true;
		int versionNumber = 0;
		try {
			//read qs-install setting
			sis = AndroidLibUtil.getSharedInputFile(_DEFAULT_SETTINGS_FILENAME);
			// A null stream from getSharedInputFile is treated as a missing file. The load fails
			// and the set is cleared below.
			if(sis != null) {
				versionNumber = _loadConfigurationFromInputStream(qsappConfigures_, sis);
				ret = true;
			} else {
				//can't find file
				_outErr(_T_ERR, null, null, null, "loadConfigurationFromQSApp() Get InputStream failed.");
				ret = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			_outErr(_T_ERR, null, null, null, "Configuration file of QSApp load error.");
			ret = false;
		} finally {
			if(sis != null) {
				try {
					sis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// As with the asset file, entries parsed before a failure are discarded with the set.
		if(!ret) {
			qsappConfigures_ = null;
			qsappConfiguresFileVersionNumber_ = 0;
		}else {
			qsappConfiguresFileVersionNumber_ = versionNumber;
		}
		
		
		
		return ret;
	}
	
	/**
	 * Parses a caller stream straight into the caller set, so its entries take priority over both
	 * settings files. The parser applies its own element checks instead of addConfigure's. An
	 * entry equal to one already present is dropped without an error, and entries completed before
	 * a parse error stay in the set. The file version is discarded. The caller keeps the stream
	 * and must close it.
	 */
	public static void loadConfigurationFromInputStream(InputStream sis) throws IOException {

		try {
			_loadConfigurationFromInputStream(configures_, sis);
		} catch(IOException ioe) {
			throw ioe;
		} catch(IllegalArgumentException iae) {
			throw iae;
		}
	}

	
	/**
     * 
	 * @param target Storage of the argument sis configuration
	 * @param sis InputStream of the configuration.<br> 
	 * 		Is closed by the caller.<br> 
	 * @return Return version number of the configuration, -1 if the parser cannot be created or no version is given<br>
	 * @throws IOException on read or parse error
	 */
	private static int _loadConfigurationFromInputStream(Set<HidEventConfigure> target, InputStream sis) throws IOException {
		// A null target or stream is thrown as IllegalArgumentException, outside the IOException
		// wrapping further down.
		if(target==null || sis==null) {
			throw new IllegalArgumentException();
		}
		
		// Local aliases of the element names, used by the END_TAG branch.
		final String TAGNAME_HIDDEVICECONFIG = _TAG_NAME_HIDDEVICECONFIG;
		final String TAGNAME_BUTTONLIST = _TAG_NAME_BUTTONLIST;
		final String TAGNAME_BUTTON = _TAG_NAME_BUTTON;
		final String TAGNAME_ARCADEBUTTON = _TAG_NAME_ARCADEBUTTON;
		final String TAGNAME_JOYSTICKLIST = _TAG_NAME_JOYSTICKLIST;
		final String TAGNAME_JOYSTICK = _TAG_NAME_JOYSTICK;
		final String TAGNAME_XAXIS = _TAG_NAME_XAXIS;
		final String TAGNAME_YAXIS = _TAG_NAME_YAXIS;
		
		XmlPullParser pullParser = null;

		XmlPullParserFactory xmlFactory;
		// If no parser can be created or fed, the method returns -1 with nothing added instead of
		// throwing. Callers then see a successful but empty load.
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
			pullParser = xmlFactory.newPullParser();
		} catch (XmlPullParserException e1) {
			return -1;
		}

		try {
			// A null encoding lets the parser detect the encoding from the stream itself.
			pullParser.setInput(sis, null);
		} catch (XmlPullParserException e1) {
			return -1;
		}
		
		//device names of this stream, tagged with their device type
		Set<String> registeredDeviceNames = Collections.synchronizedSet(new HashSet<String>());
		
		try {
			int eventType = pullParser.getEventType();
			
			// topTag and topTagDepth remember which unknown element is being skipped. Only its own
			// end tag at the same depth ends skip mode, so a nested element of the same name at a
			// deeper level does not.
			String topTag = null;
			int topTagDepth = 0;
			String eventName = null;
			//depth of the open <HIDDeviceConfig>
			int eventDepth = 0;

			boolean flagSkipUntilEndTag = false;
			
			// Per-entry and per-element values. Most are reset at the start of the element that
			// owns them: HIDDeviceConfig, ButtonList or Joystick. androidKeyCode and arcadeKey are
			// instead normalized at the button's end tag.
			boolean enableOverride = true;
			Set<String> deviceName = null;
			int deviceType = HidEvent.DEVICE_TYPE_GAMEPAD;
			String buttonLabel = null;
			int buttonCode = 0;
			int androidKeyCode = 0;
			int arcadeKey = 0;	//Option
			// Axis defaults used when a Joystick lacks an XAxis or YAxis: axis id -1, range -1 to
			// 1, and flat 0.
			float xMax = 1.0f;
			float xMin = -1.0f;
			float xFlat = 0.0f;
			int xAxisId = -1;
			float yMax = 1.0f;
			float yMin = -1.0f;
			float yFlat = 0.0f;
			int yAxisId = -1;
			// Counters that only number buttons and joysticks within their list for log output.
			int buttonId = 0;
			int joystickId = 0;
			List<HidButton> btnList = null;
			List<HidJoystick> jostickList = null;
			
			// Stays -1 unless a FileVersionNumber element is read, and it is the method's return
			// value.
			int version = -1;
			
			// Flags for the elements that are currently open. Together with the depth checks they
			// enforce the nesting, and any violation aborts the whole stream.
			boolean fopenHIDConfigurations = false;
			boolean fopenHIDDeviceConfig = false;
			boolean fopenEnableOverride = false;
			boolean fopenButtonList = false;
			boolean fopenButton = false;
			boolean fopenJoystickList = false;
			boolean fopenJoystick = false;
			boolean fopenXAxis = false;
			boolean fopenYAxis = false;
			
			// Each event is dispatched by type, and the parser advances at the bottom of the loop.
			// Errors are raised as a bare Exception, which the last catch turns into IOException,
			// so one bad element fails the whole stream.
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
					case XmlPullParser.START_TAG:
						eventName = pullParser.getName();

						// Inside an unknown element, every start tag, known or not, is only logged
						// and skipped.
						if (flagSkipUntilEndTag)
						{
							_outErr(_T_WRN, pullParser.getPositionDescription(), eventName, null, "Element is skipped.");
							break;
						}

						if(eventName.equals(_TAG_NAME_HIDCONFIGURATIONS)) {
							// The root must be at depth 1. The children check
							// fopenHIDConfigurations directly or through fopenHIDDeviceConfig, so
							// known elements outside this root are reported as depth errors.
							if(pullParser.getDepth() != 1) {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_HIDCONFIGURATIONS, null, "Element depth error.");
								
								throw new Exception();
							}
						
							fopenHIDConfigurations = true;
						} else if(eventName.equals(_TAG_NAME_FILEVERSIONNUMBER)){
							// Only one version element is allowed, directly under the root, and
							// its value must be a positive integer.
							if(fopenHIDConfigurations && pullParser.getDepth() == 2) {
								//ok
								if(version == -1) {
									String versionText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE);
									try {
										// Integer.valueOf of a missing attribute (null) also
										// throws NumberFormatException. So a FileVersionNumber
										// without a value is reported as not a number.
										version = Integer.valueOf(versionText);
										
										// Zero is rejected too, so a successful version is at
										// least 1 and always above the 0 used for an unloaded
										// file.
										if(version <= 0) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, _TAG_PROP_NAME_VALUE,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) + "\" is less than 0.");
											throw new Exception();
										}
										
									} catch(NumberFormatException nfe) {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, _TAG_PROP_NAME_VALUE,
												"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE) + "\" is not a number.");
										throw new Exception();
									}
								} else {
									//Duplication.
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, null, "Duplication.");
									
									throw new Exception();
								}

							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_FILEVERSIONNUMBER, null, "Element depth error.");
								
								throw new Exception();
							}
							
						} else if(eventName.equals(_TAG_NAME_HIDDEVICECONFIG)) {
							if(fopenHIDConfigurations && pullParser.getDepth() == 2) {
								//ok
								eventDepth = pullParser.getDepth();
								
								// A missing deviceType means gamepad. Unknown text gives -1, which
								// is kept until the end tag. The entry's children are still parsed
								// and checked, and then the entry is dropped.
								String devTypeText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_DEVICETYPE);
								if(devTypeText!=null) {
									if(_DevTypeMap.get(devTypeText)!=null) {
										deviceType = _DevTypeMap.get(devTypeText);
									} else {
										deviceType = -1;
									}
								} else {
									deviceType = HidEvent.DEVICE_TYPE_GAMEPAD;
								}
								
								// Resets per-entry state so nothing from a previous
								// HIDDeviceConfig carries into this one. EnableOverride defaults
								// to true when its element is absent.
								fopenHIDDeviceConfig = true;
								fopenEnableOverride = false;
							
								btnList = null;
								jostickList = null;
								enableOverride = true;
								deviceName = null;
							} else {
								//HID device config
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_ENABLEOVERRIDE)) {
							// EnableOverride may appear once per entry. Boolean.valueOf returns
							// true only for "true" in any letter case, so any other text turns
							// override off.
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth+1) {
								//ok
								
								if(!fopenEnableOverride) {
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE)!=null) {
										enableOverride = Boolean.valueOf(pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE));
									} else {
										//not found
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ENABLEOVERRIDE, _TAG_PROP_NAME_VALUE, "not found.");
										
										throw new Exception();
									}
									fopenEnableOverride = true;
								} else {
									//Duplication.
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ENABLEOVERRIDE, null, "Duplication.");
									
									throw new Exception();
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ENABLEOVERRIDE, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_DEVICENAME)) {
							// Each DeviceName element adds one name, and an entry may list
							// several.
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth+1) {
								//ok
								if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE)!=null) {
									String newDeviceName = pullParser.getAttributeValue(null, _TAG_PROP_NAME_VALUE);
									
									//allow multiple names of the same device.
									if(!registeredDeviceNames.add(newDeviceName + ";" + _TAG_PROP_NAME_DEVICETYPE + "=" + deviceType)) {
										_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_DEVICENAME, _TAG_PROP_NAME_VALUE, "Device name \"" + newDeviceName + "\" repeated. Ignore.");
									} else {
										if(deviceName==null) {
											deviceName = new HashSet<String>();
										}
										if(!deviceName.add(newDeviceName)) {
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_DEVICENAME, _TAG_PROP_NAME_VALUE, "Device name \"" + newDeviceName + "\" repeated. Ignore.");
										}
									}
								} else {
									//not found
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_DEVICENAME, _TAG_PROP_NAME_VALUE, "not found.");
									
									throw new Exception();
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_DEVICENAME, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_BUTTONLIST)) {
							// A second ButtonList in one entry is an error, because btnList stays
							// non-null until the entry ends.
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth+1) {
								//ok
								if(btnList != null) {
									//Duplication
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_BUTTONLIST, null, "Duplication.");
									
									throw new Exception();
								} else {
									btnList = new ArrayList<HidButton>();
									buttonId = 0;

									fopenButtonList = true;
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_BUTTONLIST, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_BUTTON)) {
							// Button is allowed in gamepad and keyboard entries. An entry whose
							// deviceType text was unknown (-1) also takes this branch, since only
							// arcade is excluded.
							if(fopenButtonList && pullParser.getDepth() == eventDepth+2) {
								if(deviceType!=HidEvent.DEVICE_TYPE_ARCADE) {
									//ok
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE)!=null) {
										String keyVar = pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE);
										try {
											// The attribute names a public static int field of
											// com.ixrilia.zc.event.ButtonEvent, which is read by
											// reflection. A name with no such field is only a
											// warning, and the button is still created.
											buttonCode = Class.forName("com.ixrilia.zc.event.ButtonEvent").getField(keyVar).getInt(null);
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (SecurityException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (NoSuchFieldException e) {
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_BUTTON, _TAG_PROP_NAME_BUTTONCODE, "\"" + keyVar + "\" cannot be used. This button code is not valid on this Ixrilia SDK.");
											// With both codes at -1, the androidKeyCode lookup
											// below still validates its attribute but does not
											// assign it. The end tag then turns buttonCode into 0
											// and the key code into one past
											// KeyEvent.getMaxKeyCode().
											buttonCode = -1;
											//an unusable button code also drops the key code
											androidKeyCode = -1;
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
											throw new Exception();
										}
									} else {
										//not found.
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_BUTTON, _TAG_PROP_NAME_BUTTONCODE, "not found.");
										
										throw new Exception();
									}
									
									// The attribute is required even when the button code was
									// unusable. The name is looked up as a public static field of
									// android.view.KeyEvent, such as "KEYCODE_BUTTON_A".
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_ANDROIDKEYCODE)!=null) {
										String keyVar = pullParser.getAttributeValue(null, _TAG_PROP_NAME_ANDROIDKEYCODE);
										try {
											Field keyField = Class.forName("android.view.KeyEvent").getField(keyVar);
											// androidKeyCode is not reset for each button. It is
											// -1 here only when it was set just above, because the
											// end tag replaces -1 before the next button starts.
											if(androidKeyCode != -1) {
												androidKeyCode = keyField.getInt(null);
											}
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (SecurityException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (NoSuchFieldException e) {
											// A key name unknown on this platform version is only
											// a warning. The button is kept with an out-of-range
											// key code.
											androidKeyCode = -1;
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_BUTTON, _TAG_PROP_NAME_ANDROIDKEYCODE, "\"" + keyVar + "\" cannot be used. This key code is not valid on this device.");
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
											throw new Exception();
										}
									} else {
										//not found.
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_BUTTON, _TAG_PROP_NAME_ANDROIDKEYCODE, "not found.");
										
										throw new Exception();
									}
								
									// The label attribute is optional, and element text, if any,
									// replaces it later.
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL)!=null) {
										buttonLabel = pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL);
									} else {
										buttonLabel = null;
									}
							
									// Marks the button as open so its end tag and TEXT events act
									// on it.
									fopenButton = true;
								} else {
									//This element cannot be used for this device type
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_BUTTON, null, "This element cannot be used for this device type.");
									
									throw new Exception();
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_BUTTON, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_ARCADEBUTTON)) {
							if(fopenButtonList && pullParser.getDepth() == eventDepth+2) {
								// ArcadeButton is allowed only in arcade entries, the mirror of
								// the Button rule.
								if(deviceType == HidEvent.DEVICE_TYPE_ARCADE) {
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE)!=null) {
										String keyVar = pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONCODE);
										try {
											buttonCode = Class.forName("com.ixrilia.zc.event.ButtonEvent").getField(keyVar).getInt(null);
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (SecurityException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (NoSuchFieldException e) {
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, _TAG_PROP_NAME_BUTTONCODE, "\"" + keyVar + "\" cannot be used. This button code is not valid on this Ixrilia SDK.");
											// The arcade key is then looked up but not assigned,
											// and the end tag stores 0 for both values.
											buttonCode = -1;
											//an unusable button code also drops the arcade key
											arcadeKey = -1;
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
											throw new Exception();
										}
									} else {
										//not found.
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, _TAG_PROP_NAME_BUTTONCODE, "not found.");
										
										throw new Exception();
									}
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_ARCADEKEY)!=null) {
										String keyVar = pullParser.getAttributeValue(null, _TAG_PROP_NAME_ARCADEKEY);
										try {
											// arcadeKey names a public static int field of
											// ArcadeButton itself.
											Field keyField = Class.forName("com.ixrilia.zc.hid.android.ArcadeButton").getField(keyVar);
											if(arcadeKey != -1) {
												arcadeKey = keyField.getInt(null);
											}
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (SecurityException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (NoSuchFieldException e) {
											// An unknown arcade key name is only a warning, and
											// the end tag stores 0 for it.
											arcadeKey = -1;
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, _TAG_PROP_NAME_ARCADEKEY, "\"" + keyVar + "\" cannot be used. This Arcade Key code is not valid on this Ixrilia SDK.");
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
											throw new Exception();
										}
									} else {
										//not found.
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, _TAG_PROP_NAME_ARCADEKEY, "not found.");
										
										throw new Exception();
									}
								
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL)!=null) {
										buttonLabel = pullParser.getAttributeValue(null, _TAG_PROP_NAME_BUTTONLABEL);
									} else {
										buttonLabel = null;
									}
							
									fopenButton = true;
								} else {
									//This element cannot be used for this device type
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, null, "This element cannot be used for this device type.");
									
									throw new Exception();
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_ARCADEBUTTON, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_JOYSTICKLIST)) {
							// A second JoystickList in one entry is an error, for the same reason
							// as ButtonList.
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth+1) {
								//ok
								if(jostickList != null) {
									//Duplication
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_JOYSTICKLIST, null, "Duplication.");
									
									throw new Exception();
								} else {
									jostickList = new ArrayList<HidJoystick>();
									joystickId = 0;
									
									fopenJoystickList = true;
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_JOYSTICKLIST, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_JOYSTICK)) {
							// Each Joystick starts from the axis defaults and clears the axis-seen
							// flags, so XAxis and YAxis may each appear once per joystick.
							if(fopenJoystickList && pullParser.getDepth() == eventDepth+2) {
								//ok
								fopenJoystick = true;
								fopenXAxis = false;
								fopenYAxis = false;

								xAxisId = -1;
								xMax = 1.0f;
								xMin = -1.0f;
								xFlat = 0.0f;
								yAxisId = -1;
								yMax = 1.0f;
								yMin = -1.0f;
								yFlat = 0.0f;
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_JOYSTICK, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_XAXIS)) {
							// fopenXAxis is set at the XAxis end tag, so a second XAxis in the
							// same joystick is reported as a duplicate.
							if(fopenJoystick && pullParser.getDepth() == eventDepth+3) {
								//ok
								if(!fopenXAxis) {
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_AXISID)!=null) {
										String keyVar = pullParser.getAttributeValue(null, _TAG_PROP_NAME_AXISID);
										try {
											// axisId names a field of android.view.MotionEvent.
											// For example, "AXIS_X" resolves to
											// MotionEvent.AXIS_X, which is 0.
											xAxisId = Class.forName("android.view.MotionEvent").getField(keyVar).getInt(null);
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (SecurityException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (NoSuchFieldException e) {
											// An unknown axis name leaves the axis id at -1 with a
											// warning, while max, min and flat are still required.
											xAxisId = -1;
											
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_AXISID, "\"" + keyVar + "\" cannot be used. This axis id is not valid on this device.");
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
											throw new Exception();
										}
									} else {
										//not found.
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_AXISID, "not found.");
										
										throw new Exception();
									}
									
									// max, min and flat are all required. Float.valueOf accepts
									// forms such as "1", "-1.0" or "0.15", and anything else
									// aborts the stream.
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_MAX)!=null) {
										String maxText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_MAX);
										try {
											xMax = Float.valueOf(maxText);
										} catch(NumberFormatException nfe) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_MAX,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_MAX) + "\" is not a number.");
											throw new Exception();
										}
									} else {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_MAX, "not found.");
										throw new Exception();
									}
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_MIN)!=null) {
										String minText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_MIN);
										try {
											xMin = Float.valueOf(minText);
										} catch(NumberFormatException nfe) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_MIN,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_MIN) + "\" is not a number.");
											throw new Exception();
										}
									} else {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_MIN, "not found.");
										throw new Exception();
									}
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_FLAT)!=null) {
										String flatText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_FLAT);
										try {
											xFlat = Float.valueOf(flatText);
										} catch(NumberFormatException nfe) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_FLAT,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_FLAT) + "\" is not a number.");
											throw new Exception();
										}
									} else {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, _TAG_PROP_NAME_FLAT, "not found.");
										throw new Exception();
									}
								} else {
									//Duplication.
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, null, "Duplication.");
									
									throw new Exception();
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_XAXIS, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(_TAG_NAME_YAXIS)) {
							// Follows the same rules as XAxis, with its own duplicate flag.
							if(fopenJoystick && pullParser.getDepth() == eventDepth+3) {
								//ok
								if(!fopenYAxis) {
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_AXISID)!=null) {
										String keyVar = pullParser.getAttributeValue(null, _TAG_PROP_NAME_AXISID);
										try {
											yAxisId = Class.forName("android.view.MotionEvent").getField(keyVar).getInt(null);
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (SecurityException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (NoSuchFieldException e) {
											yAxisId = -1;
											
											_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_AXISID, "\"" + keyVar + "\" cannot be used. This axis id is not valid on this device.");
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
											throw new Exception();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
											throw new Exception();
										}
									} else {
										//not found.
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_AXISID, "not found.");
										
										throw new Exception();
									}
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_MAX)!=null) {
										String maxText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_MAX);
										try {
											yMax = Float.valueOf(maxText);
										} catch(NumberFormatException nfe) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_MAX,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_MAX) + "\" is not a number.");
											throw new Exception();
										}
									} else {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_MAX, "not found.");
										throw new Exception();
									}
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_MIN)!=null) {
										String minText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_MIN);
										try {
											yMin = Float.valueOf(minText);
										} catch(NumberFormatException nfe) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_MIN,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_MIN) + "\" is not a number.");
											throw new Exception();
										}
									} else {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_MIN, "not found.");
										throw new Exception();
									}
									
									if(pullParser.getAttributeValue(null, _TAG_PROP_NAME_FLAT)!=null) {
										String flatText = pullParser.getAttributeValue(null, _TAG_PROP_NAME_FLAT);
										try {
											yFlat = Float.valueOf(flatText);
										} catch(NumberFormatException nfe) {
											_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_FLAT,
													"\"" + pullParser.getAttributeValue(null, _TAG_PROP_NAME_FLAT) + "\" is not a number.");
											throw new Exception();
										}
									} else {
										_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, _TAG_PROP_NAME_FLAT, "not found.");
										throw new Exception();
									}
								} else {
									//Duplication.
									_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, null, "Duplication.");
									
									throw new Exception();
								}
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_YAXIS, null, "Element depth error.");
								
								throw new Exception();
							}
						} else {
							// Any other element name is tolerated. The element and everything
							// inside it are skipped, so files with extra elements still load.
							_outErr(_T_WRN, pullParser.getPositionDescription(), eventName, null, "Unknown tag name.");
							
							flagSkipUntilEndTag = true;
							topTag = eventName;
							topTagDepth = pullParser.getDepth();
						}
						 
						break;
						
					case XmlPullParser.END_TAG:
						eventName = pullParser.getName();
						// In skip mode, only the end tag of the skipped element matters, and all
						// others are ignored.
						if(flagSkipUntilEndTag) {
							if (eventName.equals(topTag) && (topTagDepth == pullParser.getDepth()))
							{
								flagSkipUntilEndTag = false;
								topTag = null;
								topTagDepth = 0;
							}
							break;
						}

						// Closing the root clears its flag, so any known element after it fails
						// its checks.
						if(eventName.equals(_TAG_NAME_HIDCONFIGURATIONS)) {
							if(fopenHIDConfigurations) {
								fopenHIDConfigurations = false;
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), _TAG_NAME_HIDCONFIGURATIONS, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(TAGNAME_HIDDEVICECONFIG)) {
							// At the end of a device entry, the entry is stored only if it has at
							// least one device name and a known device type. Otherwise it is
							// logged and dropped together with its parsed buttons and joysticks.
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth) {
								
								if((deviceName==null)||(deviceName.size() == 0)) {
									_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, null, "This <" + _TAG_NAME_HIDDEVICECONFIG + "> entry does not have a valid device name. Ignore this entry.");
								} else if(deviceType == -1){
									_outErr(_T_WRN, pullParser.getPositionDescription(), _TAG_NAME_HIDDEVICECONFIG, null, "deviceType is invalid. Ignore this entry.");
								} else {
									// Missing lists become empty lists, so stored configurations
									// never return null from getButtonList or getJoystickList.
									if(btnList == null) {
										btnList = new ArrayList<HidButton>();
									}
									if(jostickList == null) {
										jostickList = new ArrayList<HidJoystick>();
									}
									// The result of Set.add is ignored, so an entry equal to one
									// already in the target is dropped without a message.
									target.add(
											new _OverridableHidEventConfigure(
													deviceName,
													deviceType,
													btnList,
													jostickList,
													enableOverride));
									Log.i(TAG, 
											"<" + _TAG_NAME_HIDDEVICECONFIG + " deviceType=" + deviceType + "> " +
											"<"+_TAG_NAME_DEVICENAME+"> = " + String.valueOf(deviceName) + ", " +
											"<"+_TAG_NAME_BUTTONLIST+"> size = " + btnList.size() + ", " +
											"<"+_TAG_NAME_JOYSTICKLIST+"> size = " + jostickList.size() + ", " +
											"<"+_TAG_NAME_ENABLEOVERRIDE+"> = " + enableOverride);
								}
								
								// Clears per-entry state. enableOverride is reset at the next
								// start tag instead.
								eventDepth = 0;
								fopenHIDDeviceConfig = false;
								deviceName = null;
								deviceType = HidEvent.DEVICE_TYPE_GAMEPAD;
								
								btnList = null;
								jostickList = null;
							}else {
								_outErr(_T_ERR, pullParser.getPositionDescription(), TAGNAME_HIDDEVICECONFIG, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(TAGNAME_BUTTONLIST)) {
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth+1) {
								
								// Closing the list makes any later Button in this entry a depth
								// error, because the Button check needs fopenButtonList.
								fopenButtonList = false;
								
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), TAGNAME_BUTTONLIST, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(TAGNAME_BUTTON)) {

							// End tags that do not match an open button are ignored rather than
							// reported.
							if(fopenButton && pullParser.getDepth() == eventDepth+2) {
								if(androidKeyCode==-1) {
									// Worked case: buttonCode "FOO" had no such field, so both
									// codes are -1. Here the key code becomes
									// KeyEvent.getMaxKeyCode()+1, a value no KeyEvent key code
									// uses, and the button code becomes 0. The button is kept in
									// the list.
									androidKeyCode = KeyEvent.getMaxKeyCode()+1;
								}
								
								if(buttonCode==-1) {
									buttonCode = 0;
								}
								
								btnList.add(
									new HidButton(
											buttonCode,
											buttonLabel,
											androidKeyCode));
								Log.i(TAG, 
										"<"+TAGNAME_BUTTON+" "+_TAG_PROP_NAME_BUTTONCODE+"=" + buttonCode + " "
											+ _TAG_PROP_NAME_BUTTONLABEL + "=" + buttonLabel + " "
											+ _TAG_PROP_NAME_ANDROIDKEYCODE + "=" + androidKeyCode
											+ ">"
										+"  "
										+"buttonId=" + buttonId
										);
								
								buttonId++;
								
								fopenButton = false;
							}
						} else if(eventName.equals(TAGNAME_ARCADEBUTTON)) {

							if(fopenButton && pullParser.getDepth() == eventDepth+2) {
								// An unusable arcade key or button code is stored as 0.
								if(arcadeKey==-1) {
									arcadeKey = 0;
								}
								
								if(buttonCode==-1) {
									buttonCode = 0;
								}
								
								btnList.add(
									new ArcadeButton(
											buttonCode,
											buttonLabel,
											arcadeKey));
								Log.i(TAG, 
										"<"+TAGNAME_ARCADEBUTTON+" "+_TAG_PROP_NAME_BUTTONCODE+"=" + buttonCode + " "
											+ _TAG_PROP_NAME_BUTTONLABEL + "=" + buttonLabel + " "
											+ _TAG_PROP_NAME_ARCADEKEY + "=" + arcadeKey
											+ ">"
										+"  "
										+"buttonId=" + buttonId
										);
								
								buttonId++;
								
								fopenButton = false;
							}
						} else if(eventName.equals(TAGNAME_JOYSTICKLIST)) {
							if(fopenHIDDeviceConfig && pullParser.getDepth() == eventDepth+1) {
								
								fopenJoystickList = false;
								
							} else {
								//error
								_outErr(_T_ERR, pullParser.getPositionDescription(), TAGNAME_JOYSTICKLIST, null, "Element depth error.");
								
								throw new Exception();
							}
						} else if(eventName.equals(TAGNAME_JOYSTICK)) {
							if(fopenJoystick && pullParser.getDepth() == eventDepth+2) {

								// Adds the joystick with whatever axes were read. An absent axis
								// keeps id -1 and the default range.
								jostickList.add(new HidJoystick(xAxisId, xMax, xMin, xFlat, yAxisId, yMax, yMin, yFlat));
								Log.i(TAG, 
										"<"+TAGNAME_JOYSTICK+">" + "  " 
										+ "joystickId=" + joystickId
										+ ", "
										+ "<"+TAGNAME_XAXIS+" "+_TAG_PROP_NAME_AXISID+"=" + xAxisId + " " 
										+ _TAG_PROP_NAME_MAX + "=" + xMax + " " 
										+ _TAG_PROP_NAME_MIN + "=" + xMin + " "
										+ _TAG_PROP_NAME_FLAT + "=" + xFlat + ">" + " " 
										+ "<"+TAGNAME_YAXIS+" "+_TAG_PROP_NAME_AXISID+"=" + yAxisId + " " 
										+ _TAG_PROP_NAME_MAX + "=" + yMax + " " 
										+ _TAG_PROP_NAME_MIN + "=" + yMin + " " 
										+ _TAG_PROP_NAME_FLAT + "=" + yFlat + ">"
										);

								joystickId++;
								
								fopenJoystick = false;
							}
						} else if(eventName.equals(TAGNAME_XAXIS)) {
							// The axis flags are set when the axis element closes. The start-tag
							// check then rejects a second axis of that kind, and the next Joystick
							// start tag clears the flags.
							fopenXAxis = true;
						} else if(eventName.equals(TAGNAME_YAXIS)) {
							fopenYAxis = true;
						}
						//other end tags need no processing
						
						break;
						
					case XmlPullParser.TEXT:
						//text inside a button element is used as its label
						if(!flagSkipUntilEndTag && fopenButton) {
							buttonLabel = pullParser.getText();
						}
						break;
						
					default:
						break;
				}

				eventType = pullParser.next();
			}
			// Reached only at END_DOCUMENT. Returns -1 when the stream had no FileVersionNumber
			// element.
			return version;
			
		} catch(IOException e) {
			// Read errors are logged and rethrown unchanged.
			e.printStackTrace();
			_outErr(_T_ERR, null, null, null, "InputStream read error.");
			throw e;
		} catch (XmlPullParserException e1) {
			// Malformed XML becomes a plain IOException, so callers handle one exception type.
			e1.printStackTrace();
			_outErr(_T_ERR, pullParser.getPositionDescription(), null, null, "XML Parser Error.");
			throw new IOException();
		} catch (Exception e) {
			// Catches the bare Exception thrown by the checks above, which already logged the
			// reason, and any other runtime exception. Each is turned into an IOException without
			// a cause.
			throw new IOException();
		}
	}

	/**
	 * Configuration built by the parser. It holds the parsed name set and lists by reference and
	 * adds the EnableOverride flag, which findForInputDeviceName reads from asset entries.
	 */
	private static class _OverridableHidEventConfigure extends HidEventConfigure {
		private boolean EnableOverride = true;
		private Set<String> DeviceNameSet = null;
		private List<HidButton> ButtonList = null;
		private List<HidJoystick> JoystickList = null;
		private int DeviceType = HidEvent.DEVICE_TYPE_GAMEPAD;
		
		public _OverridableHidEventConfigure(
			Set<String> deviceName,
			int deviceType,
			List<HidButton> btnList,
			List<HidJoystick> joystickList,
			boolean enableOverride
		) {
			super();
	
			DeviceNameSet = deviceName;
			ButtonList = btnList;
			JoystickList = joystickList;
			EnableOverride = enableOverride;
			DeviceType = deviceType;
		}
	
		@Override
		public Set<String> getInputDeviceNameSet() {
			return DeviceNameSet;
		}
		
		@Override
		public List<HidButton> getButtonList() {
			return ButtonList;
		}
	
		@Override
		public List<HidJoystick> getJoystickList() {
			return JoystickList;
		}
		
		@Override
		public int getDeviceType() {
			return DeviceType;
		}
	
		//Overridable HidEventConfigure
		public boolean isEnableOverride() {
			return EnableOverride;
		}
		
	}

	/**
	 * Logs a parser message at the level chosen by type, prefixed with the parser position when
	 * one is given. An unknown type logs nothing.
	 */
	private static void _outErr(final int type, final String srcString, final String tagName, final String propName, final String text) {
		String positionText = "";
		if(srcString != null) {
			positionText = "[ "+srcString+" ] ";
		}
		switch (type) {
		case _T_ERR:
			Log.e(TAG, "Error. " + positionText + ": " + text);
			break;

		case _T_WRN:
			Log.w(TAG, "Warning. " + positionText + ": " + text);
			break;

		case _T_INF:
			Log.i(TAG, "Info. " + positionText + ": " + text);
			break;

		default:
			break;
		}
	}
}
