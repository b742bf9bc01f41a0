/*
 * Robolectric shadows replace native methods of GameBase and InputHandler. Each recorded call
 * appends one line to the shared calls list, so tests can assert on what would have reached native
 * code. GetPlayerName is answered with a fixed name and is not recorded.
 */
package com.garlevex.android.coregame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what reaches the engine stand-in's native methods, one line a call. */
public class EngineShadow
{
    /**
     * A copy-on-write list, because the accept and probe threads add to it while a test iterates
     * over it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * Joins the words with single spaces, with none before the first:
     * Record("NotifyBluetoothPeerConnected", "Visitor") adds "NotifyBluetoothPeerConnected
     * Visitor".
     */
    static void Record(Object... words)
    {
        StringBuilder line = new StringBuilder();
        for( Object word : words )
            line.append(line.length() == 0 ? "" : " ").append(word);
        calls.add(line.toString());
    }

    @Implements(GameBase.class)
    public static class Game
    {
        @Implementation
        protected static void NativeRegisterAsset(String asset_name, long offset, long size) { Record("NativeRegisterAsset", asset_name, offset, size); }
        @Implementation
        protected static void EnableGamePortal(boolean enabled) { Record("EnableGamePortal", enabled); }
        @Implementation
        protected static void ClearAvailableNetworkConnections() { Record("ClearAvailableNetworkConnections"); }
        @Implementation
        protected static void SetAvailableNetworkConnection(String device_name, String ip_address, int port) { Record("SetAvailableNetworkConnection", device_name, ip_address, port); }
        @Implementation
        protected static void NotifyBluetoothPeerConnected(String device_name) { Record("NotifyBluetoothPeerConnected", device_name); }
        /**
         * Gives announcements a known name without reaching native code.
         */
        @Implementation
        protected static String GetPlayerName() { return "Ace"; }
    }

    /**
     * Records key presses, joystick moves, controller changes, touches and accelerometer readings
     * in the same one-line form.
     */
    @Implements(InputHandler.class)
    public static class Input
    {
        @Implementation
        protected static void KeyDown(int key_code) { Record("KeyDown", key_code); }
        @Implementation
        protected static void JoystickEventMove(int pad, float x, float y) { Record("JoystickEventMove", pad, x, y); }
        @Implementation
        protected static void SetControllerConnected(int pad) { Record("SetControllerConnected", pad); }
        @Implementation
        protected static void SetControllerDisconnected(int pad) { Record("SetControllerDisconnected", pad); }
        @Implementation
        protected static void TouchEvent(int action, int pointer_id, float x, float y) { Record("TouchEvent", action, pointer_id, x, y); }
        @Implementation
        protected static void AccelerometerEvent(float x, float y, float z) { Record("AccelerometerEvent", x, y, z); }
    }
}
