// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class ButtonEvent extends ControllerEvent {
	private final int mButtonId;

	public ButtonEvent(Controller controller, int button_id) {
		super(controller);
		mButtonId = button_id;
	}

	public int getButtonID() {
		return mButtonId;
	}
}
