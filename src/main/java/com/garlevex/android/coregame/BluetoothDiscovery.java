/*
 * A host's StartServer opens both services and runs one accept loop for each on its own thread;
 * the play loop stores the first player as mConnection and stops hosting. A client's StartClient
 * registers a receiver and starts a scan, and each device found goes into mDevicesInfo. When the
 * scan finishes, ProbeDevices tests those devices on a background thread and reports through the
 * callback. OpenNetworkConnection connects to a chosen device's play service. From then on,
 * SendNetworkData and ReceiveNetworkData use mConnection, whichever side set it, until
 * CloseNetworkConnection closes it.
 */
package com.garlevex.android.coregame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Finds and plays opponents over Bluetooth. A host listens on two services: the discovery service,
 * where a client's probe is accepted and closed, and the play service, where the player who
 * connects becomes the game's connection. A client scans, then probes each device it found on the
 * discovery service: the devices that answer run this game.
 */
public class BluetoothDiscovery
{
    /**
     * OnBluetoothDeviceFound is called from the scan receiver, while
     * OnCompatibleBluetoothDeviceFound and OnBluetoothDiscoveryCompleted are called from the probe
     * thread, so an implementation may run off the UI thread.
     */
    public interface BluetoothDiscoveryCallback
    {
        void OnBluetoothDiscoveryCompleted();
        void OnBluetoothDeviceFound(BluetoothDevice device);
        void OnCompatibleBluetoothDeviceFound(BluetoothDevice device);
    }

    /**
     * One scanned device; mValid turns true, and mIPAddress gets the device's Bluetooth address,
     * only once its probe has connected.
     */
    public class DeviceInfo
    {
        public BluetoothDevice mDevice;
        public String mIPAddress;
        public boolean mValid = false;

        DeviceInfo(BluetoothDevice device)
        {
            mDevice = device;
        }
    }

    /**
     * Each accept gives up after this long, so the accept loops check at least twice a second
     * whether their server is still the current one.
     */
    static final int ACCEPT_TIMEOUT_MS = 500;

    GameBase mGame;
    String mDiscoverName;
    UUID mDiscoverUUID;
    String mPlayName;
    UUID mPlayUUID;
    BluetoothDiscoveryCallback mCallback;

    /**
     * Filled by the scan receiver and cleared by StartClient; readers iterate over a copy, so a
     * device added meanwhile can't disturb them.
     */
    public Vector<DeviceInfo> mDevicesInfo = new Vector<DeviceInfo>();

    /**
     * Volatile because the accept threads read these while StartServer, StopServer and the
     * connection calls write them.
     */
    volatile BluetoothServerSocket mDiscoverServer;
    volatile BluetoothServerSocket mPlayServer;
    volatile BluetoothSocket mConnection;
    /**
     * Non-null only while registered: StopClient takes null to mean there is nothing to
     * unregister.
     */
    BroadcastReceiver mScanReceiver;
    Thread mProbeThread;

    public BluetoothDiscovery(GameBase game, String discover_name, UUID discover_uuid, String play_name, UUID play_uuid, BluetoothDiscoveryCallback callback)
    {
        mGame = game;
        mDiscoverName = discover_name;
        mDiscoverUUID = discover_uuid;
        mPlayName = play_name;
        mPlayUUID = play_uuid;
        mCallback = callback;
    }

    public synchronized void StartServer()
    {
        if( mPlayServer != null )
            return;     // already listening

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            mDiscoverServer = adapter.listenUsingRfcommWithServiceRecord(mDiscoverName, mDiscoverUUID);
            mPlayServer = adapter.listenUsingRfcommWithServiceRecord(mPlayName, mPlayUUID);
        }
        catch( IOException e )
        {
            // If the play service fails after the discovery service opened, StopServer closes the
            // one that did open.
            Log.e(GameBase.TAG, "can't listen on bluetooth: " + e.getMessage());
            StopServer();
            return;
        }

        // Each loop keeps the server it was started for and runs only while the field still refers
        // to it, so StopServer, by nulling the fields, ends both loops within one accept timeout.
        final BluetoothServerSocket discover_server = mDiscoverServer;
        new Thread() { public void run() {
            while( discover_server == mDiscoverServer )
            {
                BluetoothSocket probe = Accept(discover_server);
                if( probe != null )
                    Close(probe);
            }
        } }.start();

        final BluetoothServerSocket play_server = mPlayServer;
        new Thread() { public void run() {
            while( play_server == mPlayServer )
            {
                BluetoothSocket player = Accept(play_server);
                if( player != null )
                {
                    // The connection is stored before hosting stops; StopServer closes only the
                    // two server sockets, so this player's socket stays open while this loop ends.
                    mConnection = player;
                    StopServer();
                    GameBase.NotifyBluetoothPeerConnected(player.getRemoteDevice().getName());
                }
            }
        } }.start();
    }

    /**
     * Null means no player yet, either because the timeout passed or because the server was
     * closed; the loops tell these apart only by rechecking their field.
     */
    static BluetoothSocket Accept(BluetoothServerSocket server)
    {
        try
        {
            return server.accept(ACCEPT_TIMEOUT_MS);
        }
        catch( IOException e )
        {
            return null;    // timed out, or closed
        }
    }

    /**
     * Takes null and ignores close errors, so it can be handed a socket that may not exist.
     */
    static void Close(java.io.Closeable socket)
    {
        try
        {
            if( socket != null )
                socket.close();
        }
        catch( IOException e )
        {
        }
    }

    /**
     * Used after a failed listen, once a player connects, and on close; it can be called with
     * neither server open.
     */
    synchronized void StopServer()
    {
        Close(mDiscoverServer);
        Close(mPlayServer);
        mDiscoverServer = null;
        mPlayServer = null;
    }

    public synchronized void StartClient()
    {
        // Unregisters any receiver from an earlier scan, so none stays registered twice, then
        // forgets the devices found before.
        StopClient();
        mDevicesInfo.clear();

        mScanReceiver = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so any other intent here marks the end of
            // the scan.
            if( BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) )
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mDevicesInfo.add(new DeviceInfo(device));
                mCallback.OnBluetoothDeviceFound(device);
            }
            else
                ProbeDevices();
        } };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mGame.mGameActivity.registerReceiver(mScanReceiver, filter);

        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    // The scan has ended: each device found is probed on the discovery service, off the UI thread.
    void ProbeDevices()
    {
        // A copy, so devices found after the scan ended are not probed and the shared list can
        // change meanwhile.
        final List<DeviceInfo> devices = new ArrayList<DeviceInfo>(mDevicesInfo);
        mProbeThread = new Thread() { public void run() {
            for( DeviceInfo info : devices )
            {
                try
                {
                    // Connecting works only if the device offers the discovery service, whose host
                    // accepts and at once closes the socket; the probe is closed right after,
                    // since only the answer matters.
                    BluetoothSocket probe = info.mDevice.createRfcommSocketToServiceRecord(mDiscoverUUID);
                    probe.connect();
                    probe.close();
                }
                catch( IOException e )
                {
                    continue;   // not running this game
                }
                info.mIPAddress = info.mDevice.getAddress();
                info.mValid = true;
                mCallback.OnCompatibleBluetoothDeviceFound(info.mDevice);
            }
            // Reported after every device has been tried, even when the scan found none.
            mCallback.OnBluetoothDiscoveryCompleted();
        } };
        mProbeThread.start();
    }

    public synchronized void StopClient()
    {
        // Without a registered receiver there is no scan of this client's to cancel.
        if( mScanReceiver != null )
        {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            mGame.mGameActivity.unregisterReceiver(mScanReceiver);
            mScanReceiver = null;
        }
    }

    /**
     * Matches names exactly and gives the first such device in the order found; devices without a
     * name never match, and null means none matched.
     */
    public BluetoothDevice FindDiscoveredDevice(String name)
    {
        for( DeviceInfo info : new ArrayList<DeviceInfo>(mDevicesInfo) )
            if( name.equals(info.mDevice.getName()) )
                return info.mDevice;
        return null;
    }

    public void OpenNetworkConnection(BluetoothDevice device)
    {
        if( device == null )
            return;

        // A scan still running slows the connect, so it is cancelled first; connect blocks until
        // it succeeds or fails, and on failure mConnection keeps its previous value.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        try
        {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(mPlayUUID);
            socket.connect();
            mConnection = socket;
        }
        catch( IOException e )
        {
            Log.e(GameBase.TAG, "can't connect to " + device.getName() + ": " + e.getMessage());
        }
    }

    public void SendNetworkData(byte[] buffer, int num_bytes)
    {
        // Writes the first num_bytes of buffer; without a connection nothing is sent, and a failed
        // write is only logged.
        try
        {
            if( mConnection != null )
                mConnection.getOutputStream().write(buffer, 0, num_bytes);
        }
        catch( IOException e )
        {
            Log.e(GameBase.TAG, "bluetooth send failed: " + e.getMessage());
        }
    }

    // Returns what has arrived, up to num_bytes, without waiting for more.
    public int ReceiveNetworkData(byte[] buffer, int num_bytes)
    {
        try
        {
            if( mConnection == null )
                return 0;
            InputStream in = mConnection.getInputStream();
            // Caps the read at what is already buffered: with 3 bytes waiting and num_bytes 2, it
            // reads 2 and leaves 1; with nothing waiting it returns 0 instead of blocking in read.
            int available = Math.min(in.available(), num_bytes);
            return available > 0 ? in.read(buffer, 0, available) : 0;
        }
        catch( IOException e )
        {
            Log.e(GameBase.TAG, "bluetooth receive failed: " + e.getMessage());
            return 0;
        }
    }

    public void CloseNetworkConnection()
    {
        // Also stops hosting, so a host that closes its connection accepts no new player.
        StopServer();
        Close(mConnection);
        mConnection = null;
    }
}
