package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * A Controller represents a Ixrilia Controller which could be used in an application.
 * A Controller must be bound to a particular Ixrilia device with {@link #connect}.
 * Ixrilia controllers are available through the {@link DeviceSearch} object.
 * 
 */
public final class Controller {
	/**
	 * An unknown version of joystick, assumed to support only JS1 command set.
	 */
	public static final int TYPE_JS1 = 0;
	/**
	 * The GP1 controller.
	 */
	public static final int TYPE_GP1 = 1;

	// Controllers tracking
	/**
	 * Controller number one. This tag is defined for future use and not used in the
	 * current version of the library; id of the controller can be used to identify
	 * controllers instead.
	 */
	public static final int CONTROLLER_1 = 1;

	/**
	 * Controller number two. This tag is defined for future use and not used in the
	 * current version of the library; id of the controller can be used to identify
	 * controllers instead.
	 */
	public static final int CONTROLLER_2 = 2;

	// Buttons
	/**
	 * Game button up.
	 */
	public static final int GAME_UP = 1;

	/**
	 * Game button down.
	 */
	public static final int GAME_DOWN = 2;

	/**
	 * Game button left.
	 */
	public static final int GAME_LEFT = 3;

	/**
	 * Game button right.
	 */
	public static final int GAME_RIGHT = 4;

	/**
	 * Game button fire.
	 */
	public static final int GAME_FIRE = 5;

	/**
	 * Game button A. This button can be placed anywhere depending on model of the controller.
	 */
	public static final int GAME_A = 6;

	/**
	 * Game button B. This button can be placed anywhere depending on model of the controller.
	 */
	public static final int GAME_B = 7;

	/**
	 * Game button C. This button can be placed anywhere depending on model of the controller.
	 */
	public static final int GAME_C = 8;

	/**
	 * Game button D. This button can be placed anywhere depending on model of the controller.
	 */
	public static final int GAME_D = 9;

	// Handshake error codes
	/**
	 * An error code which indicates that connection was not established
	 * for an unknown reason.
	 */
	public static final int RESULT_UNKNOWN_HANDSHAKE = -2;

	/**
	 * An error code which indicates that the Java SDK version is not
	 * compatible with the firmware version on the controller.
	 */
	public static final int RESULT_PROTOCOL_VERSION_MISMATCH = -3;

	/**
	 * An error code which indicates that the controller is not connected.
	 */
	public static final int RESULT_NOT_CONNECTED = -1;

	static final boolean DEBUG = false;

	/**
	 * The library version.
	 */
	private static String libraryVersion;

	/**
	 * An error code which indicates some unrecoverable error in the controller firmware.
	 * The controller should be restarted to return to normal.
	 */
	public static final int HANDSHAKE_ERR_FATAL = 15;

	/**
	 * An error code which indicates some unrecoverable error in the controller firmware.
	 */
	public static final int HANDSHAKE_ERR_UNKNOWN = 14;

	/**
	 * An error code which indicates the invalid parameter in the request packet
	 * was sent by a host to a controller.
	 */
	public static final int HANDSHAKE_ERR_INVALID_PARAMETER = 4;

	/**
	 * An error code which indicates that request packet
	 * was requesting an undefined operation.
	 */
	public static final int HANDSHAKE_ERR_UNSUPPORTED_REQUEST = 3;

	/**
	 * An error code which indicates that report packet was corrupted or has invalid structure. 
	 */
	public static final int HANDSHAKE_ERR_INVALID_REPORT_ID = 2;

	/**
	 * An error code which indicates that the Controller is not ready to operate properly.
	 */
	public static final int HANDSHAKE_NOT_READY = 1;

	/**
	 * The connection is established; the Controller is operating in a Java-aware mode.
	 */
	public static final int HANDSHAKE_SUCCESSFUL = 0;

    /**
	 * The identification code of the controller.
	 */
	private int id;

    /**
     * Fixed at construction; only TYPE_JS1 or TYPE_GP1 pass the constructor check.
     */
    final private int type_;

	/**
	 * A table of OUT pins for the connected MC1 controller.
	 * Is used to send request to the controller to change its digital outputs.
	 */
	private final boolean[] digitalOutputState4_ = new boolean[4];

	/**
	 * Set only through setConfiguration; stays null until something assigns it.
	 */
	private Configuration configuration;
	/* Event adapter is used for custom connection only */
	private EventAdapter eventAdapter_;
	/**
	 * Guards the three listener lists and every fire_ method, so listeners are never called while
	 * the list is being changed. Listener callbacks run while this lock is held.
	 */
	private final Object eventListenerLock = new Object();
	// This field is never to be null!
	private final Object connectionLock = new Object();

	// Listeners
	/**
	 * The list of {@link IStatusListener}s assigned to the controller.
	 */
	private Vector<IStatusListener> statusListenerList = null;
	/**
	 * The list of {@link IButtonListener}s assigned to the controller.
	 */
	private Vector<IButtonListener> buttonListenerList = null;
	/**
	 * The list of {@link IJoystickListener}s assigned to the controller.
	 */
	private Vector<IJoystickListener> joystickListenerList = null;

	/**
	 * Volatile so a change from the application thread is seen by the thread firing events without
	 * taking a lock.
	 */
	private volatile boolean  isEnabled = true; // Visibility: joystick thread, application control thread
	
	/** Connection data. Protected by connectionLock */
	private ZcpProtocolHandler reader = null;

	/** Indicates whether recent disconnect initiated by user. See {@link #disconnect}. */
	private boolean isUnexpectedDisconnect = true;

	/**
	 * Constructs a Controller object with a given id and the specified type.
	 * 
	 * @param id
	 *            the user-defined identification for the controller object
	 * @param controllerType
	 *            the type of the controller to construct (from a set of known controller
	 *            types).
	 * @throws IllegalArgumentException
	 *             if the id is not positive or the type is invalid or unknown
	 */
	public Controller(
		int id,
		int controllerType) {
		super();
		// Zero and negative ids are rejected; a valid id is always at least 1.
		if (id <= 0) {
			throw new IllegalArgumentException("id:" + id);
		}
		// Any type other than the two known codes is refused here, so later code can assume one of
		// them.
		if (controllerType != TYPE_JS1 && controllerType != TYPE_GP1) {
			throw new IllegalArgumentException("type:" + controllerType);
		}
		this.id = id;
		this.type_ = controllerType;
	}

	/**
	 * Constructs a Controller object with a given id and the type
	 * {@link #TYPE_JS1}.
	 * 
	 * @param id
	 *  the user-defined identification for the controller object
	 */
    public Controller(int id) {
        this(id, TYPE_JS1);
    }

    int getType() {
    	return type_;
    }
	/**
	 * Returns the controller configuration. 
	 * 
	 * @return {@link Configuration} object, which consists of
	 *  the controller configuration.
	 *  If the controller is not connected and no
	 *  controller configuration was explicitly
	 *  provided, returns <b>null</b>.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	void setConfiguration(Configuration cfg) {
		this.configuration = cfg;
	}
	/** 
	 * Sets whether the controller will fire events.
	 * When a Controller object is disabled (enabled = false),
	 * it will not fire any status, button, or joystick events.
	 * 
	 * @param enabled <code>true</code> to enable the controller;
	 *			 <code>false</code> to disable the controller.
	 */
	public void setEnabled(boolean enabled) {
		isEnabled = enabled; // memory barrier
	}
	/**
	 * Returns <code>true</code> if the controller is enabled;
	 * <code>false</code> if it is disabled.
	 *
	 * @return <code>true</code> if the controller is enabled
	 */
	public boolean isEnabled() {
		return isEnabled; // memory barrier
	}
	/**
	 * Returns an identification associated with this controller.
	 *
	 * @return The identification as an integer.
	 */
	public int getId() {
		return id;
	}
	/**
	 * Adds a new {@link IStatusListener} to this controller's list of listeners.
	 * 
	 * @param listener the {@link IStatusListener} to add
	 * @exception NullPointerException
	 *					   if <code>listener</code> is <code>null</code>
	 * @see Controller#removeStatusListener(IStatusListener)
	 */
	public void addStatusListener(IStatusListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		synchronized (eventListenerLock) {
			// Lists are created lazily on the first add; until then they stay null and the fire_
			// methods skip them.
			if (statusListenerList == null) {
				statusListenerList = new Vector<IStatusListener>(1);
			}
			statusListenerList.addElement(listener);
		}
	}
	
	/**
	 * Removes a {@link IStatusListener} from this controller's list of listeners.
	 * 
	 * @param listener the IStatusListener to remove
	 * @see Controller#addStatusListener(IStatusListener)
	 */
	public void removeStatusListener(IStatusListener listener) {
		synchronized (eventListenerLock) {
			// Removing when no listener was ever added does nothing; removeElement drops only the
			// first matching entry, so a listener added twice needs two removals.
			if (statusListenerList != null) {
				statusListenerList.removeElement(listener);
			}
		}
	}

	/**
	 * Adds a new {@link IButtonListener} to this controller's list of listeners.
	 * 
	 * @param listener the IButtonListener to add
	 * @exception NullPointerException
	 *				   if <code>listener</code> is <code>null</code>
	 * @see Controller#removeButtonListener
	 */
	public void addButtonListener(IButtonListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		synchronized (eventListenerLock) {
			if (buttonListenerList == null) {
				buttonListenerList = new Vector<IButtonListener>(1);
			}
			buttonListenerList.addElement(listener);
		}
	}
	
	/**
	 * Removes a {@link IButtonListener} from this controller's list of listeners.
	 * 
	 * @param listener the IButtonListener to remove
	 * @see Controller#addButtonListener(IButtonListener)
	 */
	public void removeButtonListener(IButtonListener listener) {
		synchronized (eventListenerLock) {
			if (buttonListenerList != null) {
				buttonListenerList.removeElement(listener);
			}
		}
	}
	
	/**
	 * Adds a new {@link IJoystickListener} to this controller's list of listeners.
	 * 
	 * @param listener the IJoystickListener to add
	 * @exception NullPointerException
	 *				   if <code>listener</code> is <code>null</code>
	 * @see Controller#removeJoystickListener
	 */
	public void addJoystickListener(IJoystickListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		synchronized (eventListenerLock) {
			if (joystickListenerList == null) {
				joystickListenerList = new Vector<IJoystickListener>(1);
			}
			joystickListenerList.addElement(listener);
		}
	}
	
	/**
	 * Removes a {@link IJoystickListener} from this controller's list of listeners.
	 * 
	 * @param listener the IJoystickListener to remove
	 * @see Controller#addJoystickListener(IJoystickListener)
	 */
	public void removeJoystickListener(IJoystickListener listener) {
		synchronized (eventListenerLock) {
			if (joystickListenerList != null) {
				joystickListenerList.removeElement(listener);
			}
		}
	}

	/**
	 * Returns false only when the controller is disabled, so the caller can tell a dropped event
	 * from a delivered one. It still returns true when no listener is registered.
	 */
	boolean fire_buttonPressed(int button) {
		synchronized(eventListenerLock) {
			if( !isEnabled ) {
				return false;
            }
			if (buttonListenerList != null) {
			    ButtonEvent e = new ButtonEvent(this, button);
				// size() is read on each pass, so a listener that removes itself from this thread
				// shifts the later entries and one of them can be skipped.
				for (int ib = 0; ib < buttonListenerList.size(); ++ib) {
					buttonListenerList.elementAt(ib).buttonPressed(e);
				}
			}
		}
		return true;
	}

	boolean fire_buttonReleased(int button) {
		synchronized(eventListenerLock) {
			if( !isEnabled ) {
				return false;
            }
			if (buttonListenerList != null) {
			    ButtonEvent e = new ButtonEvent(this, button);
				for( int ib = 0; ib < buttonListenerList.size(); ++ib ) {
					buttonListenerList.elementAt(ib).buttonReleased(e);
				}
			}
		}
		return true;
	}
	
	boolean fire_joystickMoved(int joystickId, int x, int y, int xMin, int xMax, int yMin, int yMax) {
		synchronized(eventListenerLock) {
			if (!isEnabled ) {
				return false;
            }
			if (joystickListenerList != null) {
					JoystickEvent e = new JoystickEvent(this, joystickId, x, y, xMin, xMax, yMin, yMax);
				for (int il = 0; il < joystickListenerList.size(); ++il) {
					joystickListenerList.elementAt(il).joystickMoved(e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Invoked from internal event processing code to fire event
	 * to all interested listeners.
	 */
	void fire_batteryUpdate(int currentLevel, int maximumLevel, int warningLevel, int minimumLevel) {
		synchronized(eventListenerLock) {
			// Unlike the button and joystick events, this reports nothing back; a disabled
			// controller drops the update silently.
			if( !isEnabled || statusListenerList == null ) {
				return;
            }
			BatteryEvent e = new BatteryEvent( this, currentLevel, maximumLevel, warningLevel, minimumLevel );
			for( int il = 0; il < statusListenerList.size(); ++il ) {
				statusListenerList.elementAt( il ).batteryUpdate( e );
			}
		}
	}

	/** Informs all listeners that the controller has been connected. */
	void fire_connectionEvent(final Configuration cfg) {
		synchronized(eventListenerLock) {
			if( !isEnabled || statusListenerList == null ) {
				return;
            }
			ControllerEvent e = new ControllerEvent( this );
			for( int il = 0; il < statusListenerList.size(); ++il ) {
				statusListenerList.elementAt( il ).connected( e );
			}
		}
	}

	/**
	 * Fires disconnect event to all registered status listeners.
	 * Disconnect could be initiated from inside (using 
	 * {@link #disconnect()} method)
	 * or from outside (disconnect button is pressed,
	 * Bluetooth connection is lost, application is terminated, etc).
	 * In the former case disconnection is expected and the variable
	 * isUnexpectedDisconnect is set to false. Otherwise, disconnect is unexpected.
	 * The connection data is cleared afterwards.
	 */
	void fire_disconnectionEvent() {
		// Listeners are told first and the connection data is cleared afterwards. Listeners
		// therefore still see the old reader or adapter, and isUnexpectedDisconnect still holds
		// the value set by disconnect().
		synchronized(eventListenerLock) {
			if( isEnabled && statusListenerList != null ) {
				DisconnectEvent e = new DisconnectEvent( this, isUnexpectedDisconnect );
				for( int il = 0; il < statusListenerList.size(); ++il ) {
					statusListenerList.elementAt( il ).disconnected( e );
				}
			}
		}

		synchronized (connectionLock) {
			reader = null;
			eventAdapter_ = null;
		}

		// Reset so the next disconnect is treated as unexpected unless disconnect() sets it to
		// false again.
		isUnexpectedDisconnect = true;
	}

    /**
	 * Return true if and only if this controller has been successfully connected via
	 * {@link #connect} and has not been since disconnected.
     * <p>
     * This method <b>does not</b> block.
     *
     * @return true if controller is connected, otherwise - false
	 */
    public boolean isConnected() {
        synchronized( connectionLock ) {
            // Either route may be the active one: the event adapter for custom connections, or the
            // protocol handler for stream connections.
            return (eventAdapter_ != null && eventAdapter_.isConnected())
                     || (reader != null && reader.isConnected());
        }
    }

    /**
	 * Connects this controller to a device <code>connector</code> refers to.
	 * 
	 * @param connector {@link IStreamConnector} to associate this controller with.
     *  This connector has to be not-connected.
     * @exception IllegalStateException if controller is already connected
     * @exception SecurityException if connection can not be established due to security constraints
     * @exception IOException if connection can not be established due to an I/O error
	 */
	public void connect( IStreamConnector connector ) throws SecurityException, IOException {
        synchronized (connectionLock) {
            if (this.isConnected()) {
    			throw new IllegalStateException();
    		}
    		// An EventAdapter connection is checked before the null test and bypasses the protocol
    		// handler. No handshake or digital output reset happens on this path.
    		if (connector instanceof EventAdapter) {
    			EventAdapter adapter = (EventAdapter) connector;
    			adapter.setController( this );
    			adapter.connect();
    			eventAdapter_ = adapter;
    			return;
    		}
            if( connector == null ) {
                throw new NullPointerException();
            }

            reader = new ZcpProtocolHandler( this, connector );
            // The handler runs on its own thread; waitForValidation blocks until it reports the
            // handshake result.
            reader.start();
		try  {
			reader.waitForValidation();
		} catch(InterruptedException exc) {
			// The interrupt is printed and the thread's interrupt status kept. The checks below
			// still run against whatever state the handler has reached.
			exc.printStackTrace();
			Thread.currentThread().interrupt();
		}

        // Exceptions from the handler thread are passed back on the caller's thread. Only
        // SecurityException and IOException are rethrown; a valid connection with another
        // exception falls through without an error.
        Throwable ex = reader.getConnectionException();

        if ( ex != null) {
            if( ex instanceof SecurityException ) {
                throw (SecurityException)ex;
            } else if( ex instanceof IOException ) {
                throw (IOException)ex;
            }
        }

        // The reader stays assigned even when this throws, so isConnected() asks the handler, not
        // this field, whether the connection is live.
        if( !reader.isValidConnection() )
            throw new IOException();

			// A new connection starts with all four outputs off, so a later set sends only the one
			// change the caller asked for.
			Arrays.fill(digitalOutputState4_, false);
		}
	}

	/**
	 * Disconnects the controller from a device it is connected to.
     * If the controller is already not connected, does nothing and
     * returns successfully.
	 * The disconnection is marked as expected, so a following
	 * {@link DisconnectEvent} reports it as not unexpected.
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public void disconnect() throws IOException {
        synchronized ( connectionLock ) {
            if( !isConnected() ) {
                return;
            }

            // Set before teardown so the disconnect event fired during shutdown reports the
            // disconnect as expected.
            isUnexpectedDisconnect = false;

            if( eventAdapter_ != null ) {
                eventAdapter_.disconnect();
                eventAdapter_ = null;
                return;
        }
        ZcpProtocolHandler reader = this.reader;
        try {
            reader.stop();
            try {
                // Waits up to JOIN_TIMEOUT_MS, 5000 ms, while holding connectionLock. The
                // handler's join takes this lock, presumably so the lock can be given up while
                // waiting. An interrupt ends the wait silently.
                reader.join(JOIN_TIMEOUT_MS, connectionLock);
            } catch (InterruptedException e) {
            }
        } finally {
            // Cleared even when stop or join throws, so the controller can connect again
            // afterwards.
            this.reader = null;
        }

		}
	}

    /**
     * Return true only if this controller supports changing its device name via setDeviceName.
     * Returns false when connected through an event adapter or not connected.
     * <p>
     * This method is thread-safe and does not block.
     *
     * @return true only if this controller supports changing its device name via setDeviceName.
     */
    boolean supportsSetDeviceLocalNameRequest() {
        synchronized( connectionLock ) {
            // The adapter check comes first because isConnected() can be true through the adapter
            // alone, and reader would then be null.
            if( eventAdapter_ != null ) {
                return false;
            }
            if( !isConnected() ) {
                return false;
            }
            return reader.supportsSetDeviceLocalNameMessageRequest();
        }
    }

    /**
     * Allows to change device local name, which will appear when controller is turned on.
     * Controller should be connected and support changing name via Bluetooth.
     * <p>
     * This method is thread-safe and does not block.
     */
    boolean setDeviceName( String name ) {
        synchronized( connectionLock ) {
            if( eventAdapter_ != null ) {
                // means we are talking to the gamepad and event adapter doesn't support this feature
                return false;
            }
            if( !isConnected() ) {
                // never connected or connection lost
                return false;
            }
            return reader.setDeviceLocalName(name);
        }
    }

    /**
     * Reads at most 16 bytes of the classpath resource "/zcv", keeps only the first line and trims
     * it. If the resource is missing or cannot be read, "0.0.0" is returned. The result is cached
     * without synchronization, so two threads may each load it once.
     */
    public static String getLibraryVersion() {
        if (libraryVersion == null) {
            InputStream s = null;
            byte[] buffer = new byte[16];
            int offset = 0;
            String res = "0.0.0";
            try {
                s = Controller.class.getResourceAsStream("/zcv");
                if (s != null) {
                    // A read can return fewer bytes than asked for, so the loop repeats until 16
                    // bytes are read or the stream ends.
                    do {
                        int r = s.read(buffer, offset, buffer.length - offset);
                        if (r < 0) break;
                        offset += r;
                    } while (offset < buffer.length);
                    // Uses the platform default charset. When the stream ends early, unread bytes
                    // stay zero and are removed by trim().
                    res = new String(buffer);
                    int index = res.indexOf('\n');
                    if (index >= 0) {
                        res = res.substring(0, index);
                    }
                    res = res.trim();
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (s != null) s.close();
                } catch (IOException e) {
                }
            }
            libraryVersion = res;
        }
        return libraryVersion;
    }

    /**
     * Returns device name the controller is connected to, or null if
     * there is no currently active connection.
     * @return device name the controller is connected to, or null if
     * there is no currently active connection
     */
    public String getDeviceName() {
        synchronized (connectionLock) {
            if (!isConnected()) return null;
            if (reader != null) return reader.getConnector().getName();
            if (eventAdapter_ != null) return eventAdapter_.getName();
            return null;
        }
    }

    /**
	 * Returns URI string of the device the controller is connected to,
	 * or <code>null</code> if there is no current active connection.
	 * @return URI string of the device the controller is connected to,
	 * or null if there is no current active connection
	 */
	public String getDeviceUri() throws IOException {

		synchronized (connectionLock) {
			if (!isConnected())
				return null;
			if (reader != null) {
				return reader.getConnector().getUri();
			} else if (eventAdapter_ != null) {
				return eventAdapter_.getUri();
			}
			return null;
		}
	}

	public IStreamConnector getStreamConnector() {
		synchronized (connectionLock) {
			if (!isConnected())
				return null;
			if (reader != null) {
				return reader.getConnector();
			} else if (eventAdapter_ != null) {
				return eventAdapter_;
			}
			return null;
		}
	}

	/**
	 * Sends a command to MC1 to set the specified digital output connector
	 * to <b>active</b> state.
	 * 
	 * The following mapping of button codes to digital outputs is used:
	 * <ul>
	 * <li>{@link #GAME_FIRE} -&gt; output #0
	 * <li>{@link #GAME_A} -&gt; output #1
	 * <li>{@link #GAME_B} -&gt; output #2
	 * <li>{@link #GAME_C} -&gt; output #3
	 * </ul>
	 * Any other button code is rejected with an {@link IllegalArgumentException}.
	 * 
	 * @param button the button code which should be activated
	 * @return MC1 response, or {@link #RESULT_NOT_CONNECTED} if the controller is not connected
	 * @throws IOException if error occurs during data exchange
	 * @see #digitalOutputInactivate(int)
	 */
	public int digitalOutputActivate(int button) throws IOException {
		return setDigitalOutput4(button, true);
	}

	/**
	 * Sends a command to MC1 to set the specified digital output connector
	 * to <b>inactive</b> state.
	 * 
	 * The mapping of button codes to digital outputs is
	 * described in the javadoc for {@link #digitalOutputActivate(int)}.
	 * 
	 * @param button the button code which should be inactivated
	 * @return MC1 response, or {@link #RESULT_NOT_CONNECTED} if the controller is not connected
	 * @throws IOException if error occurs during data exchange
	 * @see #digitalOutputActivate(int)
	 */
	public int digitalOutputInactivate(int button) throws IOException {
		return setDigitalOutput4(button, false);
	}

	private int setDigitalOutput4(int button, boolean state) throws IOException {
		final ZcpProtocolHandler reader;
		synchronized (connectionLock) {
			if (!isConnected()) {
				return RESULT_NOT_CONNECTED;
			}
			// Throws IllegalArgumentException for an unmapped button only after the connection
			// check, so a disconnected controller returns RESULT_NOT_CONNECTED even for a bad
			// code. The whole four-output table is sent, not just the changed output.
			digitalOutputState4_[getDigitalOutput4NumberByButtonCode(button)] = state;
			reader = this.reader;
		}
		// the report itself is sent outside the connection lock
		if (reader != null) {
			// The shared array is sent outside the lock, so a concurrent call may change it while
			// it is being sent.
			return reader.sendDigitalOutputReport(digitalOutputState4_);
		} else {
			final EventAdapter eventAdapter_ = this.eventAdapter_;
			if (eventAdapter_ != null) {
				return eventAdapter_
					.sendDigitalOutputReport(digitalOutputState4_);
			}
		}
		// result when neither a protocol handler nor an event adapter is available
		return HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
	}

	/**
	 * Maps FIRE, A, B and C to outputs 0 to 3, one index for each slot of digitalOutputState4_.
	 */
	private int getDigitalOutput4NumberByButtonCode(int button) {
		int n;
		switch (button) {
		case GAME_FIRE:
			n = 0;
			break;
		case GAME_A:
			n = 1;
			break;
		case GAME_B:
			n = 2;
			break;
		case GAME_C:
			n = 3;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return n;
	}

	/**
	 * Upper limit on how long disconnect() waits for the protocol handler thread to end.
	 */
	private static final long JOIN_TIMEOUT_MS = 5000L;
}
