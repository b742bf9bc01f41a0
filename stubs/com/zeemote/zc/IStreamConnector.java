// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc;

/** The link to one controller device. */
public interface IStreamConnector {
	String getName();
}
