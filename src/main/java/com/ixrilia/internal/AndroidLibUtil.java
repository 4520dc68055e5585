/*
 * Finds the running Application by reflection on android.app.ActivityThread and caches it, then
 * uses it to open another package's context and read that package's shared preferences and private
 * files. A caller on a thread without a Looper has the lookup posted to the main looper and blocks
 * until a _syncObject flag is cleared; a caller on a thread with a Looper does the lookup
 * directly. Failures are logged and turn into sentinel return values.
 */
package com.ixrilia.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public final class AndroidLibUtil {
    public static final String KEY_CONNECT_MODE = "connect-mode";
    public static final int MAX_CONNECT_MODE   = 5;
    public static final String PREFERENCE_FILE = "preference";
    /**
     * Package whose preferences and files the readers below open.
     */
    public static final String SHARED_APP_NAME = "com.ixrilia.android.js1.quickstart";
    private static final String TAG = AndroidLibUtil.class.getSimpleName();
    /**
     * Stays null while reflection fails, so every getApplication call retries the lookup.
     */
    private static Application mCurrentApplication = null;

    /**
     * One-shot flag: hasLock is true until the posted runnable calls unlock.
     */
    static class _syncObject {
        private boolean spinLock = true;
        
        public _syncObject()
        {}
        
        public void unlock()
        {
            spinLock = false;
        }
        
        public boolean hasLock()
        {
            return spinLock;
        }
    }
    /**
     * Returns the current Android application
     */
    public static final Application getApplication() {
        if( mCurrentApplication == null ) {
            
            // No Looper on this thread: run the lookup on the main looper and wait for it here.
            if( Looper.myLooper() == null ) {
                final _syncObject lock = new _syncObject(); 
                final Looper mainLooper = Looper.getMainLooper();
                Handler handler = new Handler(mainLooper);
                handler.post( new Runnable() {
                    public void run()
                    {
                        try {
                            getApplicationInner();
                            
                            // The flag is cleared and notify called while holding the monitor that
                            // the waiter holds around its check.
                            synchronized( lock ) {
                                try {
                                    lock.unlock();
                                    lock.notify();
                                }
                                catch( Exception e ) {}
                            }
                        } catch( Exception e ) {
                            
                        }
                    }
                } );
                synchronized( lock ) {
                    while( lock.hasLock() ) {
                        try {
                            // The 100 ms timeout makes the loop recheck the flag even without a
                            // notify; the loop also absorbs spurious wakeups.
                            lock.wait( 100 );
                        }
                        catch( Exception e ) {
                        }
                    }
                }
            } else {
                getApplicationInner();
            }
        }
        
        return mCurrentApplication;
    }
    
    private static final void getApplicationInner()
    {
        Class<?> activityThreadClass;
        Object activityThread;
        try {
            // currentActivityThread is static, so the receiver passed to invoke is ignored;
            // getApplication is then called on the returned thread object.
            activityThreadClass = Class.forName("android.app.ActivityThread");
            activityThread = activityThreadClass.getMethod(
                    "currentActivityThread", (Class[]) null).invoke(activityThreadClass,
                    (Object[]) null);
            mCurrentApplication = (Application) activityThreadClass.getMethod("getApplication",
                    (Class[]) null).invoke(activityThread, (Object[]) null);
        } catch( ExceptionInInitializerError e ) {
            Log.e( TAG, e.toString() );
        } catch( LinkageError e ) {
            Log.e( TAG, e.toString() );
        } catch( Exception e ) {
            Log.e( TAG, e.toString() );
        }
    }
    /**
     * Returns an int value from the shared preferences of the shared app.
     * 
     * @param key The key for the return value to be retrieved.
     * @return The value or -2 on error, -1 if the value could not be found.
     */
    public static int getIntSharedPreference(String key) {
        // Stays -2 if any step throws, such as a null application or a missing package; getInt
        // gives -1 when the key is absent.
        int value = -2;
        try {
            Application app = getApplication();
            Context sharedContext = app.createPackageContext(SHARED_APP_NAME,
                    Context.CONTEXT_RESTRICTED);

            SharedPreferences settings = sharedContext.getSharedPreferences(PREFERENCE_FILE,
                    Context.MODE_PRIVATE);
            value = settings.getInt(key, -1);
        } catch( Exception e ) {
            Log.e( TAG, e.toString() );
        }
        return value;
    }
    /**
     * Opens the shared input file.
     * 
     * @param name The name of the shared input file.
     * @return FileInputStream instance or null if file not found.
     */
    public static FileInputStream getSharedInputFile(String name) {
        FileInputStream fis = null;
        try {
            Application app = getApplication();
            Context sharedContext = app.createPackageContext( SHARED_APP_NAME,
                    Context.CONTEXT_RESTRICTED );
            
            File file = sharedContext.getFileStreamPath( name );
            if( file.exists() == false ) {
            	// Absent file yields null; an exception below also leaves fis null.
            	return null;
            }
            
            // openFileInput accepts only a bare name, so the path is cut back to file.getName().
            fis = sharedContext.openFileInput( file.getName() );
        } catch( Exception e ) {
            Log.e( TAG, e.toString() );
        }
        return fis;
    }
}
