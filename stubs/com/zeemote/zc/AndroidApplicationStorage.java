// Stand-in for the Zeemote controller SDK, which no registry serves: only what ZeeMoteInput calls.
package com.zeemote.zc;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the auto-connect flag and each controller's last connector in the app's preferences. */
public class AndroidApplicationStorage implements IStorage {
	private final SharedPreferences mPrefs;

	private AndroidApplicationStorage(Context context) {
		mPrefs = context.getSharedPreferences("zeemote", Context.MODE_PRIVATE);
	}

	public static IStorage getStorage(Context context) {
		return new AndroidApplicationStorage(context);
	}

	public boolean isAutoConnectEnabled() {
		return mPrefs.getBoolean("auto_connect", true);
	}

	public IStreamConnector getLastStreamConnector(int controller_id) {
		final String name = mPrefs.getString("last_connector_" + controller_id, null);
		if (name == null)
			return null;
		return new IStreamConnector() {
			public String getName() {
				return name;
			}
		};
	}

	public static void setLastStreamConnector(Context context, int controller_id, IStreamConnector connector) {
		new AndroidApplicationStorage(context).mPrefs.edit()
				.putString("last_connector_" + controller_id, connector.getName()).commit();
	}
}
