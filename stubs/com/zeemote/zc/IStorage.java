// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc;

/** The SDK's remembered settings. */
public interface IStorage {
	boolean isAutoConnectEnabled();

	IStreamConnector getLastStreamConnector(int controller_id);
}
