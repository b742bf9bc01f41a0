/*
 * Tests the Zeemote controller input. Syncing enables Bluetooth through a result request, connects
 * the bonded controller, and reconnects it on the next start. Controller button, joystick and
 * disconnect events reach the engine for controller index 0.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.zeemote.zc.Controller;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.JoystickEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

public class ZeeMoteInputTest extends GameTestBase
{
    @Test
    public void syncEnablesBluetoothConnectsThePairedControllerAndAutoConnectsToItNextTime() throws Exception
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice controller = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(controller).setName("Zeemote JS1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(controller));
        // A bonded controller on a disabled adapter, so syncing has to ask for Bluetooth first.
        shadowOf(adapter).setEnabled(false);
        Activity activity = Start(ExampleActivity.class);

        GameBase.TheGame.SyncExternalDevices();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(adapter).setEnabled(true);
        // With Bluetooth on and RESULT_OK delivered, the bonded controller connects as index 0.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(EngineShadow.calls.contains("SetControllerConnected 0"));

        EngineShadow.calls.clear();
        Start(ExampleActivity.class);
        // The next start reconnects off the test thread, so the call is polled for up to 5 s.
        for( int i = 0; i < 50 && !EngineShadow.calls.contains("SetControllerConnected 0"); i++ )
            Thread.sleep(100);
        assertTrue(EngineShadow.calls.contains("SetControllerConnected 0"));
    }

    @Test
    public void controllerButtonsJoystickAndDisconnectReachTheEngine()
    {
        Start(ExampleActivity.class);
        ZeeMoteInput zeemote = GameBase.TheGame.mZeemote;
        Controller controller = new Controller(1);

        zeemote.buttonPressed(new ButtonEvent(controller, 3));
        zeemote.joystickMoved(new JoystickEvent(controller, 127, -127));
        // The event from Controller(2) adds nothing to the expected list.
        zeemote.joystickMoved(new JoystickEvent(new Controller(2), 0, 0));
        zeemote.disconnected(new DisconnectEvent(controller));

        // Worked example: button 3 reaches the engine as KeyDown 203, and the stick at 127, -127
        // is scaled to 1.0, -1.0. The list starts at the key event so that startup calls are
        // ignored.
        assertEquals("[KeyDown 203, JoystickEventMove 0 1.0 -1.0, SetControllerDisconnected 0]", EngineShadow.calls.subList(EngineShadow.calls.indexOf("KeyDown 203"), EngineShadow.calls.size()).toString());
    }
}
