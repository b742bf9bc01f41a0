// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class BatteryEvent extends ControllerEvent {
	public BatteryEvent(Controller controller) {
		super(controller);
	}
}
