package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A ControllerEvent represents some sort of event that has been initiated
 * by the controller device.
 */
public class ControllerEvent {
    /**
     * getSource and getController both return this field.
     */
    final Controller source;

    /**
     * Creates an event originating from the given controller.
     */
    public ControllerEvent(Controller source) {
        this.source = source;
    }

    /**
     * Retrieves the object which originated the ControllerEvent.
     * @return A Controller object representing the Ixrilia
     *   which initiated the ControllerEvent
     */
    public Object getSource() {
        return source;
    }

    /**
     * Retrieves the Controller associated with the event.
     * This is a convenience method.  This method is the same as
     * the getSource() method.
     * @return A Controller object representing the Ixrilia
     *   which initiated the ControllerEvent
     */
    public Controller getController() {
        return source;
    }

    /**
     * For two ranges [a, b] and [c, d], linearly maps the value x from
     * [a, b] to [c, d], clamping it to the bounds of both ranges.
     * @param x the value to translate
     * @param a the minimum bound of the original range
     * @param b the maximum bound of the original range
     * @param c the minimum bound of the range to translate to
     * @param d the maximum bound of the range to translate to
     */
    static int scale(int x, int a, int b, int c, int d) {
        // x is clamped to [a, b] first, so the ratio stays within 0 to 1 when a is less than b; a
        // equal to b divides by zero.
        if (x < a) {
            x = a;
        } else if (x > b) {
            x = b;
        }
        // Example: scale(50, 0, 100, 0, 255) gives 0 + round(0.5 * 255) = round(127.5) = 128.
        int y = c + round(((float)(x - a) / (float)(b - a)) * (d - c));
        // Second clamp keeps the result in [c, d] after rounding.
        if (y < c) {
            y = c;
        } else if (y > d) {
            y = d;
        }
        return y;
    }

    static int round(float f) {
        // Rounds halves upward, including for negatives: -2.5 gives -2.
        return (int)Math.floor(f + 0.5);
    }

    public String toString() {
        return "controllerId=" + source.getId();
    }
}
