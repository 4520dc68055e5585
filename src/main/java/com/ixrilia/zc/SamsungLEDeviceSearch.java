/*
 * Collects Bluetooth LE devices reported by a receiver during vendor LE discovery and merges them
 * with the adapter's bonded devices. Each merged device whose display name starts with "Ixrilia"
 * becomes a stream connector. The constructor registers the receiver and starts discovery.
 * findDevices restarts discovery when it is idle, copies the LE list under the receiver's lock and
 * rebuilds streamConnectorList from scratch. A second pass adds gamepad and alphabetic keyboard
 * input devices as HID connectors. The receiver and findDevices share leDeviceList, which after
 * construction is only appended to or overwritten.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * A {@code DeviceSearch} implementation that adds devices found through LE discovery
 * to the bonded Bluetooth devices and the HID input devices.
 * @see AndroidLibUtil
 * @see InputDeviceZC
 */
public class SamsungLEDeviceSearch extends AndroidDeviceSearch {
    private static final String TAG = "SamsungLEDeviceSearch";
    /**
     * Holds one entry per address; a repeat report for a known address replaces the older entry in
     * place.
     */
    private ArrayList<BluetoothDevice> leDeviceList = new ArrayList<BluetoothDevice>();

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Synchronized on the receiver object, which findDevices also locks while copying
        // leDeviceList.
        public synchronized void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // only devices reported with type 1 are collected
                if (((Integer) callVendorMethod(device, "getDeviceType")).intValue() != 1) {
                    return;
                }

                Log.i(TAG, "Found device addr=" + device.getAddress() + " name=" + device.getName() + " service=" + callVendorMethod(device, "getRemoteServicePaths"));

                int i;

                // Linear scan by address. After a match, i points at the replaced slot; otherwise
                // the loop ends with i equal to the list size.
                for (i = 0; i < leDeviceList.size(); i++) {
                    if (leDeviceList.get(i).getAddress()
                            .equals(device.getAddress())) {
                        Log.i(TAG, "This device was already found");
                        leDeviceList.set(i, device);
                        break;
                    }
                }

                // True only when no address matched; for example, with two stored devices and a
                // new address, i ends at 2 and the device is appended.
                if (i >= leDeviceList.size()) {
                    Log.i(TAG, "Add to devicelist");
                    // Add to device list
                    leDeviceList.add(device);
                }
            }

            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                Log.i(TAG, "Discovery finished!");
            }
        }
    };

    public SamsungLEDeviceSearch() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        Application app = AndroidLibUtil.getApplication();
        if (app == null) {
            // Fallback when the library has no application recorded; it requires
            // IxriliaActivityManager to hold a current activity at construction time.
            app = IxriliaActivityManager.getActivity().getApplication();
        }
        app.registerReceiver(mBroadcastReceiver, filter);
        leDeviceList.clear();

        // adapter comes from the parent search. Discovery runs asynchronously and its results
        // arrive through mBroadcastReceiver.
        callVendorMethod(adapter, "startLeDiscovery");
        Log.i(TAG, "===== SamsungLEDeviceSearch created =====");
    }

    /**
     * Calls a vendor-only framework method that stock Android lacks; AndroidDeviceFactory only
     * creates this search after finding those methods.
     */
    private static Object callVendorMethod(Object target, String name) {
        try {
            // Looks up a public no-argument method by name at run time, so the call compiles
            // against stock Android. Any lookup or invocation failure surfaces as an unchecked
            // RuntimeException.
            return target.getClass().getMethod(name).invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void findDevices(IProgressMonitor monitor) throws IOException
    {
        // Discovery is restarted only when idle. The one-second wait happens only while no LE
        // device has been reported yet, which gives the receiver a chance to fill the list before
        // it is read.
        if (!adapter.isDiscovering()) {
            callVendorMethod(adapter, "startLeDiscovery");

            if (leDeviceList.size() == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that the catch cleared, so callers further up
                    // can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Both collections are replaced on every call, so connectors from an earlier search are
        // discarded.
        streamConnectorList = new Vector<IStreamConnector>();
        if (adapter!=null) {
            deviceList = new HashSet<BluetoothDevice> ();
            deviceList.addAll(adapter.getBondedDevices());

            // Add LE devices to the connected traditional devices
            // Check if we have bonded.
            // The receiver changes the list on the main thread, so a copy taken under its lock is
            // walked here.
            ArrayList<BluetoothDevice> found;
            synchronized (mBroadcastReceiver) {
                found = new ArrayList<BluetoothDevice>(leDeviceList);
            }
            Iterator<BluetoothDevice> foundIterator = found.iterator();
            while (foundIterator.hasNext()) {
                BluetoothDevice leDevice = foundIterator.next();
                Iterator<BluetoothDevice> bondedIterator = deviceList.iterator();
                while (bondedIterator.hasNext()) {
                    BluetoothDevice bonded = bondedIterator.next();
                    // Addresses are the identity here: a bonded device and an LE report with the
                    // same address collapse to the LE object.
                    if (bonded.getAddress().equals(leDevice.getAddress())) {
                        // Delete old one and try our new one.
                        deviceList.remove(bonded);
                        deviceList.add(leDevice);
                        break;
                    }
                }
                // This is not found then add it.
                if (bondedIterator.hasNext() == false) {
                    deviceList.add(leDevice);
                }
            }

            Iterator<BluetoothDevice> it = deviceList.iterator();
            while( it.hasNext() )
            {
                BluetoothDevice device = it.next();

                // The flag is raised only once at least one merged device exists, and it is
                // cleared after the HID pass.
                isSearching = true;
                {
                    String name = device.getAddress();
                    String friendlyName = device.getName();

                    Log.d(TAG, "friendlyName=" + friendlyName);

                    //check the friendly name of a device (only if supported)
                    if( friendlyName!=null )
                    {
                        //remove trailing whitespace
                        friendlyName = friendlyName.trim();
                        // A name that is only whitespace is treated as absent, so the address is
                        // used instead.
                        if( friendlyName.length()<=0 )
                        {
                            friendlyName = null;
                        }
                    }

                    //prefer to use a friendly name
                    if( friendlyName!=null )
                    {
                        name = friendlyName;
                    }

                    // Only devices whose address or trimmed friendly name starts with "Ixrilia"
                    // become Bluetooth connectors.
                    if(name.startsWith("Ixrilia")){

                        String hexId = device.getAddress().toLowerCase();
                        // Appends characters 14 to 19 of the converted URI, uppercased and in
                        // parentheses, to the display name.
                        name += "("+TransferUri(hexId).substring(14,20).toUpperCase()+")";
                        IStreamConnector connector = LowEnergyConnectorFactory.createInstance(TransferUri(hexId), name);
                        // The LE factory may decline the device by returning null, in which case
                        // the plain Android stream connector over the same URI is used.
                        if(connector == null)
                        {
                            connector = new AndroidStreamConnector(name,TransferUri(hexId));
                        }
                        streamConnectorList.addElement( connector );

                    }
                }
            }
        }

        // Second pass: Android input devices become HID connectors, except those named "Ixrilia",
        // which the Bluetooth pass above already covers.
        int deviceIds[] = InputDeviceZC.getDeviceIds();
        for(int deviceId:deviceIds) {
            InputDeviceZC device = InputDeviceZC.getDevice(deviceId);


            if (device == null) {
                Log.i(TAG, "InputDevice for id=" + deviceId + " not found");
                continue;
            }

            // Clears the source class bits so that only the specific source flags are tested
            // below.
            int onlySources = device.getSources() & ~InputDeviceZC.SOURCE_CLASS_MASK;
            // A device with both gamepad and keyboard flags is classed as a gamepad because this
            // test runs first. Touchscreen devices are excluded, and below HONEYCOMB_MR1 nothing
            // counts as a gamepad.
            boolean isGamePad = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                    && (onlySources & (InputDeviceZC.SOURCE_GAMEPAD | InputDeviceZC.SOURCE_JOYSTICK))!=0
                    && (onlySources & InputDeviceZC.SOURCE_TOUCHSCREEN)==0;

            if (isGamePad) {
                String name = device.getName();
                if(name.startsWith("Ixrilia")){
                    // not register('Ixrilia', 'HID')
                }else {
                    // The label is the device name with its numeric id in parentheses; for
                    // example, a device named Pad with id 5 becomes Pad(5).
                    streamConnectorList.add( new AndroidHidEventAdapter(device.getId(), name+"("+device.getId()+")", "hid://gamepad/"));
                }
            }else if((onlySources&InputDeviceZC.SOURCE_KEYBOARD)!=0) {
                if(device.getKeyboardType() == InputDeviceZC.KEYBOARD_TYPE_ALPHABETIC) {
                    String name = device.getName();
                    if(name.startsWith("Ixrilia")){
                        // not register('Ixrilia', 'HID')
                    }else {
                        streamConnectorList.add( new AndroidHidEventAdapter(device.getId(), name+"("+device.getId()+")", "hid://keyboard/"));
                    }
                }
            }
        }

        isSearching = false;
    }

}
