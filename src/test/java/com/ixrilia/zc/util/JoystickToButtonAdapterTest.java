/*
 * Feeds JoystickToButtonAdapter a fixed series of 8-bit joystick positions and checks, in order,
 * the direction presses and releases it reports to a listener as "+action" and "-action".
 */
package com.ixrilia.zc.util;

import static org.junit.Assert.assertEquals;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoystickToButtonAdapterTest {
	@Test
	public void joystickPastTheDeadZonePressesAndReleasesDirections() {
		final List<String> buttons = new ArrayList<String>();
		JoystickToButtonAdapter adapter = new JoystickToButtonAdapter();
		adapter.addButtonListener(new IButtonListener() {
			public void buttonPressed(ButtonEvent e) {
				buttons.add("+" + e.getButtonGameAction());
			}
			public void buttonReleased(ButtonEvent e) {
				buttons.add("-" + e.getButtonGameAction());
			}
		});
		Controller c = new Controller(1);
		// 8-bit positions: 76 scales to 60 (inside the dead zone of 60), 77 to 61
		int[][] moves = {{76, 0}, {77, 0}, {-100, 0}, {0, -128}, {0, 127}, {0, 0}};
		for (int[] m : moves)
			adapter.joystickMoved(new JoystickEvent(c, 0, m[0], m[1], -128, 127, -128, 127));
		// 1 up, 2 down, 3 left, 4 right
		assertEquals("[+4, -4, +3, -3, +1, -1, +2, -2]", buttons.toString());
	}
}
