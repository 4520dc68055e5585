/*
 * Connects to a paired Bluetooth LE button device through a vendor GATT library and turns its
 * input characteristics into controller button events. connect() registers a broadcast receiver,
 * asks the library to connect to the ZCP service, and blocks on this object's monitor for up to
 * ten seconds. The receiver then runs the rest of the handshake: it reads the characteristic list,
 * stores the input and output handles, enables notifications, builds a Configuration and sets the
 * state to CONNECTED, which wakes connect(). After that, the GATT callback stub decodes input
 * reports into press and release events, and sendDigitalOutputReport writes output bits to the
 * stored output handle.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.ixrilia.zc.event.ButtonEvent;
import com.motorola.bluetoothle.BluetoothGatt;
import com.motorola.bluetoothle.IBluetoothGattCallback;
import com.ixrilia.internal.AndroidLibUtil;

import java.io.IOException;

/**
 * GATT(LE)コネクタのモトローラRAZR版です。
 */
class MotorolaRazrGattConnector extends EventAdapter {
    /**
     * Not final because the constructor appends the identity hash, so log lines from separate
     * instances can be told apart.
     */
    private String TAG = "BLE";
    // 機器リスト情報。
    private BluetoothDevice mDevice;
    private String mUri;
    private String mName;
    private Controller mController;
    private static final int ZCP_CONNECT_TIMER = 10000; // ZCP接続タイムアウト.
    
    /**
     * Read by the receiver, the GATT callback and the delayed runnables as well as by callers, so
     * each step of the handshake checks it before acting.
     */
    private State mGattState = State.DISCONNECTED;
    private BluetoothGatt mGattService;
    
    private static final int ZCP_INPUT = 0;
    private static final int ZCP_OUTPUT = 1;
    private static final int ZCP_INPUT2 = 2;
    /**
     * Characteristic handles found during the handshake, indexed by ZCP_INPUT, ZCP_OUTPUT and
     * ZCP_INPUT2; a null slot means the device did not report that characteristic.
     */
    private final String[] mZcpHandles = new String[3];
    private static final String UUID_ZCP = "5f860120-3f99-11e2-9eac-0002a5d5c51b";
    private static final String UUID_ZCP_INPUT = "0000de01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_OUTPUT = "0000de02-0000-1000-8000-00805f9b34fb";
    private static final String UUID_ZCP_INPUT2 = "0000de05-0000-1000-8000-00805f9b34fb";


    /**
     * Set only once the connection event has fired, so a disconnect broadcast is passed on to the
     * controller only for a connection the controller was told about.
     */
    private boolean mConfigCompleted;
    /**
     * Button bits from the last input report, with bit n standing for button index n;
     * updateDigitalInput compares each new report against it to find edges.
     */
    private int mButtonBitState;
    
    public MotorolaRazrGattConnector(BluetoothDevice device, String uri, String name) {
        TAG += "@" + hashCode();
        
        // The code treats a device with no Bluetooth class as an LE device; a classic device or an
        // unbonded one makes construction fail with a RuntimeException.
        boolean isLeDevice = (device.getBluetoothClass() == null);
        Log.i(TAG, "DEV-CHECK: LE=" + isLeDevice);
        if (!isLeDevice || device.getBondState() != BluetoothDevice.BOND_BONDED) {
            // LE機器ではない、またはペアリングされていない。
            throw new RuntimeException();
        }
        
        this.mDevice = device;
        this.mUri = uri;
        this.mName = name;
    }
    
    void setController(Controller controller){
        mController = controller;
    }

    public String getName() {
        return mName;
    }
    
    public String getUri() throws IOException {
        return mUri;
    }
    
    /**
     * Blocks the calling thread until the receiver reaches CONNECTED or ten seconds pass,
     * whichever comes first. On timeout the method returns without an exception, so callers must
     * check isConnected() to know whether the handshake finished.
     */
    public void connect() throws SecurityException, IOException {
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new IOException("Device is not paired.");
        }
        if (mGattState != State.DISCONNECTED) {
            throw new IOException("Already connected.");
        }
     
        // Falls back to the current activity's Application when the library utility has none,
        // because registerReceiver needs a Context.
        Application application = AndroidLibUtil.getApplication();
        if (application == null) {
            application = IxriliaActivityManager.getActivity().getApplication();
        }
        
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE");
            intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
            // The receiver is registered before the GATT connect starts, so the early
            // GATT_CONNECTED and characteristics broadcasts are not missed.
            application.registerReceiver(mBroadcastReceiver, intentFilter);
            
            Log.i(TAG, "Connecting to " + mName);
            // The monitor is held around wait() so that the receiver can notifyAll() on the same
            // object; wait() releases the monitor while it sleeps, which lets the receiver's
            // synchronized block run.
            synchronized (this) {
                mGattService = new BluetoothGatt(application);
                String[] uuid_list = mGattService.getGattPrimaryServices(mDevice);
                if (uuid_list != null){
                    for(int idx = 0 ; idx < uuid_list.length ; idx++){
                        Log.i(TAG, "SERVICE:"+uuid_list[idx]);
                        if(uuid_list[idx].equalsIgnoreCase(UUID_ZCP)){
                            // The state must be CONNECTING before connectGatt, because the
                            // receiver ignores GATT_CONNECTED and characteristics broadcasts in
                            // any other state.
                            mGattState = State.CONNECTING;
                            if(mGattService.connectGatt(mDevice, UUID_ZCP, mGattServiceCallback)){
                                try {
                                    // A timeout and an interrupt are handled alike; the state left
                                    // by the receiver alone decides the outcome in the finally
                                    // block.
                                    wait(ZCP_CONNECT_TIMER);
                                } catch (InterruptedException e) {
                                    ;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Connection failed.");
        } finally {
            // Any ending other than CONNECTED (no ZCP service, connectGatt returning false, a
            // timeout or an exception) unregisters the receiver and tears the link down. The state
            // is forced to DISCONNECTED so that a later connect() passes its state check, and a
            // characteristics broadcast that arrives late is ignored.
            if (mGattState != State.CONNECTED) {
                try {
                    application.unregisterReceiver(mBroadcastReceiver);
                } catch (Exception e) {
                    ;
                }
                disconnect();
                mGattState = State.DISCONNECTED;
            }
        }
    }

    /**
     * CONNECTING counts as connected, so disconnect() also cancels an attempt still in progress;
     * DISCONNECTING counts as not connected, so a second disconnect() returns at once.
     */
    public boolean isConnected() {
        boolean ret;
        switch (mGattState) {
            case CONNECTING:
            case CONNECTED:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
    
    /**
     * Only asks the library to close the link and moves to DISCONNECTING; DISCONNECTED is set
     * later by the GATT_DISCONNECTED broadcast or by connect()'s cleanup.
     */
    public void disconnect() throws IOException {
        if (!isConnected()) return;
        
        Log.i(TAG, "Disconnecting from " + mName);
        synchronized (this) {
            try {
                mGattState = State.DISCONNECTING;
                Log.i(TAG, "- invoke close.");
                mGattService.disconnectGatt(mDevice, UUID_ZCP);
            }
            catch(Exception e){
            }
            finally {
                // Clearing the service makes the delayed runnables and sendDigitalOutputReport
                // skip their work after a disconnect, even if the library call above threw.
                mGattService = null;
            }
        }
    }

    /**
     * Packs the first four entries of outputStates into the low four bits of one byte, with entry
     * n at bit n; for example {true,false,true,false} gives 0x05. The array must have at least
     * four entries. Returns RESULT_NOT_CONNECTED unless the handshake has finished, and returns
     * HANDSHAKE_ERR_UNSUPPORTED_REQUEST when no output characteristic was found.
     */
    public int sendDigitalOutputReport(boolean[] outputStates) throws IOException {
        synchronized (this) {
            if (mGattService != null && mGattState == State.CONNECTED) {
                if (mZcpHandles[ZCP_OUTPUT] != null){
                    byte data = 0;
                    for(int idx = 0 ; idx < 4 ; idx++){
                        if (outputStates[idx]){
                            data |= (1 << idx);
                        }
                    }
                    byte[] value = new byte[]{data};
                    Log.i(TAG, "DigitalOutput:"+Integer.toHexString(data));
                    try {
                        if (!mGattService.writeGattCharacteristicValue(mDevice, UUID_ZCP, mZcpHandles[ZCP_OUTPUT], value, 1)) {
                            return Controller.HANDSHAKE_ERR_FATAL;
                        }
                        return Controller.HANDSHAKE_SUCCESSFUL;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return Controller.HANDSHAKE_ERR_FATAL;
                    }
                }
                else {
                    return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
                }
            }
            return Controller.RESULT_NOT_CONNECTED;
        }
    }

    /**
     * Stream-style reading and writing are not offered by this connector, so all three methods
     * below always throw; input arrives only as button events from the GATT callbacks.
     */
    public void setAsyncReadListener(IAsyncReadListener asyncReadListener) throws IOException {
        throw new IOException();
    }

    public byte[] read(byte[] b) throws IOException {
        throw new IOException();
    }

    public void write(byte[] b) throws IOException {
        throw new IOException();
    }

    public boolean supportsAsyncReading() throws IOException {
        return false;
    }
    

    /**
     * Bluetoothの状態変化を検知する。
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, action);
            
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || !device.equals(mDevice)) return;
            
            if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED".equals(action)) {
                if (mGattService == null || mGattState != State.CONNECTING) return;
                boolean isConnectSuccess = intent.getBooleanExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CONNECT_RESULT", false);
                
                // The characteristic read is posted 250 ms later on the main looper and not issued
                // from inside the broadcast; its result arrives as GATT_CHARACTERISTICS_GET.
                if (isConnectSuccess) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A disconnect within the delay has cleared the service.
                            final BluetoothGatt gattService = mGattService;
                            if (gattService != null) gattService.readGattCharacteristics(device, UUID_ZCP);
                        }
                    }, 250);
                }
                else
                {
                    try {
                        Log.i(TAG, "Connection failed.");
                        // A failed connect only starts a disconnect here; connect() still waits
                        // until its timeout and then cleans up, because nothing notifies it.
                        disconnect();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
            else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED".equals(action)) {
                Log.i(TAG, "Disconnected from " + mName);
                
                // This is the only place in this class, apart from connect()'s cleanup, where the
                // state returns to DISCONNECTED, so a new connect() is possible after it.
                mGattState = State.DISCONNECTED;
        
                if (mConfigCompleted) {
                    mController.fire_disconnectionEvent();
                    mConfigCompleted = false;
                }
        
                Application application = AndroidLibUtil.getApplication();
                if (application == null) {
                    application = IxriliaActivityManager.getActivity().getApplication();
                }
                
                // The receiver unregisters itself, so each connect() must register it again, which
                // connect() does.
                application.unregisterReceiver(mBroadcastReceiver);
            }
            else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET".equals(action)) {
                if (mGattService == null || mGattState != State.CONNECTING) return;
                
                // The UUID and handle arrays are read as parallel lists, where entry idx of one
                // belongs with entry idx of the other.
                final String [] uuid_list = intent.getStringArrayExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_UUIDS");
                final String [] handle_list = intent.getStringArrayExtra("com.motorola.bluetoothle.bluetoothgatt.extra.CHARCATERISTICS_HANDLE");
                
                // キャラクタリスティック一覧.
                for(int idx = 0 ; idx < handle_list.length ; idx++){
                    // UUIDs are compared exactly and case-sensitively here, unlike the
                    // case-insensitive service match in connect().
                    if (UUID_ZCP_INPUT.equals(uuid_list[idx])){
                        Log.v(TAG, "- INPUT: ["+uuid_list[idx]+"]");
                        mZcpHandles[ZCP_INPUT] = handle_list[idx];
                    }
                    else if (UUID_ZCP_OUTPUT.equals(uuid_list[idx])){
                        Log.v(TAG, "- OUTPUT: ["+uuid_list[idx]+"]");
                        mZcpHandles[ZCP_OUTPUT] = handle_list[idx];
                    }
                    else if (UUID_ZCP_INPUT2.equals(uuid_list[idx])){
                        Log.v(TAG, "- INPUT2: ["+uuid_list[idx]+"]");
                        mZcpHandles[ZCP_INPUT2] = handle_list[idx];
                    }
                    else {
                        Log.v(TAG, "- unknown: ["+uuid_list[idx]+"]");
                    }
                }
                
                // Writing the two-byte little-endian value 1 to an input characteristic's
                // configuration descriptor asks the device to send notifications; each write is
                // delayed 250 ms and skipped if the service has been cleared by then.
                if (mZcpHandles[ZCP_INPUT] != null){
                    // DEノーティフィケーション設定.
                    Handler h1 = new Handler(Looper.getMainLooper());
                    h1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] value0 = new byte[]{1, 0};
                            final BluetoothGatt gattService = mGattService;
                            if (gattService != null) gattService.writeGattConfigurationDesc(device, UUID_ZCP, mZcpHandles[ZCP_INPUT], value0, value0.length);
                        }
                    }, 250);
                }

                if (mZcpHandles[ZCP_INPUT2] != null){
                    // DEノーティフィケーション設定2.
                    Handler h2 = new Handler(Looper.getMainLooper());
                    h2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] value0 = new byte[]{1, 0};
                            final BluetoothGatt gattService = mGattService;
                            if (gattService != null) gattService.writeGattConfigurationDesc(device, UUID_ZCP, mZcpHandles[ZCP_INPUT2], value0, value0.length);
                        }
                    }, 250);
                }

                Configuration configuration = new Configuration();

                // The device type is taken from which input characteristic exists: INPUT gives the
                // six-button layout, and INPUT2 alone gives the ten-button layout. If both exist,
                // INPUT wins.
                if (mZcpHandles[ZCP_INPUT] != null){
                    // バージョンコード L2D0604Z.
                    Log.d(TAG, "TYPE L2D0604Z");
                    configuration.setModelName("JM1-L2D0604Z");
                    configuration.setPlatformId(10);
                    configuration.setModelId(0);
                    configuration.setFirmwareVersionMajor(1);
                    configuration.setFirmwareVersionMinor(0);
                    configuration.setFirmwareVersionRevision(0);
                    configuration.setButtonCount(6);
                    configuration.setButtonGameAction(0, ButtonEvent.BUTTON_1);
                    configuration.setButtonGameAction(1, ButtonEvent.BUTTON_2);
                    configuration.setButtonGameAction(2, ButtonEvent.BUTTON_3);
                    configuration.setButtonGameAction(3, ButtonEvent.BUTTON_4);
                    configuration.setButtonGameAction(4, ButtonEvent.BUTTON_5);
                    configuration.setButtonGameAction(5, ButtonEvent.BUTTON_6);
                    configuration.setButtonLabel(0, "1");
                    configuration.setButtonLabel(1, "2");
                    configuration.setButtonLabel(2, "3");
                    configuration.setButtonLabel(3, "4");
                    configuration.setButtonLabel(4, "5");
                    configuration.setButtonLabel(5, "6");
                }
                else if (mZcpHandles[ZCP_INPUT2] != null){
                    // バージョンコード L2D1000Z.
                    Log.d(TAG, "TYPE L2D1000Z");
                    configuration.setModelName("JM1-L2D1000Z");
                    configuration.setPlatformId(10);
                    configuration.setModelId(1);
                    configuration.setFirmwareVersionMajor(1);
                    configuration.setFirmwareVersionMinor(0);
                    configuration.setFirmwareVersionRevision(0);
                    configuration.setButtonCount(10);
                    configuration.setButtonGameAction(0, ButtonEvent.BUTTON_1);
                    configuration.setButtonGameAction(1, ButtonEvent.BUTTON_2);
                    configuration.setButtonGameAction(2, ButtonEvent.BUTTON_3);
                    configuration.setButtonGameAction(3, ButtonEvent.BUTTON_4);
                    configuration.setButtonGameAction(4, ButtonEvent.BUTTON_5);
                    configuration.setButtonGameAction(5, ButtonEvent.BUTTON_6);
                    configuration.setButtonGameAction(6, ButtonEvent.BUTTON_7);
                    configuration.setButtonGameAction(7, ButtonEvent.BUTTON_8);
                    configuration.setButtonGameAction(8, ButtonEvent.BUTTON_9);
                    configuration.setButtonGameAction(9, ButtonEvent.BUTTON_10);
                    configuration.setButtonLabel(0, "1");
                    configuration.setButtonLabel(1, "2");
                    configuration.setButtonLabel(2, "3");
                    configuration.setButtonLabel(3, "4");
                    configuration.setButtonLabel(4, "5");
                    configuration.setButtonLabel(5, "6");
                    configuration.setButtonLabel(6, "7");
                    configuration.setButtonLabel(7, "8");
                    configuration.setButtonLabel(8, "9");
                    configuration.setButtonLabel(9, "10");
                }
                else {
                    Log.d(TAG, "TYPE unknown");
                    // With neither input handle the state stays CONNECTING and no notify happens,
                    // so connect() waits out its timeout and then tears the connection down.
                    return;
                }
                
                Log.i(TAG, "Connected to " + mName);
                // The state changes before notifyAll, so the woken connect() sees CONNECTED in its
                // finally block and keeps the receiver registered.
                mGattState = State.CONNECTED;

                synchronized(MotorolaRazrGattConnector.this){
                    MotorolaRazrGattConnector.this.notifyAll();
                }
                
                mController.setConfiguration(configuration);
                mController.fire_connectionEvent(configuration);
                
                // Resetting the bit state means the first input report after connecting fires a
                // press for every button already held down.
                mButtonBitState = 0;
                mConfigCompleted = true;
            }
            else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ".equals(action)) {
            }
            else if ("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE".equals(action)) {
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };
    
    
    /**
     * Library callback stub that receives input reports. It only decodes reports from the two
     * stored input handles and ignores any other handle.
     */
    private IBluetoothGattCallback.Stub mGattServiceCallback = new IBluetoothGattCallback.Stub() {
        @Override
        public void indicationGattCb(BluetoothDevice device, String service,
                String handle, String[] values) throws RemoteException {
            Log.i(TAG, "IndicationGatt");
            if ((mZcpHandles[ZCP_INPUT] != null && mZcpHandles[ZCP_INPUT].equals(handle)) ||
                (mZcpHandles[ZCP_INPUT2] != null && mZcpHandles[ZCP_INPUT2].equals(handle))){
                int digitalInput = 0;
                try {
                    // Indication values arrive as hex text in values[0]; "3", for example, gives
                    // 0x3, which is buttons 0 and 1. Unparsable text leaves 0, so all held buttons
                    // are reported released.
                    digitalInput = Integer.parseInt(values[0], 16);
                }
                catch(NumberFormatException ex){
                }
                updateDigitalInput(digitalInput);
            }
        }

        @Override
        public void notificationGattCb(BluetoothDevice device, String service,
                String handle, byte[] value) throws RemoteException {
            Log.i(TAG, "NotificationGatt");
            // Here handle is dereferenced directly, unlike the null-guarded check in
            // indicationGattCb above.
            if (handle.equals(mZcpHandles[ZCP_INPUT]) || handle.equals(mZcpHandles[ZCP_INPUT2])){
                int digitalInput = 0;
                for(int idx = 0 ; idx < value.length ; idx++){
                    // Bytes are assembled little-endian: {0x05, 0x02} gives 0x0205, which is
                    // buttons 0, 2 and 9 down.
                    digitalInput += (value[idx] & 0xff) << (idx * 8);
                }
                updateDigitalInput(digitalInput);
            }
        }
        
        /**
         * ボタン入力状態更新処理。
         * @param digitalInput 入力bit
         */
        private void updateDigitalInput(int digitalInput) {
            Log.i(TAG, "DigitalInput:" + Integer.toHexString(digitalInput));
            // Checks all 32 bits against the previous report. For example, a previous report of
            // 0x01 and a new one of 0x02 fire a release of button 0 and then a press of button 1.
            for (int idx = 0; idx < 32; idx++) {
                int mask = (1 << idx);
                int check = (mask & digitalInput);
                if (check != 0 && (mButtonBitState & mask) == 0) {
                    // OFF→ON (press).
                    mController.fire_buttonPressed(idx);
                } else if (check == 0 && (mask & mButtonBitState) != 0) {
                    // ON→OFF (release).
                    mController.fire_buttonReleased(idx);
                }
            }
            // Stored after the loop, so every edge is judged against the whole previous report
            // rather than a partly updated one.
            mButtonBitState = digitalInput;
        }
    };


    /**
     * Connection lifecycle: connect() moves DISCONNECTED to CONNECTING, the receiver moves it to
     * CONNECTED, disconnect() moves it to DISCONNECTING, and the disconnect broadcast moves it
     * back to DISCONNECTED.
     */
    enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }
}
