/*
 * Host and client each run one background thread, started by a Begin method and stopped by the
 * matching End method, which nulls the thread field the loop checks. Both first need an address on
 * wifi and take the game's multicast lock, which the End methods release. The host's thread sends
 * the same datagram every second. The client's thread keeps a map of hosts, and whenever a new
 * host appears or a known one changes its announcement, it hands the whole list to the engine
 * again.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds games on the wifi network. A host announces "name\nport" to the network's broadcast
 * address every second; a client listens for announcements and offers every host it has heard to
 * the engine.
 */
public class MiniSquadronWifiDiscovery
{
    /**
     * Announcements travel on this port; the port written inside each announcement is GAME_PORT.
     */
    static final int DISCOVERY_PORT = 8766;
    static final int GAME_PORT = 8765;
    static final int ANNOUNCE_INTERVAL_MS = 1000;
    /**
     * Bounds each receive, so the listening loop notices within half a second that it was stopped.
     */
    static final int RECEIVE_TIMEOUT_MS = 500;

    GameBase mGame;
    volatile Thread mBroadcastThread;
    volatile Thread mListenThread;
    volatile DatagramSocket mListenSocket;

    public MiniSquadronWifiDiscovery(GameBase game)
    {
        mGame = game;
    }

    // the wifi network's address and netmask; without an address on it, shows the check-wifi dialog and gives null
    DhcpInfo GetWifiInfo()
    {
        DhcpInfo info = ((WifiManager)mGame.mGameActivity.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        if( info == null || info.ipAddress == 0 )
        {
            mGame.ShowDialogOnUIThread(GameBase.DIALOG_CHECK_WIFI);
            return null;
        }
        return info;
    }

    // DhcpInfo holds addresses with their first byte lowest
    static InetAddress ToInetAddress(int address) throws IOException
    {
        // Example: 0x0100A8C0 gives the bytes C0 A8 00 01, that is 192.168.0.1.
        return InetAddress.getByAddress(new byte[] { (byte)address, (byte)(address >> 8), (byte)(address >> 16), (byte)(address >> 24) });
    }

    public synchronized void BeginNetworkDiscoveryBroadcast()
    {
        final DhcpInfo info = GetWifiInfo();
        // Without wifi, or with a broadcast already running, nothing is started and no lock is
        // taken.
        if( info == null || mBroadcastThread != null )
            return;

        mGame.GetMulticastLock();
        try
        {
            // Publishes this device's own wifi address; a bad address is only logged, and the
            // broadcast still starts.
            GameBase.SetPreferredNetworkIP(ToInetAddress(info.ipAddress).getHostAddress());
        }
        catch( IOException e )
        {
            Log.e(GameBase.TAG, "bad wifi address");
        }

        String player_name = GameBase.GetPlayerName();
        // An empty or missing player name falls back to the device model, so a player named Ace
        // announces "Ace\n8765".
        if( player_name == null || player_name.length() == 0 )
            player_name = android.os.Build.MODEL;
        final byte[] announcement = (player_name + "\n" + GAME_PORT).getBytes();

        mBroadcastThread = new Thread() { public void run() {
            DatagramSocket socket = null;
            try
            {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                DatagramPacket packet = new DatagramPacket(announcement, announcement.length, ToInetAddress((info.ipAddress & info.netmask) | ~info.netmask), DISCOVERY_PORT);
                // Ends once EndNetworkDiscoveryBroadcast nulls the field; its interrupt cuts the
                // sleep short, so the socket is closed without waiting out a full interval.
                while( mBroadcastThread == this )
                {
                    socket.send(packet);
                    Thread.sleep(ANNOUNCE_INTERVAL_MS);
                }
            }
            catch( IOException e )
            {
                Log.e(GameBase.TAG, "discovery broadcast failed: " + e.getMessage());
            }
            catch( InterruptedException e )
            {
            }
            if( socket != null )
                socket.close();
        } };
        mBroadcastThread.start();
    }

    public synchronized void EndNetworkDiscoveryBroadcast()
    {
        if( mBroadcastThread != null )
        {
            mBroadcastThread.interrupt();
            mBroadcastThread = null;
        }
        mGame.ReleaseMulticastLock();
    }

    public synchronized void BeginNetworkDiscovery()
    {
        // Does nothing without wifi or while already listening.
        if( GetWifiInfo() == null || mListenThread != null )
            return;

        mGame.GetMulticastLock();
        try
        {
            // Created unbound so that address reuse can be switched on before bind, letting the
            // port be bound again while an earlier socket on it is still closing.
            mListenSocket = new DatagramSocket(null);
            mListenSocket.setReuseAddress(true);
            mListenSocket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            mListenSocket.bind(new InetSocketAddress(DISCOVERY_PORT));
        }
        catch( IOException e )
        {
            Log.e(GameBase.TAG, "can't listen for games: " + e.getMessage());
            // On failure, any half-made socket is closed and the lock is given back, leaving
            // things as they were before the call.
            if( mListenSocket != null )
                mListenSocket.close();
            mListenSocket = null;
            mGame.ReleaseMulticastLock();
            return;
        }

        final DatagramSocket socket = mListenSocket;
        mListenThread = new Thread() { public void run() {
            // host address -> announcement, in the order first heard
            Map<String, String[]> hosts = new LinkedHashMap<String, String[]>();
            // Datagrams longer than 256 bytes are cut to this size.
            byte[] buffer = new byte[256];
            while( mListenThread == this )
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(packet);
                }
                catch( SocketTimeoutException e )
                {
                    // A timeout only gives the loop a chance to check whether it was stopped.
                    continue;
                }
                catch( IOException e )
                {
                    // Any other error, such as EndNetworkDiscovery closing the socket, ends the
                    // loop.
                    break;
                }

                String[] announcement = new String(packet.getData(), 0, packet.getLength()).split("\n");
                // Keeps only "name\nport" with a port made of digits: "Ace\n8765" passes, while
                // "Ace" or "Ace\nx" is dropped.
                if( announcement.length != 2 || !announcement[1].matches("\\d+") )
                    continue;
                // a host repeats its announcement: the list is rebuilt only when it changes
                if( Arrays.equals(hosts.put(packet.getAddress().getHostAddress(), announcement), announcement) )
                    continue;

                // Reached on a host's first announcement, because put then returns null, or when
                // an announcement changes; the engine's list is replaced, not extended, by every
                // host heard so far, in the order first heard.
                GameBase.ClearAvailableNetworkConnections();
                for( Map.Entry<String, String[]> host : hosts.entrySet() )
                    GameBase.SetAvailableNetworkConnection(host.getValue()[0], host.getKey(), Integer.parseInt(host.getValue()[1]));
                GameBase.FinaliseAvailableNetworkConnections();
            }
        } };
        mListenThread.start();
    }

    public synchronized void EndNetworkDiscovery()
    {
        // The thread is kept aside before the field is nulled, so it can still be joined.
        Thread listener = mListenThread;
        mListenThread = null;
        if( mListenSocket != null )
        {
            // Closing the socket wakes a waiting receive, which makes the loop break at once.
            mListenSocket.close();
            mListenSocket = null;
        }
        try
        {
            // the socket lets go of the port once the listening thread has left it
            if( listener != null )
                listener.join();
        }
        catch( InterruptedException e )
        {
        }
        // The lock is released even when no listener was running.
        mGame.ReleaseMulticastLock();
    }
}
