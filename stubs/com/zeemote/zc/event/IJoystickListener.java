// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

public interface IJoystickListener {
	void joystickMoved(JoystickEvent event);
}
