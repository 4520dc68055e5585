package com.ixrilia.zc.util;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.util.Vector;

/**
 * This class takes joystick events and converts them to "button presses"
 * for the UP, DOWN, LEFT and RIGHT buttons.
 */
public final class JoystickToButtonAdapter implements IJoystickListener {
    
    public static final int DEFAULT_DEAD_ZONE = 60;
    
    private static final int SCALE = 100;
    
    private static final int CENTER = 0;
    
    private final Object eventListenerLock = new Object();

    private Vector<IButtonListener> buttonListenerList = null;
    
    private int lastXKey = 0;
    
    private int lastYKey = 0;
    
    private final int deadZone;
    
    /**
     * Create a new JoystickToButtonAdapter that uses the specified
     * values as the joystick dead zones. Specifically, if the joystick
     * X value exceeds CENTER + deadZone, the RIGHT button will be pressed.
     * If the X value is less than CENTER - deadZone, the LEFT button will
     * be pressed.
     */
    public JoystickToButtonAdapter(int deadZone) {
        // The dead zone must lie strictly inside the 0 to 100 half-range, otherwise no position
        // could ever press or release a button.
        if (deadZone < 1 || deadZone > (SCALE - 1))
            throw new IllegalArgumentException();
        this.deadZone = deadZone;
    }

    /**
     * Create a new JoystickToButtonAdapter that uses the default dead zone.
     *
     * @see #DEFAULT_DEAD_ZONE
     */
    public JoystickToButtonAdapter() {
        this(DEFAULT_DEAD_ZONE);
    }

    /**
     * Add a new IButtonListener for this object.
     *
     * @param listener will be called when the four pseudo buttons change
     * state.
     */
    public void addButtonListener(IButtonListener listener) {
        if (listener == null)
            throw new NullPointerException();

        synchronized (eventListenerLock) {
            if (buttonListenerList == null)
                buttonListenerList = new Vector<IButtonListener>(1);
            buttonListenerList.addElement(listener);
        }
    }
    
    /**
     * Remove an existing IButtonListener from this object.
     *
     * @param listener a previously registered button listener.
     */
    public void removeButtonListener(IButtonListener listener) {
        synchronized (eventListenerLock) {
            if (buttonListenerList == null)
                return;
            buttonListenerList.removeElement(listener);
        }
    }

    /**
     * Listeners are called while holding the lock, so a listener that adds or removes listeners
     * from another thread will wait until dispatch ends.
     */
    private void fireButtonPressed(ButtonEvent e) {
        synchronized (eventListenerLock) {
            if (buttonListenerList != null) {
                for (int x = 0; x < buttonListenerList.size(); ++x) {
                    IButtonListener buttonListener =
                            buttonListenerList.elementAt(x);
                    buttonListener.buttonPressed(e);
                }
            }
        }
    }

    private void fireButtonReleased(ButtonEvent e) {
        synchronized (eventListenerLock) {
            if (buttonListenerList != null) {
                for (int x = 0; x < buttonListenerList.size(); ++x) {
                    IButtonListener buttonListener =
                            buttonListenerList.elementAt(x);
                    buttonListener.buttonReleased(e);
                }
            }
        }
    }

    // from IJoyStickListener
    public void joystickMoved(JoystickEvent e) {
        // Positions are scaled to -100..100; with the default dead zone 60, x = -61 presses LEFT
        // and x = 60 presses nothing.
        int xPos = e.getScaledX(-SCALE, SCALE);
        int xKey = 0;
        if (xPos < -deadZone)
            xKey = ButtonEvent.BUTTON_LEFT;
        else if (xPos > deadZone)
            xKey = ButtonEvent.BUTTON_RIGHT;
        // Events fire only on change; moving straight from LEFT to RIGHT releases LEFT before
        // pressing RIGHT, and returning to centre only releases.
        if (xKey != lastXKey) {
            if (lastXKey != 0)
                fireButtonReleased(new ButtonEvent(e.getController(),
                        -1, lastXKey));
            // Updated before firing the press so the stored key already matches the reported one.
            lastXKey = xKey;
            if (xKey != 0)
                fireButtonPressed(new ButtonEvent(e.getController(),
                        -1, lastXKey));
        }
        int yPos = e.getScaledY(-SCALE, SCALE);
        int yKey = 0;
        if (yPos < -deadZone)
            yKey = ButtonEvent.BUTTON_UP;
        else if (yPos > deadZone)
            yKey = ButtonEvent.BUTTON_DOWN;
        // The Y axis is tracked on its own, so diagonals hold one X and one Y button at once.
        if (yKey != lastYKey) {
            if (lastYKey != 0)
                fireButtonReleased(new ButtonEvent(e.getController(),
                        -1, lastYKey));
            lastYKey = yKey;
            if (yKey != 0)
                fireButtonPressed(new ButtonEvent(e.getController(),
                        -1, lastYKey));
        }
    }
}
