// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc;

import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A controller slot; connecting it tells its status listeners. */
public class Controller {
	private final int mId;
	private IStreamConnector mConnector;
	private final List<IStatusListener> mStatusListeners = new ArrayList<IStatusListener>();
	private final List<IButtonListener> mButtonListeners = new ArrayList<IButtonListener>();
	private final List<IJoystickListener> mJoystickListeners = new ArrayList<IJoystickListener>();

	public Controller(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void addStatusListener(IStatusListener listener) {
		mStatusListeners.add(listener);
	}

	public void addButtonListener(IButtonListener listener) {
		mButtonListeners.add(listener);
	}

	public void addJoystickListener(IJoystickListener listener) {
		mJoystickListeners.add(listener);
	}

	public synchronized void connect(IStreamConnector connector) throws IOException {
		if (mConnector != null)
			throw new IllegalStateException("already connected to " + mConnector.getName());
		mConnector = connector;
		for (IStatusListener listener : mStatusListeners)
			listener.connected(new ControllerEvent(this));
	}
}
