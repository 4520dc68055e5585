/*
 * Opens and runs a Bluetooth RFCOMM stream to a remote device named by a "btspp:" URL. connect
 * turns the twelve hex digits in the URL into a device address. If that address was disconnected
 * recently, it waits out a cool-down. It then calls updateConfiguration, which reads a
 * connect-mode preference and picks a UUID and a way to create the socket, and finally opens the
 * socket and its two streams. read returns frames that start with a length byte, and write sends
 * raw bytes. disconnect closes everything and records the time in a table shared by all instances,
 * so a later connect to that address can wait.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.internal.AndroidLibUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AndroidStreamConnector implements IStreamConnector {

  static final String DEVICE_PREFIX = "Ixrilia";
  
  static final String DEVICE_NAME_JS1_D = "Ixrilia JS1 D";
  
  private static final String TAG = AndroidStreamConnector.class.getSimpleName();
  /**
   * With a value of 1, the loop in connect makes a single attempt, so the retry sleep in that loop
   * never runs.
   */
  private static final int MAX_CONNECTION_ATTEMPTS = 1;
  
  /**
   * 接続試行間のミリ秒単位の時間間隔 - 最初の試行は遅延無し, 2回目の試行は{@value}ミリ秒の遅延, 3回目の試行は{@value}*2ミリ秒の遅延
   */
  private static final int RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS = 1000; 
  
  /*
   * Disconnected時間(ミリ秒) でbluetooth socket 再接続時間かネゴシエーション、sleepに必要時間。
   */
  private static final int MAX_DERAY_TIME_DISCON_TO_CON = 5000;
  /*
   * contain bluetooth addesses with disconnected time and
   * can tell how long elapsed after disconnected
   */
  private static final ConcurrentHashMap<String /* DeviceAddress */, Long /* disconnectedTime */> disconnectedTimeTable_
                     = new ConcurrentHashMap<String, Long>(1);
  /**
   * These static flags are rewritten by updateConfiguration on each connect and read right after
   * it, so all instances share the values from the most recent call.
   */
  private static boolean mIsAPILevelMoreThan10 = false;
  private static boolean mUuidIsNULL = false;
  private static int mConnectMode = 0;


  private BluetoothDevice mDevice;
  private BluetoothAdapter adapter;
  /**
   * connect sets this before socket.connect() and refuses to start while it is non-null,
   * isConnected tests it, and cleanup resets it to null.
   */
  private volatile BluetoothSocket socket;
  private DataInputStream dis_;
  private OutputStream os;
  
  private String name;
  private String uri;

  public static IStreamConnector createInstance(String url, String name) {
    // This prefix test is case-sensitive, while isBtSppUrl ignores case.
    if (!url.startsWith("btspp:")) {
      return null;
    }

    return new AndroidStreamConnector(name, url);
  }

  AndroidStreamConnector(String name, String url) {
    super();
    this.name = name;
    this.uri = url;
    this.adapter = AndroidDeviceFactory.getBluetoothAdapter();
  }

  /**
   * Resolves the remote device from the uri, ex) btspp://123456ABCDEF:1;XXX
   *
   * @return the remote bluetooth device
   * @throws IOException
   */
  BluetoothDevice initBluetoothDevice() throws IOException {
    BluetoothDevice result = null;
    if (uri != null) {
      String mac = null;
      if (isBtSppUrl(uri)) {
        mac = uri.substring(8, 20);
      }

      // format xx:xx:xx:xx:xx:xx
      StringBuffer bfDeviceAddress = new StringBuffer();
      // Puts a colon after each pair except the last, so 123456ABCDEF becomes 12:34:56:AB:CD:EF,
      // which is then uppercased for getRemoteDevice.
      for(int i = 0; i < 6; i++){
        bfDeviceAddress.append( mac.substring(i*2, i*2+2));
        if (i < 5) {
          bfDeviceAddress.append(":");
        }
      }

      // A disabled adapter fails with an IOException before any device lookup.
      if (!adapter.isEnabled()) {
        throw new IOException();
      }

      result =  adapter.getRemoteDevice(bfDeviceAddress.toString().toUpperCase());
    }

    if (result==null) {
      throw new IOException();
    }

    return  result;
  }

  /**
   * @see com.ixrilia.zc.IStreamConnector#getUri()
   */
  @Override
  public String getUri() {
    return uri;
  }

  /**
   * ブルートゥースSPPコネクションを扱うかのチェック
   *
   * @param url
   * @return 扱う場合はtrue、それ以外はfalse
   */
  private boolean isBtSppUrl(String url) {
    return ((url != null) && (url.length() >= 6) &&
            (url.substring(0, 6).equalsIgnoreCase("btspp:")));
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void connect() throws SecurityException, IOException {
    if (socket != null) {
      throw new IOException("illegal state");
    }

    if (getUri() == null) {
      throw new IOException("illegal argument");
    }

    if (mDevice == null) {
      mDevice = initBluetoothDevice();
      if (mDevice == null) {
        throw new IOException();
      }
    }

    // Removes every entry whose disconnect is at least MAX_DERAY_TIME_DISCON_TO_CON old, so the
    // table only keeps addresses still in their cool-down.
    Iterator<Map.Entry<String, Long>> it =  disconnectedTimeTable_.entrySet().iterator();
    long now = SystemClock.elapsedRealtime();
    while (it.hasNext()) {
      if (now - it.next().getValue() >= MAX_DERAY_TIME_DISCON_TO_CON) {
        it.remove();
      }
    }
    
    Long disconnectedTime =  disconnectedTimeTable_.get(mDevice.getAddress());
    if (disconnectedTime != null) {
      // Example: a disconnect 1200 ms ago gives dt 1200, so the thread sleeps 3800 ms before the
      // entry is removed and a socket is opened.
      long dt = SystemClock.elapsedRealtime()-disconnectedTime;
      if (dt < MAX_DERAY_TIME_DISCON_TO_CON) {
        try {
          Log.i(TAG, "connect() wait for " + (MAX_DERAY_TIME_DISCON_TO_CON-dt) + " sec to make sure bluetooth is stabled");
          Thread.sleep(MAX_DERAY_TIME_DISCON_TO_CON-dt);
        } catch (InterruptedException e) {
          // This is thrown before the outer try, so it reaches the caller as a RuntimeException,
          // not converted to an IOException.
          throw new RuntimeException("interrupt:" + e.getMessage());
        }
      }
      disconnectedTimeTable_.remove(mDevice.getAddress());
    }
    
    try {
      IOException lastExptByApi = null;

      ParcelUuid uuid = null;
      // Must run before the UUID choice below, since it refreshes the static mode and flags that
      // choice reads.
      updateConfiguration();
      // The device named by the constant gets a UUID only when mIsAPILevelMoreThan10 holds. Other
      // devices lose theirs only in mode 3, where the reflective constructor then receives a null
      // ParcelUuid.
      if(mDevice.getName().compareTo(DEVICE_NAME_JS1_D) == 0){ //original jt 1-d
        if(mIsAPILevelMoreThan10){
          uuid = new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }
      }else{//A new bluetooth maybe  coming
        if(mIsAPILevelMoreThan10 || !mUuidIsNULL){
          uuid = new ParcelUuid(UUID.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));
        }
      }

      Log.i(TAG , "**** Connecting... ******");
      // A failed attempt nulls socket through cleanupFinally, so the condition only ends the loop
      // early after a successful connect.
      for (int i=0; socket==null  && i<MAX_CONNECTION_ATTEMPTS; i++) {
        if (i > 0) {
          try {
            Thread.sleep(RETRY_CONNECTION_LOOP_SLEEP_MULTIPLE_MS * i);
            // if wait is interrupted, there is no harm in still
            // trying to reconnect at this time
          } catch (InterruptedException ex) { }
        }

        try {
          try {
            // Mode 5 uses the public secure call. The flag uses the insecure call found by
            // reflection. Otherwise the hidden BluetoothSocket constructor is called directly with
            // RFCOMM type and port 1, or port -1 in mode 4.
            if(mConnectMode == 5) {
              socket = mDevice.createRfcommSocketToServiceRecord(uuid.getUuid());
            }else if(mIsAPILevelMoreThan10){
              // createInsecureRfcommSocketToServiceRecordは SdkPlatform Level 10以上のみ。
              Method m = mDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
              socket = (BluetoothSocket) m.invoke(mDevice, uuid.getUuid());
            }else{
              int port = 1;
              if(mConnectMode == 4){
                port = -1;
              }
              Constructor<BluetoothSocket> s = BluetoothSocket.class.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);
              s.setAccessible(true);
              socket =  s.newInstance(BluetoothSocket.TYPE_RFCOMM, -1, false, true, mDevice, port, uuid);
            }
          } catch (InvocationTargetException ex) {
            // An IOException thrown inside the reflected call comes back as an IOException, so the
            // loop records it. Any other reflection failure becomes a RuntimeException, which the
            // outer handler converts to an IOException after cleanup.
            Throwable cause = ex.getCause(); // fence against broken reflection API
            if ((cause != null) && (cause instanceof IOException)) {
              throw new IOException("sock: " + cause.getMessage());
            }
            throw new RuntimeException("sock: " + ex.getMessage());
          } catch (Exception ex) {
            throw new RuntimeException("sock: " + ex.getMessage());
          }
          // Discovery is stopped first because an ongoing scan slows down the connection.
          if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
          }
          socket.connect();
          os = socket.getOutputStream();
          dis_ = new DataInputStream(socket.getInputStream());
          Log.i(TAG , "**** Connected. ******");
        } catch (IOException ex) {
          // Keeps only the latest failure. cleanupFinally closes any streams opened so far and
          // nulls socket.
          lastExptByApi = ex;
          cleanupFinally();
        }
      }

      if (socket == null) {
        Log.i(TAG , "**** Connect failed. ******");
        // Passes on the Bluetooth API's own message when it is non-empty, and otherwise uses a
        // generic message.
        if (lastExptByApi != null) {
          String msg = lastExptByApi.getMessage();
          if ((msg != null) && (msg.length() > 0)) {
            // rethrow the message of the exception from the Bluetooth API
            throw new IOException(msg);
          }
        }
        throw new IOException("connect failed");
      }
    } catch (IllegalArgumentException ex) {
      cleanupFinally();
      throw new IOException("failed:" + ex.getMessage());
    } catch (SecurityException ex) {
      cleanupFinally();
      throw ex;
    } catch (RuntimeException ex) {
      cleanupFinally();
      throw new IOException("failed:" + ex.getMessage());
    }
  }

  @Override
  public void disconnect() throws IOException {
    // With nothing connected this is a no-op, and no disconnect time is recorded.
    if (socket == null) {
      return;
    }
    cleanup();
    // Keyed by address, so the next connect to this device from any instance waits out the rest of
    // the 5000 ms cool-down.
    disconnectedTimeTable_.put(mDevice.getAddress(), SystemClock.elapsedRealtime());
  }

  @Override
  public boolean isConnected(){
    return (socket != null);
  }

  @Override
  public String getName() {
     return name;
  }

  /**
   * Async読み込みは常にIOExceptionとなる
   */
  @Override
  public boolean supportsAsyncReading() {
    return false;
  }

  @Override
  public void setAsyncReadListener(IAsyncReadListener readListener) throws IOException {
     // async reading is not supported
     throw new IOException();
  }

  @Override
  public byte[] read(byte[] buf) throws IOException {
    return streamRead(buf);
  }

  @Override
  public void write(byte[] bytes) throws IOException {
    streamWrite(bytes);
  }

  /**
   * Reads one frame: a length byte followed by that many bytes, returned with the length in slot
   * 0. Example: a length byte of 3 with a 2-byte target allocates a 4-byte array, fills slots 1 to
   * 3 and sets slot 0 to 3. A caller array that is large enough is reused, so bytes past resLen +
   * 1 keep their old contents.
   */
  private byte[] streamRead(byte[] target) throws IOException {
    int resLen = -1 ;
    byte[] ba = new byte[1];
    // End of stream gives null, which the reader takes as the end of the connection.
    if (dis_.read(ba) < 0) {
      return null;
    }
    // Masking keeps the length in 0..255, so the negative check never fires.
    resLen = (ba[0] & 0xff);

    if (resLen < 0) {
      return null;
    }
    if (target == null || target.length < (resLen + 1)) {
      target = new byte[resLen + 1]; // add space for the length byte
    }
    if(socket != null) {
        // readFully blocks until resLen bytes arrive and throws EOFException if the stream ends
        // first.
        dis_.readFully(target, 1, resLen);
    }
    target[0] = (byte)resLen;
    return target;
  }
  /**
   *
   * 後処理の順序: 受信 -> 送信 -> コネクション
   *
   * @throws IOException
   */
  private void cleanup() throws IOException {
    // Every close is attempted even if an earlier one fails, and each field is nulled either way.
    // Only the last failure is thrown, and only after all three steps.
    IOException exRet = null;
    if (dis_ != null) {
      // reader must be closed first
      try {
        dis_.close();
      } catch (IOException ex) {
         ex.printStackTrace();
          exRet = ex;
      }
      dis_ = null;
    }
    if (os != null) {
      // writer must be closed before the connection
      try {
        os.close();
      } catch (IOException ex) {
         ex.printStackTrace();
          exRet = ex;
      }
      os = null;
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ex) {
          ex.printStackTrace();
          exRet = ex;
      }
      socket = null;
    }
    if (exRet != null) {
      throw exRet;
    }
  }

  /**
   * ファイナリ部をカプセル化
   */
  private void cleanupFinally() {
    // Used on failure paths, where an error while closing must not replace the exception being
    // reported.
    try {
      cleanup();
    } catch (IOException ex) {
      Log.i(TAG, "cleanup failed", ex);
    }
  }

  private void streamWrite(byte[] data) throws IOException {
    os.write(data);
  }
  
  /*
   * Reads the connect mode preference and sets the UUID and socket creation flags.
   */
  static final void updateConfiguration(){

    boolean needReflection = false;
    mUuidIsNULL = false;


    // Any value other than 1 to 5 takes the default branch and keeps both flags false.
    mConnectMode = AndroidLibUtil.getIntSharedPreference("connect-mode");
    Log.i(TAG, "CONNECT-METHOD: " + mConnectMode);

    switch (mConnectMode) {
    case 1:
      mUuidIsNULL = false;
      break;
    case 2:
      mUuidIsNULL = false;
      // Modes 2, 3 and 4 set needReflection, which keeps mIsAPILevelMoreThan10 false below, so
      // connect uses the hidden constructor.
      needReflection = true;
      break;
    case 3:
      mUuidIsNULL = true; 
      needReflection = true;
      break;
    case 4:
      mUuidIsNULL = false;
      needReflection = true;
      break;
    case 5:
      mUuidIsNULL = false;
      break;
    default:
      break;
    }
    
    if (mUuidIsNULL && !needReflection) {
      Log.e(TAG, "Failed configuration.");
      throw new RuntimeException("illegal mode");
    }

    mIsAPILevelMoreThan10 = false;
    // GINGERBREAD_MR1 is API level 10, so the flag is true on API 10 and above unless reflection
    // was requested.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) && !needReflection) {
      mIsAPILevelMoreThan10 = true;
    }
  }

}
