// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

/** A stick position, raw from -127 to 127 on each axis. */
public class JoystickEvent extends ControllerEvent {
	private static final int RAW_MAX = 127;
	private final int mX;
	private final int mY;

	public JoystickEvent(Controller controller, int x, int y) {
		super(controller);
		mX = x;
		mY = y;
	}

	public int getScaledX(int min, int max) {
		return scale(mX, min, max);
	}

	public int getScaledY(int min, int max) {
		return scale(mY, min, max);
	}

	private static int scale(int raw, int min, int max) {
		return min + (raw + RAW_MAX) * (max - min) / (2 * RAW_MAX);
	}
}
