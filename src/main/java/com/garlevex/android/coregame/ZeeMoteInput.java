/*
 * Connects one Zeemote Bluetooth controller and forwards its input to InputHandler. Init creates
 * controller 1, registers this object for status, button and joystick events, builds the library's
 * connection UI and tries to reconnect to the last used device on a background thread. Buttons
 * become key codes offset by 200, stick motion becomes joystick 0 scaled to -1..1, and controller
 * 1's connect and disconnect are reported as slot 0. Init must run before AutoConnect or Connect,
 * which use the context, controller and UI it stores.
 */
package com.garlevex.android.coregame;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.zeemote.zc.AndroidApplicationStorage;
import com.zeemote.zc.Controller;
import com.zeemote.zc.IStorage;
import com.zeemote.zc.IStreamConnector;
import com.zeemote.zc.event.BatteryEvent;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;
import com.zeemote.zc.event.JoystickEvent;
import com.zeemote.zc.ui.android.ControllerAndroidUi;

import java.io.IOException;

public class ZeeMoteInput implements IStatusListener, IJoystickListener,
		IButtonListener {

	private Controller mController = null;
	private ControllerAndroidUi mControllerUi;

	private static final int MENU_CONTROLLER = 1;
	private Context mContext;
	String TAG = "ZeeMoteInput";
	private GameBase mGame;

	public void Init(Context context, GameBase game) {
		mGame = game;

		mContext = context;
		// Id 1 is the only controller id the event handlers below act on.
		mController = new Controller(1);

		// set the new listeners
		mController.addStatusListener(this);
		mController.addButtonListener(this);
		mController.addJoystickListener(this);

		mControllerUi = new ControllerAndroidUi(context, mController);

		AutoConnect();
	}

	public void AutoConnect() {
		BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
		// Skip auto connect when bluetooth is present but disabled
		if (bluetooth_adapter == null || bluetooth_adapter.isEnabled()) {
			IStorage zeemote_settings = AndroidApplicationStorage
					.getStorage(mContext);
			if (zeemote_settings != null) {
				Log.d(TAG, "Got zeemote settings");
				if (zeemote_settings.isAutoConnectEnabled()) {
					IStreamConnector connector = zeemote_settings
							.getLastStreamConnector(1);
					if (connector != null) {
						// Connecting runs on its own thread so AutoConnect returns without waiting
						// for it.
						AutoConnectThread connect_thread = new AutoConnectThread(
								mController, connector);
						connect_thread.start();
					} else {
						Log.d(TAG, "No known last connector");
					}
				}
			}
		}
	}

	/**
	 * Starts the library's interactive connection UI; does nothing before Init.
	 */
	public void Connect() {
		if (mControllerUi != null)
			mControllerUi.startConnectionProcess();
	}

	/********************************************************************** button and joystick stuff **********************************************************************/

	public void buttonPressed(ButtonEvent event) {
		// Button IDs are offset by 200, e.g. button 3 is reported as key 203.
		InputHandler.KeyDown(200 + event.getButtonID());
	}

	public void buttonReleased(ButtonEvent event) {
		InputHandler.KeyUp(200 + event.getButtonID());
	}

	class AutoConnectThread extends Thread {
		Controller mControllerToConnectTo;
		IStreamConnector mConnector;

		AutoConnectThread(Controller controller, IStreamConnector connector) {
			mControllerToConnectTo = controller;
			AndroidApplicationStorage.getStorage(mContext);

			mConnector = connector;
		}

		public void run() {
			try {
				// Every failure is logged and ends the thread; on success InputHandler learns of
				// it through the connected callback.
				mControllerToConnectTo.connect(mConnector);
			} catch (SecurityException e) {
				Log.d(TAG, "don't have permissions to connect to zeemote");
				return;
			} catch (IllegalStateException e) {
				Log.d(TAG, "already connected to " + mConnector.getName());
				return;
			} catch (IOException e) {
				Log.d(TAG, "IOException: Can't autoconnect to connect to zeemote " + mConnector.getName());
				return;
			}
			Log.d(TAG, "Autoconnect success!");
		}
	}

	@Override
	public void joystickMoved(JoystickEvent event) {
		int controller_id = event.getController().getId();
		switch (controller_id) {
		case 1:
			// Scaling to -100..100 and dividing by 100 gives -1.0 to 1.0, e.g. 50 becomes 0.5.
			InputHandler.JoystickEventMove(0,
					event.getScaledX(-100, 100) / 100.0f,
					event.getScaledY(-100, 100) / 100.0f);
			break;
		default:
			// Other controllers are not supported
			break;
		}
	}

	/**
	 * Battery reports are ignored.
	 */
	public void batteryUpdate(BatteryEvent event) {
		return;
	}

	public void connected(ControllerEvent event) {
		int controller_id = event.getController().getId();

		Log.d(TAG, "controller " + String.valueOf(controller_id)
				+ " connected");
		switch (controller_id) {
		case 1:
			// Controller 1 is reported to InputHandler as controller slot 0.
			InputHandler
					.SetControllerConnected(0);
			break;
		default:
			// Other controllers are not supported
			break;
		}
	}

	public void disconnected(DisconnectEvent event) {
		int controller_id = event.getController().getId();

		Log.d(TAG, "controller disconnected");
		switch (controller_id) {
		case 1:
			InputHandler
					.SetControllerDisconnected(0);
			break;
		default:
			// Other controllers are not supported
			break;
		}
	}
}
