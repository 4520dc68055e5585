/*
 * Picks and caches the device search, builds a stream connector for a URI, and hands out one
 * shared BluetoothAdapter. getDeviceSearch checks by reflection for five Bluetooth members. If all
 * are declared, it loads a search class by name; otherwise, or if loading fails, it uses
 * AndroidDeviceSearch. getStreamConnector asks three connector factories in turn and returns the
 * first result that is not null. getBluetoothAdapter keeps the adapter in a static field, which
 * AndroidDeviceSearch reads through its constructor.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Android implementation of a IDeviceFactory.
 * 
 * 
 */
class AndroidDeviceFactory implements IDeviceFactory
{

    private static final String TAG = AndroidDeviceFactory.class.getSimpleName();
    private IDeviceSearch deviceSearch;
    private static BluetoothAdapter adapter_;


    /**
     * Return IDeviceSearch implementation for Android.
     */
    public IDeviceSearch getDeviceSearch()
    {
    	// The search is built on the first call only, and later calls on this factory return the
    	// same object.
    	if( deviceSearch == null)
    	{
    		boolean samsungArchitecture = false;
    		try {
            	// Each lookup throws if its member is absent, so the flag becomes true only when
            	// all five lookups succeed; any caught exception leaves it false.
            	BluetoothAdapter.class.getDeclaredMethod("startLeDiscovery", (Class[])null);
            	BluetoothDevice.class.getDeclaredMethod("getDeviceType", (Class[])null);
            	BluetoothDevice.class.getDeclaredMethod("getRemoteServicePaths", (Class[])null);
            	BluetoothDevice.class.getDeclaredMethod("getUuids", (Class[])null);
            	BluetoothDevice.class.getDeclaredField("DEVICE_TYPE_LE");
            	samsungArchitecture = true;
	       	} catch (NoSuchMethodException e) {
	       	} catch (NoSuchFieldException e) {
			}catch (SecurityException e) {
			}
        	if(samsungArchitecture){
	        	try{		
	        		Class c = null;
		        	// Class.forName throws rather than returning null, so a missing class or a
		        	// failing constructor ends in the catch below, which falls back to
		        	// AndroidDeviceSearch.
		        	if( (c = Class.forName("com.ixrilia.zc.SamsungLEDeviceSearch") ) != null){
		        		deviceSearch = (IDeviceSearch)c.getDeclaredConstructor().newInstance();
		        		Log.i(TAG, "SamsungLEDeviceSearch created.");
		        	}
	        	}
	        	catch (Exception e){
	        		e.printStackTrace();
	
	        		deviceSearch = new AndroidDeviceSearch();
	        	}
        	}else{
        		deviceSearch = new AndroidDeviceSearch();
        	}
    	}
        return deviceSearch;
    }


    /**
     * Return IStreamConnector implementation for Android.
     */
    public IStreamConnector getStreamConnector(String name, String uri)
    {
        IStreamConnector streamConnector = null;
        Log.d(this.getClass().getSimpleName (), "getStreamConnector() name=" + name + " uri=" + uri);

        try
        {
            // The first factory that returns a non-null connector wins, so a URI that more than
            // one factory would accept goes to the earliest one in this order.
            streamConnector = AndroidHidEventAdapter.createInstance (uri, name);
            if (streamConnector != null)
            {
                return streamConnector;
            }

            streamConnector = LowEnergyConnectorFactory.createInstance (uri, name);
            if (streamConnector != null)
            {
                return streamConnector;
            }

            streamConnector = AndroidStreamConnector.createInstance (uri, name);
            
            if (streamConnector != null)
            {
                return streamConnector;
            }

            Log.i(TAG, uri + " not found");
            return null;
        }
        catch (Exception e)
        {
            // Any exception from the factories is printed and the method returns null, the same
            // result as an unknown URI.
            e.printStackTrace();
        }

        return null;
    }

	static BluetoothAdapter getBluetoothAdapter() {
		// The static field is read once into a local, so the null check and the return see the
		// same value.
		final BluetoothAdapter adapter = adapter_;
		
		if( adapter != null)
			return adapter;
		
		final Looper looper = Looper.myLooper();
		
		if( looper == null)
		{
			// no looper on this thread: fetch the adapter on the main thread and wait for it
			final Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);
			final class Result
			{
				/**
				 * Written on the main thread after the adapter; volatile, so this thread sees both.
				 */
				public volatile boolean done;
			}
			final Result gotresult = new Result();
			handler.post(new Runnable(){
				@Override
				public void run() 
				{
					adapter_ = BluetoothAdapter.getDefaultAdapter();
					gotresult.done = true;
				}
			});
			// The loop polls every 10 ms for at most 1000 tries, about 10 seconds, then throws
			// "timeout"; an interrupt is rethrown as a RuntimeException.
			int tries = 1000;
			try {
				while( !gotresult.done )
				{
					if( tries-- <= 0)
						break;
					Thread.sleep(10);
				}
				if( !gotresult.done)
				{
					throw new RuntimeException("timeout");
				}
			} catch (InterruptedException e) 
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			// A thread that has a Looper fetches the adapter directly, without going through the
			// main thread.
			adapter_ = BluetoothAdapter.getDefaultAdapter();
		}
		return adapter_;
	}
}
