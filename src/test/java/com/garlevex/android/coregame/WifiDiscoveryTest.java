/*
 * Tests Wi-Fi network discovery with a client and a host broadcast running together on loopback.
 * It also checks the check-Wi-Fi dialog when no connection is set up.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;

public class WifiDiscoveryTest extends GameTestBase
{
    @Test
    public void clientHearsTheHostOnLoopbackAndEndStopsBoth() throws Exception
    {
        Activity activity = Start(ExampleActivity.class);
        DhcpInfo loopback = new DhcpInfo();
        loopback.ipAddress = 0x0100007F;    // 127.0.0.1, first byte lowest
        loopback.netmask = 0x000000FF;      // 255.0.0.0
        // Installs the loopback DHCP info on the shadow WifiManager that discovery queries.
        shadowOf((WifiManager)activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback);
        GameBase game = GameBase.TheGame;

        game.BeginNetworkDiscovery();
        game.BeginNetworkDiscoveryBroadcast();
        String host = "SetAvailableNetworkConnection Ace 127.0.0.1 8765";
        // Discovery runs off the test thread, so the host's announcement is polled for up to 50 ×
        // 100 ms = 5 s.
        for( int i = 0; i < 50 && !EngineShadow.calls.contains(host); i++ )
            Thread.sleep(100);
        game.EndNetworkDiscoveryBroadcast();
        game.EndNetworkDiscovery();

        assertTrue(EngineShadow.calls.toString(), EngineShadow.calls.contains(host));
        // The list of connections is cleared right before the host is added.
        assertEquals("ClearAvailableNetworkConnections", EngineShadow.calls.get(EngineShadow.calls.indexOf(host) - 1));
        assertNull(game.TheMultiCastLock);
        // Binding the discovery port succeeds only once the client has closed its socket.
        new DatagramSocket(MiniSquadronWifiDiscovery.DISCOVERY_PORT).close();   // the client let go of the port
    }

    @Test
    public void withoutWifiDiscoveryShowsTheCheckWifiDialog()
    {
        Start(ExampleActivity.class);

        // No DHCP info was set here, so discovery shows the dialog and takes no multicast lock.
        GameBase.TheGame.BeginNetworkDiscovery();
        assertEquals("Please ensure that you are connected to a wifi network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(GameBase.TheGame.TheMultiCastLock);
    }
}
