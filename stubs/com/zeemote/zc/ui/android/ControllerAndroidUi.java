// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc.ui.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zeemote.zc.AndroidApplicationStorage;
import com.zeemote.zc.Controller;
import com.zeemote.zc.IStreamConnector;

import java.io.IOException;

/**
 * The SDK's connection screen. This stand-in shows no screen: it connects the controller to the
 * first paired Bluetooth device and remembers it as the controller's last connector.
 */
public class ControllerAndroidUi {
	private final Context mContext;
	private final Controller mController;

	public ControllerAndroidUi(Context context, Controller controller) {
		mContext = context;
		mController = controller;
	}

	public void startConnectionProcess() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
			return;
		for (final BluetoothDevice device : adapter.getBondedDevices()) {
			IStreamConnector connector = new IStreamConnector() {
				public String getName() {
					return device.getName();
				}
			};
			try {
				mController.connect(connector);
				AndroidApplicationStorage.setLastStreamConnector(mContext, mController.getId(), connector);
			} catch (IOException e) {
			} catch (IllegalStateException e) {
			}
			return;
		}
	}
}
