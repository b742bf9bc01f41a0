/*
 * These Robolectric tests drive BluetoothDiscovery through GameBase, with GameDevice standing in
 * for remote devices and EngineShadow recording what would reach native code. One test scans,
 * finds two devices, lets only one pass the probe, then connects to it and moves bytes both ways
 * through the shadow socket's streams. The others check four things: a player connecting to the
 * host reaches the engine, ending the broadcast stops the host, Bluetooth being off leads to an
 * enable request, and having no adapter means no activation.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Only the GameBase and device shadows are installed, so InputHandler's natives are not recorded
 * in these tests.
 */
@Config(shadows = { EngineShadow.Game.class, BluetoothDiscoveryTest.GameDevice.class })
public class BluetoothDiscoveryTest extends GameTestBase
{
    // A device whose services answer only when it runs the game; each socket is a new one.
    @Implements(BluetoothDevice.class)
    public static class GameDevice extends ShadowBluetoothDevice
    {
        /**
         * Addresses of the devices that answer; a test adds to it before probing.
         */
        static final Set<String> sRunningTheGame = new HashSet<String>();
        @RealObject BluetoothDevice mDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            // A fresh shadowed socket on each call, so the probe and the later play connection
            // never share one.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if( !sRunningTheGame.contains(mDevice.getAddress()) )
            {
                shadowOf(socket).setConnectException(new IOException("no such service"));
                socket.close();     // the shadow throws that exception from a closed socket's connect
            }
            return socket;
        }
    }

    // Builds a shadowed device with the given address and name, which FindDiscoveredDevice and the
    // recorded lines rely on.
    static BluetoothDevice Device(String address, String name)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    Activity mActivity;
    GameBase mGame;

    @Before
    public void startWithBluetooth()
    {
        // Bluetooth is on unless a test turns it off, and the game is set to use Bluetooth
        // discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mActivity = Start(ExampleActivity.class);
        mGame = GameBase.TheGame;
        mGame.mSettings.UseBlueToothDiscovery = true;
    }

    void Idle()
    {
        // Runs the main looper's queued work, which delivers the broadcasts sent above to the scan
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanOffersOnlyTheDevicesRunningTheGameAndTheirConnectionCarriesData() throws Exception
    {
        BluetoothDevice opponent = Device("00:11:22:33:44:55", "Opponent");
        BluetoothDevice headset = Device("66:77:88:99:AA:BB", "Headset");
        GameDevice.sRunningTheGame.add(opponent.getAddress());

        mGame.BeginNetworkDiscovery();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Both devices are found, but only the opponent is in sRunningTheGame, so only its probe
        // connects.
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, opponent));
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Idle();
        // Waits up to five seconds for the probe thread to try every device.
        mGame.mBlueTooth.mProbeThread.join(5000);
        mGame.EndNetworkDiscovery();

        assertTrue(EngineShadow.calls.toString(), EngineShadow.calls.contains("SetAvailableNetworkConnection Opponent 00:11:22:33:44:55 8765"));
        // Counting distinct lines shows the headset was never offered, however often the list was
        // rebuilt.
        assertEquals(EngineShadow.calls.toString(), 1, EngineShadow.calls.stream().filter(call -> call.startsWith("SetAvailableNetworkConnection")).distinct().count());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        mGame.OpenNetworkConnection("Opponent");
        BluetoothSocket connection = mGame.mBlueTooth.mConnection;
        byte[] buffer = new byte[8];
        // Nothing has been fed yet, so receiving returns 0 at once instead of blocking.
        assertEquals(0, mGame.ReceiveNetworkData(buffer, 8));
        // Only the first 2 of the 3 bytes are sent, as num_bytes says.
        mGame.SendNetworkData(new byte[] { 1, 2, 3 }, 2);
        byte[] sent = new byte[2];
        assertEquals(2, shadowOf(connection).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] { 1, 2 }, sent);
        shadowOf(connection).getInputStreamFeeder().write(new byte[] { 7, 8, 9 });
        // With 3 bytes waiting, a receive capped at 2 reads 7 and 8; the next one reads the
        // remaining 9 into buffer[0] and returns 1.
        assertEquals(2, mGame.ReceiveNetworkData(buffer, 2));
        assertEquals(1, mGame.ReceiveNetworkData(buffer, 8));
        assertEquals(9, buffer[0]);
        mGame.CloseNetworkConnection();
        assertFalse(connection.isConnected());
    }

    @Test
    public void playerConnectingToTheHostReachesTheEngine() throws Exception
    {
        mGame.BeginNetworkDiscoveryBroadcast();
        // Queues a connecting device on the play server, so the host's accept loop returns it.
        shadowOf(mGame.mBlueTooth.mPlayServer).deviceConnected(Device("00:11:22:33:44:66", "Visitor"));
        // The accept runs on its own thread, so this polls up to 50 times, 100 ms apart.
        for( int i = 0; i < 50 && !EngineShadow.calls.contains("NotifyBluetoothPeerConnected Visitor"); i++ )
            Thread.sleep(100);

        assertTrue(EngineShadow.calls.contains("NotifyBluetoothPeerConnected Visitor"));
        // The test also expects hosting to have asked the user to make the device discoverable.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
        mGame.CloseNetworkConnection();
    }

    @Test
    public void endingTheBroadcastStopsTheHost()
    {
        mGame.BeginNetworkDiscoveryBroadcast();
        mGame.EndNetworkDiscoveryBroadcast();

        // Ending the broadcast must leave no play server, which also ends its accept loop.
        assertNull(mGame.mBlueTooth.mPlayServer);
    }

    @Test
    public void withBluetoothOffTheClientAsksToEnableItAndStartsOnceItIs()
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // With the adapter off, the test expects an enable request and no scan yet.
        mGame.BeginNetworkDiscovery();
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Answering that request with RESULT_OK must start the scan that was put off.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        mGame.EndNetworkDiscovery();
    }

    @Test
    public void withoutAnAdapterBluetoothCannotBeActivated()
    {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        // With no adapter at all, activating Bluetooth must report false.
        assertFalse(mGame.ActivateBluetooth(GameBase.REQUEST_ENABLE_BT_FOR_CLIENT));
    }
}
