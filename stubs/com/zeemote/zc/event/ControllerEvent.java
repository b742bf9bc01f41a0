// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

/** An event from one controller. */
public class ControllerEvent {
	private final Controller mController;

	public ControllerEvent(Controller controller) {
		mController = controller;
	}

	public Controller getController() {
		return mController;
	}
}
