/*
 * Finds devices and builds one IStreamConnector per usable device in streamConnectorList, in two
 * passes inside findDevices. The first pass turns bonded Bluetooth devices whose name starts with
 * DEVICE_PREFIX into connectors, addressed by a btspp URI built from the Bluetooth address. The
 * second pass turns gamepads, joysticks and alphabetic keyboards from InputDeviceZC into
 * AndroidHidEventAdapter objects, unless their names carry the prefix. getStreamConnectorList
 * returns the list from the latest findDevices call.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

class AndroidDeviceSearch implements IDeviceSearch
{
    private static final String TAG = "AndroidDeviceSearch";

    public static final String URI_PREFIX = "btspp://";
    public static final String DEVICE_PREFIX = "Ixrilia";

    public static final String URI_SUFFIX = ":1;authenticate=false;encrypt=false;master=false";

    Set<BluetoothDevice> deviceList = null;
    Vector<IStreamConnector> streamConnectorList = null;
    BluetoothAdapter adapter = null;

    boolean isSearching = false;


    public AndroidDeviceSearch()
    {
        // The adapter comes from AndroidDeviceFactory's shared field; when it is null, the
        // bonded-device pass is skipped and only HID devices are listed.
        adapter = AndroidDeviceFactory.getBluetoothAdapter();
    }


    /**
     * Try to discover the devices. The IProgressMonitor is not used for
     * anything in the android implementation.
     * 
     * @param pm
     *        ProgressMonitor that provides updates as to how the device
     *        discovery is progressing
     */
    public void findDevices(IProgressMonitor pm) throws IOException
    {
    	Log.d(TAG, "Attempting to discover devices");
        // A new list is made on each call, so connectors from an earlier search are dropped.
        streamConnectorList = new Vector<IStreamConnector> ();
        
        if (adapter != null) {

            deviceList = adapter.getBondedDevices();
            Iterator<BluetoothDevice> iterator = deviceList.iterator();

            while (iterator.hasNext()) {
                
                // The flag is set only when at least one bonded device exists, and it stays true
                // through the HID pass until the end of findDevices.
                isSearching = true;
                BluetoothDevice device = iterator.next();
                IStreamConnector connector = null;
                String deviceName = device.getAddress();
                String friendlyName = device.getName();

                Log.d(TAG, "friendlyName=" + friendlyName);
                
                // A name that is blank after trimming counts as missing, so the prefix test then
                // runs on the Bluetooth address.
                if( friendlyName != null){
                	friendlyName = friendlyName.trim();
                	if(friendlyName.length() <= 0){
                		friendlyName = null;
                	}
                }
                
                
                if (friendlyName != null){
                    deviceName = friendlyName;
                }

                
                /*
                 * Filter by device name, and only Ixrilia devices supported.
                 * 
                 */
                if (deviceName.startsWith(DEVICE_PREFIX)) {
                	
                	String str = device.getAddress().toLowerCase();
                	String last6 = TransferUri(str).substring(14, 20).toUpperCase();

                    String name = deviceName + "(" + last6 + ")";
                    String uri = TransferUri(str);

                	// A low-energy connector is used when the factory returns one; otherwise a
                	// plain AndroidStreamConnector is created for the same name and URI.
                	connector = LowEnergyConnectorFactory.createInstance(uri, name);
                	if( connector == null)
                		connector = new AndroidStreamConnector (name, uri);
                    streamConnectorList.addElement(connector);
                }
            }
        }
        
        
        // now use the HID API to find other devices
        int [] devices = InputDeviceZC.getDeviceIds ();
        
        // This pass runs whether or not a Bluetooth adapter was found.
        for( int devId : devices)
        {            
            InputDeviceZC device = InputDeviceZC.getDevice (devId);

            if(device == null)
            {
            	Log.i(TAG, "InputDevice for id=" + devId + " not found");
            	continue;
            }
            
            
            // The bits in SOURCE_CLASS_MASK are cleared first, so only the remaining source bits
            // are tested below.
            int sources = device.getSources();
            
            // strip the source class bits
            sources &= ~InputDeviceZC.SOURCE_CLASS_MASK;
            // A device needs API level 12 or later, a gamepad or joystick bit and no touchscreen
            // bit; any other keyboard-bearing device can still match the keyboard branch.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && 
            	(sources & (InputDeviceZC.SOURCE_GAMEPAD | InputDeviceZC.SOURCE_JOYSTICK )) != 0 && 
            	(sources & InputDeviceZC.SOURCE_TOUCHSCREEN) == 0 )
            {
                // Do not report device with "Ixrilia" prefix
                // in their names, because they are represented
                // as BluetoothDevices.
                
           
                
                String name = device.getName();
                if(!name.startsWith(DEVICE_PREFIX))
                {
                	// The device id is appended to the name, for example "Pad(7)", so two devices
                	// with the same name stay distinct.
                	streamConnectorList.add(new AndroidHidEventAdapter(device.getId(), name + "(" + device.getId() + ")", "hid://gamepad/"));
                }
            }
            else if( ((sources & InputDeviceZC.SOURCE_KEYBOARD) != 0)  && 
            		 (device.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) )
            {
                // Do not report device with "Ixrilia" prefix
                // in their names, because they are represented
                // as BluetoothDevices.
                
                
                String name = device.getName();
                
                if(!name.startsWith(DEVICE_PREFIX))
                {
                	streamConnectorList.add(new AndroidHidEventAdapter(device.getId(), name + "(" + device.getId() + ")", "hid://keyboard/"));
                }
            }
        }
        isSearching = false;
    }

	
	/**
	 * Takes the two characters at offsets 0, 3, 6, 9, 12 and 15, dropping the separators of an
	 * "xx:xx:xx:xx:xx:xx" address, then wraps them in URI_PREFIX and URI_SUFFIX.
	 */
	String TransferUri(String str) {
		StringBuffer tempStr = new StringBuffer();
		for(int i = 0; i < 6; i++) {
			tempStr.append(str.subSequence(i*3 + 0, i*3 + 2));
		}
		tempStr.append(URI_SUFFIX);
		return (URI_PREFIX+tempStr.toString());
	}


    /**
     * The same Vector is returned, not a copy; it is null until findDevices has run.
     */
    public Vector<IStreamConnector> getStreamConnectorList()
    {
        return this.streamConnectorList;
    }


    /**
     * Cancel device discovery.
     */
    public void cancel() throws IOException
    {
    	// The search runs entirely inside findDevices, so this method only logs.
    	Log.d(TAG, "cancel()");
    }


    /**
     * It is false when no bonded devices were found, even while the HID pass is running.
     */
    public boolean isSearching()
    {
        return isSearching;
    }
}
