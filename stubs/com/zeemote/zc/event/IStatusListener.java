// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.event;

public interface IStatusListener {
	void batteryUpdate(BatteryEvent event);

	void connected(ControllerEvent event);

	void disconnected(DisconnectEvent event);
}
