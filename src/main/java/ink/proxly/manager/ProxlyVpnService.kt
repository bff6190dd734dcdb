package ink.proxly.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import hev.htproxy.TProxyService
import java.io.File
import java.net.InetAddress

/**
 * Routes all of the device's traffic into a tunnel, whose packets the tun-to-SOCKS engine turns
 * into SOCKS5 sessions on the loopback Socks5Relay, which forwards them to the chosen upstream.
 */
class ProxlyVpnService : VpnService() {
    companion object {
        /** Read by MainActivity to draw the connected card; set there as soon as it asks to connect. */
        @Volatile var running = false
        @Volatile var activeLabel = ""
        /** Loopback port of the relay that the engine sends its SOCKS5 sessions to. */
        const val RELAY_PORT = 10808
        /** The tunnel's MTU, which the engine is told too. */
        const val MTU = 1500
    }

    private var tun: ParcelFileDescriptor? = null
    private var relay: Socks5Relay? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ink.proxly.CONNECT" -> connect(intent)
            "ink.proxly.DISCONNECT" -> stopAll()
        }
        return START_NOT_STICKY
    }

    private fun connect(i: Intent) {
        val label = i.getStringExtra("label") ?: ""
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(label)
            .setOngoing(true)
            .build())
        // A CONNECT while connected replaces the old connection.
        close()
        val fd = Builder().setSession(label).setMtu(MTU)
            .addAddress(InetAddress.getByName("10.111.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
            .establish() ?: run { stopAll(); return }
        tun = fd
        relay = Socks5Relay(this, RELAY_PORT, i.getStringExtra("host") ?: "", i.getIntExtra("port", 0),
            i.getStringExtra("user") ?: "", i.getStringExtra("pass") ?: "").also { it.start() }
        val config = File(filesDir, "tproxy.yml")
        config.writeText("tunnel:\n  mtu: $MTU\nsocks5:\n  port: $RELAY_PORT\n  address: 127.0.0.1\n  udp: 'udp'\n")
        TProxyService.TProxyStartService(config.absolutePath, fd.fd)
    }

    /** Stops the engine and the relay and closes the tunnel, if they were started. */
    private fun close() {
        if (tun != null) TProxyService.TProxyStopService()
        relay?.stop(); relay = null
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    private fun stopAll() {
        close()
        running = false
        activeLabel = ""
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() { stopAll() }

    override fun onDestroy() { stopAll(); super.onDestroy() }
}
