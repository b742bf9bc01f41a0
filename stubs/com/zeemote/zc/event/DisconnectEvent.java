// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class DisconnectEvent extends ControllerEvent {
	public DisconnectEvent(Controller controller) {
		super(controller);
	}
}
