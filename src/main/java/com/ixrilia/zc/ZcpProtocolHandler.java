package com.ixrilia.zc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The ZcpProtocolHandler parses the descriptors retrieved from the Ixrilia's HID Service and processes the
 * appropriate input reports. It listens for incoming input reports and can interact with the
 * Controller implementation in order to fire the appropriate events.
 */
class ZcpProtocolHandler implements Runnable, IAsyncReadListener {
    //Name of reader thread
    private  static final String THREAD_NAME = ZcpProtocolHandler.class.getName();

    //Zcp Message Header byte values
    private static final byte THDR_DATA_OUTPUT = (byte) 0xA2;
    private static final byte THDR_DATA_INPUT = (byte) 0xA1;

    //The min packet size for each known report type
    private static final int MIN_VERSION_PACKET_SIZE = 45;
    private static final int MIN_BUTTON_META_DATA_PACKET_SIZE = 37;
    private static final int MIN_CONFIG_PACKET_SIZE = 7;
    private static final int MIN_BATTERY_PACKET_SIZE = 4;
    private static final int MIN_BUTTON_PACKET_SIZE = 8;
    private static final int MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE = 5;
    private static final int MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE = 7;
    private static final int MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE = 11;
    private static final int MIN_PROTOCOL_VERSION_PACKET_SIZE = 8;

    //The number of keys that can be reported simultaneously
    private static final int NUM_KEYS_PER_REPORT = 6;

    //The start index of the key data in the input report
    private static final int KEY_START_INDEX = 2;

    //The value used to indicate there are no keys down on the current report
    private static final short KEYCODE_ERROR_ROLLOVER = (short) 0xFF;
    private static final short KEYCODE_NO_EVENT = (short) 0xFE;

    private static final int IO_EXCEPTION = -2;
    private static final int END_OF_STREAM = -1;
    private static final int NORMAL_READ = 0;

    private static final int SET_DEVICE_NAME_MSG_LENGTH = 35;
    private static final String UTF8_ENCODING_STR = "UTF-8";
    private static final int MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR = 31;
    private static final byte OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME = 0x18;
    private static final byte OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT = 0x1D;
    private static final long OUTPUT_REPORT_TIMEOUT_MS = 2500;
    private static final byte CONFIG_COMPLETE = (byte) 0xFF;
    private static final byte CONFIG_BUTTON_COUNT = 1;
    private static final byte CONFIG_TWO_AXIS_JOYSTICK_COUNT = 2;
    private static final byte CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE = 3;
    private static final byte CONFIG_BATTERY_MAX_LEVEL = 14;
    private static final byte CONFIG_BATTERY_MIN_LEVEL = 15;
    private static final byte CONFIG_BATTERY_WARNING_LEVEL = 16;
    private static final byte MESSAGE_TYPE_MASK = (byte) 0xF0;
    private static final byte HANDSHAKE_MESSAGE_TYPE = (byte) 0x00;
    private static final byte INPUT_REPORT_BATTERY = 0x11;
    private static final byte INPUT_REPORT_ID_IXRILIA_VERSION = 0x03;
    private static final byte INPUT_REPORT_ID_BUTTON_META_DATA = 0x04;
    private static final byte INPUT_REPORT_ID_CONFIG_RESPONSE = 0x05;
    private static final byte INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT = -3;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT = 0x08;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT = 0x09;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT = 0x0A;
    private static final byte INPUT_REPORT_ID_BUTTONS = 0x07;
    private static final byte INPUT_REPORT_ID_BUTTONS_2 = 28;
    private static final byte INPUT_REPORT_ID_PROTOCOL_VERSION = 0x1B;
    private static final long TIMEOUT_MS = 15 * 1000;

    private static final long JOIN_CHECK_ALIVE_MS = 250L;
    
    private volatile boolean validationComplete;
    private volatile boolean isValidConnection;

    private Timer timer;

    private Configuration configuration;
    private Controller controller;

    //Objects/Arrays Maintained for efficiency
    private final short[] oldButtonsDown1 = new short[7];
    private final short[] oldButtonsDown2 = new short[7];
    private final short[] newButtonsDown = new short[NUM_KEYS_PER_REPORT];
    private final Object connectionValidationLock = new Object();
    private Throwable connectionException = null;
    private byte[] rawPacket;
    private byte[] packet;
    private int packetSize;
    private IStreamConnector connector;
    private Thread thread;

    private final Object sendLock = new Object();
    private volatile int lastHandshakeResult;
    private volatile boolean isWaitingLastHandshake;
    
    //Stop condition
    private volatile boolean shouldRun = true;

    //Lock for forcing object to wait until a stop condition has been set
    private Object shouldRunLock = new Object();

    private int curConfigAnalogueId_;
    private int cLastX;
    private int cLastY;

    /**
     * Creates a new ZcpProtocolHandler Object.
     *
     * @param controller  The controller that created this handler.
     * @param connector The connector that this handler will use to listen
     *                 for input reports on.
     */
    public ZcpProtocolHandler(Controller controller, IStreamConnector connector) {
        this.controller = controller;
        this.thread = new Thread(this, THREAD_NAME);
        this.connector = connector;

        for (int i = 0; i < oldButtonsDown1.length; ++i) {
            oldButtonsDown1[i] = KEYCODE_NO_EVENT;
        }
        for (int i = 0; i < oldButtonsDown2.length; ++i) {
            oldButtonsDown2[i] = KEYCODE_NO_EVENT;
        }

        this.configuration = new Configuration();
        this.timer = new Timer();
    }

    /**
     * Returns a boolean value indicating if this protocol handler is currently
     * connected to a Ixrilia or not.
     *
     * <p>
     *   Returns <code>true</code> if this protocol handler is currently connected
     *   to a Ixrilia;  otherwise, it returns <code>false</code>.
     * </p>
     */
    public boolean isConnected() {
        return this.connector != null && this.connector.isConnected() && isValidConnection;
    }

    /**
     * Starts this ZcpProtocolHandler object.
     */
    public void start() throws IOException {
        thread.start();
    }

    /**
     * Stops this ZcpProtocolHandler Object.
     */
    public void stop() throws IOException {
        synchronized (shouldRunLock) {
            shouldRun = false;
            shouldRunLock.notify();
        }

        connector.disconnect();
    }

    private void safeStop() {
        try {
            this.stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins this thread on the thread's returning safely from #run()
     *
     * @param timeoutMS the timeout targer to wait for prior to aborting the join.
     * @param lock      the lock to wait on
     *
     * @throws InterruptedException if this joining thread was itself interrupted
     */
    public void join(long timeoutMS, Object lock) throws InterruptedException {
        // The thread is polled every 250 ms, so a timeout of 1000 waits at most about four
        // intervals. The caller must already hold the lock it passes in, or wait() throws.
        long realWaitTime = 0;
        while (realWaitTime < timeoutMS && thread.isAlive()) {
            lock.wait(JOIN_CHECK_ALIVE_MS);
            realWaitTime += JOIN_CHECK_ALIVE_MS;
        }
        if (thread.isAlive()) {
            System.err.println(getClass().getName() +
                ":Failed to join() with reader thread; reader thread did not properly exit");
        }
    }

    /**
     * @return the Throwable, if any, that caused the reading thread to abort, or null
     *         if the thread exited normally
     */
    public Throwable getConnectionException() {
        return this.connectionException;
    }

    public void run() {
        // Connect failures are stored for getConnectionException before stopping; an IOException
        // that comes after a stop was requested is treated as a normal shutdown.
        this.connectionException = null;
        boolean asyncReading = false;

        try {
            asyncReading = this.connector.supportsAsyncReading();
            if (asyncReading) {
                this.connector.setAsyncReadListener(this);
            }
            this.connector.connect();
        } catch (SecurityException se) {
            this.connectionException = se;
            this.safeStop();
        } catch (IOException ioe) {
            if (shouldRun) {
                this.connectionException = ioe;
                this.safeStop();
            }
        }

        // If nothing completes validation within 15 seconds, the timer stops the handler.
        if (shouldRun) {
            TimerTask validationTimeout = new TimerTask() {
                public void run() {
                    if (!validationComplete) {
                        safeStop();
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            };
            this.timer.schedule(validationTimeout, TIMEOUT_MS);
        }

        // If we can't do asynchronous reading, we'll have to poll for
        // incoming data.
        if (!asyncReading) {
            while (shouldRun) {
                // Check if the reader should run
                int readResult = readPacket();

                // shouldRun is checked again after the blocking read, because stop() disconnects
                // the connector and makes the read fail; that failure must not be reported.
                if (!shouldRun) {
                    // Reader should not run. Let it die.
                    break;
                }

                if (readResult == NORMAL_READ) {
                    processPacket();
                } else {
                    processNonNormalRead(readResult);
                }
            }
        } else {
            // If we can read asynchronously, we just block here and wait
            // for the ZcpProtocolHandler thread to be stopped. The
            // listener thread will receive asynchronous events and call
            // the relevant methods on the ZcpProtocolHandler.
            synchronized (shouldRunLock) {
                // In async mode this thread only waits; stop() sets shouldRun to false and
                // notifies this lock to release it.
                while (shouldRun) {
                    try {
                        shouldRunLock.wait();
                    } catch (InterruptedException ie) {
                        // Ignore...
                    }
                }
            }
        }
        // A disconnection event fires only if a connection event could have been fired, meaning
        // the connection was validated and found valid.
        if (!this.validationComplete) {
            this.setValidConnection(false);
        }
        else {
            if (this.isValidConnection) {
                this.controller.fire_disconnectionEvent();
            }
        }
    }

    private void processNonNormalRead(int readResult) {
        switch (readResult) {
            case END_OF_STREAM:
                if (shouldRun) {
                    this.safeStop();
                }
                break;
            case IO_EXCEPTION:
                if (shouldRun) {
                    this.safeStop();
                }
                break;
            default:
                if (shouldRun) {
                    this.safeStop();
                }
                // Any result other than end of stream or an I/O error is a programming error, so
                // it throws after stopping.
                throw new IllegalStateException();
        }
    }

    public void readError(int readResult) {
        switch (readResult) {
            case END_OF_STREAM:
                readResult = END_OF_STREAM;
                break;
            case IO_EXCEPTION:
                readResult = IO_EXCEPTION;
                break;
            default:
                throw new IllegalStateException();
        }
        processNonNormalRead(readResult);
    }

    public int dataRead(byte[] data, int pos, int length) {
        int startPos = pos;
        int endPos = pos + length;

        // Each record is one length byte followed by that many payload bytes, so 3,0xA1,0x11,0x05
        // is a single record of three bytes.
        while (pos < endPos) {
            if (data[pos] < 0) {
                processNonNormalRead(END_OF_STREAM);
                break;
            }
            // A leading byte with the high bit set reads as a negative length, which ends the
            // stream rather than being used as a size.
            if (pos + data[pos] >= endPos) {
                // A record whose payload runs past the end of this chunk is left unread; the
                // returned count excludes it so the caller can hand it over again with more data.
                break;
            }
            // Read length
            packetSize = data[pos++];

            // Check to see if the data will fit into the current buffer
            if (packet == null || packet.length < packetSize) {
                // allocate new buffer
                packet = new byte[packetSize];
            }
            System.arraycopy(data, pos, packet, 0, packetSize);
            pos += packetSize;

            processPacket();
        }

        // Return how much was used
        return pos - startPos;
    }

    private int readPacket() {
        try {
            this.rawPacket = this.connector.read(rawPacket);
        } catch (IOException ioe) {
            return IO_EXCEPTION;
        }
        if (this.rawPacket == null || this.rawPacket.length == 0) {
            // A missing packet is treated as the end of the stream.
            return END_OF_STREAM;
        }

        // The first byte is the payload length, so the copied packet starts after it and never
        // includes the length byte itself.
        packetSize = this.rawPacket[0];
        // A negative length, or one longer than the bytes actually read, cannot be trusted and
        // ends the stream.
        if (packetSize < 0 || packetSize > this.rawPacket.length - 1) {
            return END_OF_STREAM;
        }

        // Check to see if the data will fit into the current buffer
        if (packet == null || packet.length < packetSize) {
            // allocate new buffer
            packet = new byte[packetSize];
        }

        System.arraycopy(rawPacket, 1, packet, 0, packetSize);
        return NORMAL_READ;
    }

    @SuppressWarnings("fallthrough")
    private void processPacket() {
        if (packetSize == 0) {
            // Do nothing for empty packets
            return;
        }

        // Read in the current ReportID.
        int reportId;

        // Only packets with the input header carry report ids; everything else is checked below
        // for a handshake reply.
        if (this.packet[0] == THDR_DATA_INPUT) {
            if (packetSize < 2) {
                return;
            }
            // Drop the packet if it's not one of the always-handled report ids and we're not in a valid connection
            if (!this.validationComplete) {
                if ((this.packet[1] != INPUT_REPORT_ID_IXRILIA_VERSION) &&
                    (this.packet[1] != INPUT_REPORT_ID_BUTTON_META_DATA) &&
                    (this.packet[1] != INPUT_REPORT_ID_CONFIG_RESPONSE) &&
                    (this.packet[1] != INPUT_REPORT_ID_PROTOCOL_VERSION)) {
                    return;
                }
            }
            else {
                // After a failed validation every report is dropped, even the configuration ones.
                if (!this.isValidConnection) {
                    return;
                }
            }

            reportId = this.packet[1];
            switch (reportId) {
                // Report id -3 is the byte 0xFD as a signed Java byte; it shares the 8-bit parser
                // and also skips events when the position has not changed.
                case INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT:
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT: {
                    // See if the length so far is adequate
                    if (packetSize < MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE) {
                        break;
                    }

                    // The top bit of the port byte is masked off, so port ids range from 0 to 127.
                    byte portId = (byte) (this.packet[KEY_START_INDEX] & 0x7F);

                    // Z1 devices do not support subdevices, so make sure that this is coming from
                    // the operative device id and do nothing if not.
                    if (controller.getType() == Controller.TYPE_JS1 &&
                        portId != 0) {
                        break;
                    }

                    byte xValue = getInt8(this.packet, KEY_START_INDEX + 1);
                    byte yValue = getInt8(this.packet, KEY_START_INDEX + 2);
                    // The same min/max pair is passed for both axes, so X and Y are assumed to
                    // share one range.
                    int minValue = configuration.getMinJoystickValue(portId);
                    int maxValue = configuration.getMaxJoystickValue(portId);

                    if (reportId == INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT) {
                        // cLastX and cLastY are compared only on the continuous report, so the
                        // plain 8-bit report always fires even when the position repeats.
                        if (((xValue == cLastX) && (yValue == cLastY))) {
                            break;
                        }

                        cLastX = xValue;
                        cLastY = yValue;
                    }

                    controller.fire_joystickMoved(portId, xValue, yValue,
                                                  minValue, maxValue, minValue, maxValue);
                    break;
                }

                // This case and the 32-bit one declare no block, so portId, xValue and yValue are
                // shared with the 8-bit case's scope rules; the 32-bit case reuses the portId
                // declared here.
                case INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT:
                    // See if the length so far is adequate
                    if (packetSize < MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE) {
                        break;
                    }

                    byte portId = (byte) (this.packet[KEY_START_INDEX] & 0x7F);

                    // Z1 devices do not support subdevices, so make sure that this is coming from
                    // the operative device id and do nothing if not.
                    if (controller.getType() == Controller.TYPE_JS1) {
                        if (portId != 0) {
                            break;
                        }
                    }

                    // Sixteen-bit values are read big-endian and signed, so bytes 0xFF,0x38 give
                    // -200.
                    short xValue = getInt16(this.packet, KEY_START_INDEX + 1);
                    short yValue = getInt16(this.packet, KEY_START_INDEX + 3);
                    int minValue = configuration.getMinJoystickValue(portId);
                    int maxValue = configuration.getMaxJoystickValue(portId);
                    controller.fire_joystickMoved(portId, xValue, yValue,
                                                  minValue, maxValue, minValue, maxValue);
                    break;

                case INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT:
                    // See if the length so far is adequate
                    if (packetSize < MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE) {
                        break;
                    }

                    portId = (byte) (this.packet[KEY_START_INDEX] & 0x7F);

                    // Z1 devices do not support subdevices, so make sure that this is coming from
                    // the operative device id and do nothing if not.
                    if (controller.getType() == Controller.TYPE_JS1) {
                        if (portId != 0) {
                            break;
                        }
                    }

                    // Thirty-two-bit values are big-endian, so bytes 0x00,0x00,0x01,0x00 give 256.
                    int xValue32 = getInt32(this.packet, KEY_START_INDEX + 1);
                    int yValue32 = getInt32(this.packet, KEY_START_INDEX + 5);
                    int minPid = configuration.getMinJoystickValue(portId);
                    int maxPid = configuration.getMaxJoystickValue(portId);
                    controller.fire_joystickMoved(portId, xValue32, yValue32,
                                                  minPid, maxPid, minPid, maxPid);
                    break;

                // The second button bank is handled only for controllers whose type is not 0; on
                // type 0 it is ignored.
                case INPUT_REPORT_ID_BUTTONS_2:  // secondary button bank pressed.
                case INPUT_REPORT_ID_BUTTONS:    //Primary Button bank pressed
                    //Assign the appropriate storage based on the report id
                    if (packetSize < MIN_BUTTON_PACKET_SIZE) {
                        break;
                    }

                    // packet[0] = header; packet[1] = report id; packet[2...7] = keys
                    short[] oldButtonsDown;
                    // Each bank keeps its own previous state, so presses on one bank never release
                    // keys held on the other.
                    if (this.packet[1] == INPUT_REPORT_ID_BUTTONS) {
                        //If there is only one report on this device,
                        // treat it as a generic Ixrilia button.
                        oldButtonsDown = oldButtonsDown1;
                    } else {
                        //If there are multiple buttons reports on this device,
                        // treat the second report as second device
                        // control and care about controller type.
                        if (controller.getType() != Controller.TYPE_JS1) {
                            oldButtonsDown = oldButtonsDown2;
                        } else {
                            break;
                        }
                    }

                    //Read in the keys from the packet.
                    for (int i = 0, j = KEY_START_INDEX;
                         j < (NUM_KEYS_PER_REPORT + KEY_START_INDEX); ++i, ++j) {

                        newButtonsDown[i] = getUint8(this.packet, j);
                    }

                    int oldKeysIndex = 0;
                    int newKeysIndex = 0;

                    // Iterate through all the new keys, and fire events for each
                    // new key that exists. In the process, also remove those keys
                    // from the oldKeysDown array.
                    while ((newKeysIndex < NUM_KEYS_PER_REPORT)) {
                        if (newButtonsDown[newKeysIndex] == KEYCODE_NO_EVENT) {
                            break; // no more keys in this report
                        } else if (newButtonsDown[newKeysIndex] == KEYCODE_ERROR_ROLLOVER) {
                            //Ignore key_error_rollover scenario as
                            // described in HID spec.
                            newButtonsDown[newKeysIndex] = KEYCODE_NO_EVENT;
                            newKeysIndex++;
                        }
                        else
                        {
                            if (newButtonsDown[newKeysIndex] >
                                oldButtonsDown[oldKeysIndex]) {
                                // old key has been released.
                                //   fire bogus keyEvent until finds oldkey match
                                controller.fire_buttonReleased(oldButtonsDown[oldKeysIndex]);
                                // -1 -- reevaluate again for oldkey match
                                newKeysIndex--;
                                oldKeysIndex++; //go to next oldKey
                            } else if (newButtonsDown[newKeysIndex] <
                                       oldButtonsDown[oldKeysIndex]) {
                                // new key has been pressed
                                controller.fire_buttonPressed(newButtonsDown[newKeysIndex]);
                            } else {
                                // old == new key pressed from a previous state.
                                oldKeysIndex++;
                            }

                            //go to the next newKeysDown entry
                            newKeysIndex++;
                        }
                    }

                    // Flush out remaining keys.
                    // These keys that have not been matched are assumed to have
                    // been released.
                    while (oldKeysIndex < NUM_KEYS_PER_REPORT) {
                        if (oldButtonsDown[oldKeysIndex] ==
                            KEYCODE_NO_EVENT) {
                            break;
                        }

                        controller.fire_buttonReleased(oldButtonsDown[oldKeysIndex]);
                        oldKeysIndex++;
                    }

                    //Cache new state to the appropriate array.
                    for (int i = 0; i < NUM_KEYS_PER_REPORT; ++i) {
                        oldButtonsDown[i] = newButtonsDown[i];
                    }

                    break;

                case INPUT_REPORT_ID_BUTTON_META_DATA:
                    if (packetSize < MIN_BUTTON_META_DATA_PACKET_SIZE) {
                        break;
                    }

                    // Metadata config report
                    short id = getUint8(this.packet, KEY_START_INDEX);
                    short gameAction = getUint8(this.packet, KEY_START_INDEX + 1);
                    short labelLength = getUint8(this.packet, KEY_START_INDEX + 2);
                    // The label length is clamped to the bytes that are actually present, so a
                    // label length past the packet end cannot overrun it.
                    String label = getString(this.packet, KEY_START_INDEX + 3,
                                             Math.min(labelLength, packetSize - (KEY_START_INDEX + 3)));
                    // A metadata report for a button id beyond the configured count is ignored, so
                    // the button count must be configured before the labels arrive.
                    if (id < configuration.getButtonCount()) {
                        configuration.setButtonGameAction(id, gameAction);
                        configuration.setButtonLabel(id, label);
                    }

                    break;

                case INPUT_REPORT_ID_PROTOCOL_VERSION:

                    if (packetSize < MIN_PROTOCOL_VERSION_PACKET_SIZE)
                        break;

                    //Read in Bluetooth report protocol version
                    //
                    // Note that these entries are read in as BIG ENDIAN. Also note that
                    //  the integer sizes here are twice as large as necessary, but because
                    //  Java does not support unsigned shorts, it is necessary
                    //  to keep them as integers.
                    int majorVersion = getUint16(this.packet, KEY_START_INDEX);
                    int minorVersion = getUint16(this.packet, KEY_START_INDEX + 2);
                    int patchVersion = getUint16(this.packet, KEY_START_INDEX + 4);

                    this.configuration.setProtocolVersionMajor(majorVersion);
                    this.configuration.setProtocolVersionMinor(minorVersion);
                    this.configuration.setProtocolVersionRevision(patchVersion);

                    break;

                case INPUT_REPORT_ID_IXRILIA_VERSION:
                    // Read in the device version and info report.
                    // Bail out when it is too small to hold the basic info
                    if (packetSize < MIN_VERSION_PACKET_SIZE) {
                        break;
                    }

                    // Read in firmware version
                    //
                    // Note that these entries are read in as BIG ENDIAN. Also note that
                    //  the integer sizes here are twice as large as necessary, but because
                    //  Java does not support unsigned shorts, it is necessary
                    //  to keep them as integers.
                    majorVersion = getUint16(this.packet, KEY_START_INDEX);
                    minorVersion = getUint16(this.packet, KEY_START_INDEX + 2);
                    patchVersion = getUint16(this.packet, KEY_START_INDEX + 4);

                    this.configuration.setFirmwareVersionMajor(majorVersion);
                    this.configuration.setFirmwareVersionMinor(minorVersion);
                    this.configuration.setFirmwareVersionRevision(patchVersion);

                    // Read in BTMI Platform ID
                    int platformId = getUint16(this.packet, KEY_START_INDEX + 6);
                    this.configuration.setPlatformId(platformId);

                    // Read in BTMI Model ID
                    int modelId = getUint16(this.packet, KEY_START_INDEX + 8);
                    this.configuration.setModelId(modelId);

                    // Read in the model string (length follows)
                    short modelNameLength = getUint8(this.packet, KEY_START_INDEX + 10);
                    String modelName = getString(this.packet, KEY_START_INDEX + 11,
                                                 Math.min(modelNameLength, packetSize - (KEY_START_INDEX + 11)));
                    this.configuration.setModelName(modelName);

                    break;

                case INPUT_REPORT_BATTERY:
                    if (packetSize < MIN_BATTERY_PACKET_SIZE) {
                        break;
                    }

                    // Read in the battery levels
                    int batteryLevel = getUint16(this.packet, KEY_START_INDEX);

                    int maximumBatteryLevel = configuration.getMaximumBatteryLevel();
                    int warningBatteryLevel = configuration.getWarningBatteryLevel();
                    int minimumBatteryLevel = configuration.getMinimumBatteryLevel();

                    // The level is clamped into the configured minimum and maximum before it is
                    // reported, so the listener never sees a value outside them.
                    if (batteryLevel < minimumBatteryLevel) {
                        batteryLevel = minimumBatteryLevel;
                    } else if (batteryLevel > maximumBatteryLevel) {
                        batteryLevel = maximumBatteryLevel;
                    }

                    controller.fire_batteryUpdate(batteryLevel, maximumBatteryLevel,
                                                  warningBatteryLevel, minimumBatteryLevel);

                    break;

                case INPUT_REPORT_ID_CONFIG_RESPONSE:
                    if (packetSize < MIN_CONFIG_PACKET_SIZE) {
                        break;
                    }

                    byte variable_id = this.packet[KEY_START_INDEX];
                    // Every configuration value is a signed big-endian 32-bit number that follows
                    // the one-byte variable id.
                    int value = getInt32(this.packet, KEY_START_INDEX + 1);

                    switch (variable_id) {
                        case CONFIG_BUTTON_COUNT:
                            configuration.setButtonCount(value);
                            break;

                        case CONFIG_TWO_AXIS_JOYSTICK_COUNT:
                            configuration.setJoystickCount(value);
                            // The joystick count resets the index, so the bits-per-sample reports
                            // that follow are given to joysticks 0, 1, 2 and so on in order of
                            // arrival.
                            curConfigAnalogueId_ = 0;
                            break;

                        case CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE:
                            configuration.setJoystickBitsPerSample(curConfigAnalogueId_++, value);
                            break;

                        case CONFIG_BATTERY_MAX_LEVEL:
                            configuration.setMaximumBatteryLevel(value);
                            break;

                        case CONFIG_BATTERY_MIN_LEVEL:
                            configuration.setMinimumBatteryLevel(value);
                            break;

                        case CONFIG_BATTERY_WARNING_LEVEL:
                            configuration.setWarningBatteryLevel(value);
                            break;

                        // The completion marker is compared as the byte 0xFF, which is -1 once
                        // signed, so it matches only a 0xFF id byte.
                        case CONFIG_COMPLETE:
                            if (!validationComplete) {
                                // Extra configuration is written before the connection is marked
                                // valid, so setup commands go out before the connection event
                                // fires.
                                configureConnection();
                                setValidConnection(configuration.isValid());
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    // do nothing by default
                    break;
            }

        } else if ((this.packet[0] & MESSAGE_TYPE_MASK) == HANDSHAKE_MESSAGE_TYPE) {
            synchronized (sendLock) {
                byte hid_header_code = this.packet[0];

                switch (hid_header_code) {
                    case Controller.HANDSHAKE_SUCCESSFUL:
                    case Controller.HANDSHAKE_NOT_READY:
                    case Controller.HANDSHAKE_ERR_INVALID_REPORT_ID:
                    case Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST:
                    case Controller.HANDSHAKE_ERR_INVALID_PARAMETER:
                    case Controller.HANDSHAKE_ERR_UNKNOWN:
                    case Controller.HANDSHAKE_ERR_FATAL:
                        // Known result codes keep their unsigned value, which setDeviceLocalName
                        // checks for success.
                        this.lastHandshakeResult = this.packet[0] & 0xFF;
                        break;
                    default:
                        this.lastHandshakeResult = Controller.RESULT_UNKNOWN_HANDSHAKE;
                }

                this.isWaitingLastHandshake = false;
                sendLock.notify();
            }
        }
    }

    /**
     * Indicates whether or not this connection supports the set
     * device friendly name message
     *
     * @return true this connection's protocol has been validated and
     * the set device local name is supported by this connection
     */
    boolean supportsSetDeviceLocalNameMessageRequest() {
        // Model 3 units with firmware 1.0 are refused; firmware 1.1 and later can be renamed.
        if (this.configuration.getModelId() == 3 &&
            (this.configuration.getFirmwareVersionMajor() == 1) &&
            (this.configuration.getFirmwareVersionMinor() == 0)) {
            return false;
        } else {
            // The protocol must be 1.1 or later, so 1.0 is refused while 1.1 and 2.0 are accepted.
            return ((this.configuration.getProtocolVersionMajor() > 1) ||
                    ((this.configuration.getProtocolVersionMajor() == 1) &&
                     (this.configuration.getProtocolVersionMinor() >= 1)));
        }
    }

    private byte[] validateAndFormatDeviceLocalName(String newDeviceLocalName) {

        // A null name throws NullPointerException here; a name made only of whitespace is refused.
        if (newDeviceLocalName.trim().length() <= 0) {
            throw new IllegalArgumentException();
        }

        byte[] nameBytes;

        try {
            nameBytes = newDeviceLocalName.getBytes(UTF8_ENCODING_STR);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException();
        }

        // The limit is counted in UTF-8 bytes and not in characters, so 16 two-byte characters (32
        // bytes) are refused.
        if (nameBytes.length > MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR) {
            throw new IllegalArgumentException();
        }

        return nameBytes;
    }

    /**
     * Sets the device local name on the bluetooth stacks that
     * support device naming
     *
     * @param newDeviceLocalName the new name to set the local device name to
     * @return <code>true </code> if everything went OK
     *         during the attempt to change the device friendly name
     * @throws IllegalStateException if invoked from a connection whose protocol
     *                               is too low to support this functionality
     */
    boolean setDeviceLocalName(String newDeviceLocalName) {

        if (!this.supportsSetDeviceLocalNameMessageRequest()) {
            throw new IllegalStateException();
        }

        byte[] nameBytes = validateAndFormatDeviceLocalName(newDeviceLocalName);

        // The buffer holds the length byte plus 35 message bytes: header, report id, name length,
        // up to 31 name bytes and a final zero.
        byte[] setDeviceFriendlyNameMessageMsg = new byte[SET_DEVICE_NAME_MSG_LENGTH + 1];

        setDeviceFriendlyNameMessageMsg[0] = SET_DEVICE_NAME_MSG_LENGTH;
        setDeviceFriendlyNameMessageMsg[1] = THDR_DATA_OUTPUT;
        setDeviceFriendlyNameMessageMsg[2] = OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME;
        setDeviceFriendlyNameMessageMsg[3] = (byte) nameBytes.length;

        //copy over the user specified device friendly name bytes
        System.arraycopy(nameBytes, 0, setDeviceFriendlyNameMessageMsg, 4, nameBytes.length);

        //the last byte is always 0
        setDeviceFriendlyNameMessageMsg[setDeviceFriendlyNameMessageMsg.length - 1] = (byte) 0x00;

        try {
            if (sendMessageWaitOnHandshakeResponse(
                    setDeviceFriendlyNameMessageMsg, OUTPUT_REPORT_TIMEOUT_MS) == Controller.HANDSHAKE_SUCCESSFUL) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private synchronized int sendMessageWaitOnHandshakeResponse(byte[] message, long timeout)
        throws IOException {

        // Only one message waits for a handshake at a time; later senders block on this method
        // until the one before them has taken its reply or given up.
        synchronized (sendLock) {
            try {
                try {
                    while (this.isWaitingLastHandshake) {
                        sendLock.wait();
                    }
                } catch (InterruptedException ie) {
                    IOException ex = new IOException();
                    ex.initCause(ie);
                    throw ex;
                }

                this.isWaitingLastHandshake = true;

                try {
                    // A write failure stops the handler but is not rethrown, so the caller then
                    // waits the full timeout and gets a "timeout" IOException.
                    this.connector.write(message);
                } catch (IOException ex) {
                    if (this.shouldRun) {
                        this.safeStop();
                    }
                }

                try {
                    // A single timed wait is used, so a notify from another thread can end it
                    // early and is then seen as a timeout if no reply has come in.
                    sendLock.wait(timeout);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }

                if (this.isWaitingLastHandshake) {
                    throw new IOException("timeout");
                }

                return this.lastHandshakeResult;
            } finally {
                this.isWaitingLastHandshake = false;
                sendLock.notify();
            }
        }
    }

    private void configureConnection()
    {
        if (!this.shouldRun)
            return;
        // Only BlackBerry stacks need extra configuration
        if (DeviceFactory.isBlackberry()) {
            configureConnectionBlackberry();
        }
    }

    private void configureConnectionBlackberry()
    {
        // Older firmware on model 3 gets two separate configuration reports,
        // everything else gets a single one.
        if ((this.configuration.getModelId() == 3) &&
            (this.configuration.getFirmwareVersionMajor() <= 1) &&
            (this.configuration.getFirmwareVersionMinor() < 1)) {
            try {
                byte[] enableAxis = {0x04, THDR_DATA_OUTPUT, 0x06, 0x08, 0x00};
                this.connector.write(enableAxis);
                byte[] setPrecision = {0x04, THDR_DATA_OUTPUT, 0x06, (byte)0xFD, 0x01};
                this.connector.write(setPrecision);
            } catch (IOException ex) {
                if (this.shouldRun) {
                    this.safeStop();
                }
            }
        } else {
            try {
                byte[] disableShake = {0x04, THDR_DATA_OUTPUT, 0x19, 0x01, (byte)0xF4};
                this.connector.write(disableShake);
            } catch (IOException ex) {
                if (this.shouldRun) {
                    this.safeStop();
                }
            }
        }
    }

    /**
     * Validation is settled only once; later calls, including the one made when run() ends, change
     * nothing.
     */
    private void setValidConnection(boolean validConnection) {
        synchronized(this.connectionValidationLock) {
            // Make sure validation is done only once
            if (this.validationComplete) {
                return;
            }

            this.validationComplete = true;
            this.isValidConnection = validConnection;

            if (this.isValidConnection) {
                controller.setConfiguration(this.configuration);
            }
            else {
                // An invalid device stops the handler, which disconnects the connector, so the
                // same connector can connect again.
                if (this.shouldRun) {
                    this.safeStop();
                }
            }

            this.connectionValidationLock.notifyAll();
            // The timeout timer is cancelled so a validation that has already finished is not
            // followed by a stop when the timeout fires.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }

        if (this.isValidConnection) {
            this.controller.fire_connectionEvent(this.configuration);
        }
    }

    public void waitForValidation() throws InterruptedException {
        // The flag is checked again after every wakeup, so a spurious wakeup does not return
        // before validation is done. It is checked under the lock that setValidConnection
        // notifies with, so a validation completing just before the wait is not missed.
        synchronized(this.connectionValidationLock) {
            while (!this.validationComplete) {
                this.connectionValidationLock.wait();
            }
        }
    }

    /**
     * Returns a boolean value indicating if this protocol handler has validated that the device connected
     * to it implements the Ixrilia communication protocol and can be used. <code>false</code> is returned
     * if the device looks like a Ixrilia but some portions of the ixrilia protocol could not be validated.
     *
     * <p>
     *   Returns <code>true</code> if this protocol handler believes that the device is a Ixrilia.
     * </p>
     */
    public boolean isValidConnection() {
        return this.isValidConnection;
    }


    /*************************Utility Methods*************************************/

    private static byte getInt8(byte[] buffer, int pos){
        return buffer[pos];
    }

    private static short getUint8(byte[] buffer, int pos){
        return (short) (buffer[pos] & 0xFF);
    }

    private static short getInt16(byte[] buffer, int pos)
    {
        short value = 0;
        value += (buffer[pos + 1] & 0xFF) << (8 * 0);
        value += (buffer[pos + 0] & 0xFF) << (8 * 1);
        return value;
    }

    private static int getUint16(byte[] buffer, int pos){
        int value = 0;
        value += (buffer[pos + 1] & 0xFF) << (8 * 0);
        value += (buffer[pos + 0] & 0xFF) << (8 * 1);
        return value;
    }

    private static int getInt32(byte[] buffer, int pos){
        int value = 0;
        value += (buffer[pos + 3] & 0xFF) << (8 * 0);
        value += (buffer[pos + 2] & 0xFF) << (8 * 1);
        value += (buffer[pos + 1] & 0xFF) << (8 * 2);
        value += (buffer[pos + 0] & 0xFF) << (8 * 3);
        return value;
    }

   private static String getString(byte[] data, int offset, int length) {
       try {
           return new String(data, offset, length, "UTF-8");
       }
       catch (UnsupportedEncodingException e) {
       }
       return null;
   }

    IStreamConnector getConnector() {
        return this.connector;
    }

    private boolean requiredVersionCheck( int Major, int Minor, int Revision) {
        int ProtocolMajor = configuration.getProtocolVersionMajor();
        int ProtocolMinor = configuration.getProtocolVersionMinor();
        int ProtocolRevision = configuration.getProtocolVersionRevision();
        if (ProtocolMajor < Major) {
            return false;
        }
        if (ProtocolMajor == Major) {
            if (ProtocolMinor < Minor) {
                return false;
            }
            if (ProtocolMinor == Minor) {
                if (ProtocolRevision < Revision) {
                    return false;
                }
            }
        }
        return true;
    }

    public int sendDigitalOutputReport(boolean[] pinSetting) throws IOException {
        // Digital output needs protocol 1.2.3 or later; nothing is sent when the version is lower.
        if (!requiredVersionCheck(1,2,3)) {
            return Controller.RESULT_PROTOCOL_VERSION_MISMATCH;
        }
        byte[] msg = new byte[9];
        msg[0] = 8;
        msg[1] = THDR_DATA_OUTPUT;
        msg[2] = OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT;
        int j = 0;
        // Pin numbers start at offset 3, unused slots are padded with 0xFE
        for(int i=0;i<4; i++) {
            if(pinSetting[i]) {
               msg[j+3] = (byte) i;
               j++;
            }
        }
        while (j < NUM_KEYS_PER_REPORT) {
            msg[j+3] = (byte) 254;
            j++;
        }
        return sendMessageWaitOnHandshakeResponse(msg, OUTPUT_REPORT_TIMEOUT_MS);
    }
}
