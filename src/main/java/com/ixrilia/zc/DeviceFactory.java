/*
 * Chooses one platform-specific IDeviceFactory at run time by loading implementation classes by
 * name, keeps it in a static field, and forwards connector and device-search requests to it.
 * Android is tried first, then BlackBerry, then JSR-82. The first factory that loads and
 * instantiates is used for every later call.
 */
package com.ixrilia.zc;

import android.util.Log;

/** The factory for the various platform dependent objects */
public final class DeviceFactory {

    private DeviceFactory() {
    }

    /** Returns the IStreamConnector implementation specific for the device */
    public static IStreamConnector getStreamConnector(String name, String uri) {
        return getDeviceFactory().getStreamConnector(name, uri);
    }

    /** Returns the IDeviceSearch implementation specific for the device */
    public static IDeviceSearch getDeviceSearch() {
        return getDeviceFactory().getDeviceSearch();
    }

    /**
     * Resolves the factory lazily on first use and returns the cached one afterwards. Each
     * fallback is tried only if the previous load threw. If the JSR-82 load also fails, its
     * exception is wrapped in a RuntimeException, so public callers see an unchecked failure.
     */
    private static IDeviceFactory getDeviceFactory() {
        if (deviceFactory == null) {
            try {
                deviceFactory = loadAndroidDeviceFactory();
            } catch (Exception e) {
            	Log.i(TAG, "not Android");
                try {
                    deviceFactory = loadBbDeviceFactory();
                } catch (Exception e1) {
                	Log.i(TAG, "not BlackBerry");
                    try {
                        deviceFactory = loadJsr82DeviceFactory();
                    } catch (Exception e2) {
                        throw new RuntimeException(e2);
                    }
                }
            }
        }
        return deviceFactory;
    }

    /**
     * Returns true when the BlackBerry device API class can be found by name, and false when that
     * lookup throws ClassNotFoundException.
     */
    static boolean isBlackberry() {
        boolean res = true;
        try {
            Class.forName("net.rim.device.api.system.Device");
        } catch (ClassNotFoundException e) {
            res = false;
        }
        return res;
    }

    /**
     * Works only if the named class is on the classpath with an accessible no-argument
     * constructor. A missing class, a failed instantiation or a wrong type (ClassCastException)
     * all surface as exceptions, and getDeviceFactory catches these as Exception.
     */
    private static IDeviceFactory loadAndroidDeviceFactory()
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        return (IDeviceFactory) (Class.forName("com.ixrilia.zc.AndroidDeviceFactory").newInstance());
    }

    private static IDeviceFactory loadBbDeviceFactory()
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        return (IDeviceFactory) (Class.forName("com.ixrilia.zc.BbDeviceFactory").newInstance());
    }

    private static IDeviceFactory loadJsr82DeviceFactory()
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        return (IDeviceFactory) (Class.forName("com.ixrilia.zc.Jsr82DeviceFactory").newInstance());
    }

    private static IDeviceFactory deviceFactory;

    private static final String TAG = "IDeviceFactory";
}
