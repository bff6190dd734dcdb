package ink.proxly.manager

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import hev.htproxy.TProxyService
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The VPN service and its relay, with Debian's microsocks as the upstream SOCKS5 proxy on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnServiceTest.ShadowTunBuilder::class])
class VpnServiceTest {
    /** Hands the service a descriptor for its tunnel, which Robolectric's establish() leaves null. */
    @Implements(VpnService.Builder::class)
    class ShadowTunBuilder {
        companion object { var tun: File? = null }

        @Implementation fun establish(): ParcelFileDescriptor? =
            tun?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }
    }

    private val loopback = InetAddress.getLoopbackAddress()
    private val socksPort = ServerSocket(0).use { it.localPort }
    private lateinit var socks: Process
    private val echo = ServerSocket(0, 50, loopback)

    @Before fun start() {
        ShadowTunBuilder.tun = File.createTempFile("tun", null)
        TProxyService.TProxyStopService()
        socks = ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "$socksPort", "-u", "u", "-P", "p").start()
        thread(isDaemon = true) {
            while (true) {
                val s = try { echo.accept() } catch (e: Exception) { break }
                thread { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        open(socksPort).close()
    }

    @After fun stop() { socks.destroy(); echo.close() }

    private fun open(port: Int): Socket {
        repeat(250) { try { return Socket(loopback, port).apply { soTimeout = 5000 } } catch (e: Exception) { Thread.sleep(20) } }
        throw AssertionError("nothing listens on $port")
    }

    /** Greets the relay on [port] without auth and sends it a request; returns the socket. */
    private fun socks5(port: Int, request: ByteArray) = open(port).apply {
        getOutputStream().write(byteArrayOf(5, 1, 0))
        assertArrayEquals(byteArrayOf(5, 0), getInputStream().readNBytes(2))
        getOutputStream().write(request)
    }

    private fun connectToEcho() = socks5(ProxlyVpnService.RELAY_PORT,
        byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))

    /** Connects through the relay to the echo server and checks that the relay accepted and the text came back. */
    private fun echoesThroughRelay() = connectToEcho().use {
        assertEquals(0, it.getInputStream().readNBytes(10)[1].toInt())
        it.getOutputStream().write("hello".toByteArray())
        assertEquals("hello", String(it.getInputStream().readNBytes(5)))
    }

    private fun service(pass: String) = Robolectric.buildService(ProxlyVpnService::class.java,
        Intent("ink.proxly.CONNECT").putExtra("host", "127.0.0.1").putExtra("port", socksPort)
            .putExtra("user", "u").putExtra("pass", pass).putExtra("label", "DE")).create().startCommand(0, 1)

    @Test fun connectRelaysThroughUpstreamAndDisconnectStopsAll() {
        val controller = service("p")
        val svc = controller.get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertTrue(TProxyService.tunFd >= 0)
        assertTrue(File(TProxyService.configPath).readText().contains("port: ${ProxlyVpnService.RELAY_PORT}"))
        echoesThroughRelay()
        ProxlyVpnService.running = true
        svc.onStartCommand(Intent("ink.proxly.DISCONNECT"), 0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(shadowOf(svc).isForegroundStopped)
        assertFalse(ProxlyVpnService.running)
        assertEquals(-1, TProxyService.tunFd)
        assertTrue(runCatching { Socket(loopback, ProxlyVpnService.RELAY_PORT) }.isFailure)
    }

    @Test fun wrongUpstreamLoginIsNotRelayed() {
        val controller = service("bad")
        connectToEcho().use { assertEquals(-1, it.getInputStream().read()) }
        controller.destroy()
    }

    @Test fun noTunnelStopsTheService() {
        ShadowTunBuilder.tun = null
        ProxlyVpnService.running = true
        val svc = service("p").get()
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertFalse(ProxlyVpnService.running)
        assertEquals(-1, TProxyService.tunFd)
    }

    @Test fun upstreamWithoutLoginRelays() {
        val openPort = ServerSocket(0).use { it.localPort }
        val open = ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "$openPort").start()
        open(openPort).close()
        val relay = Socks5Relay(VpnService(), ProxlyVpnService.RELAY_PORT, "127.0.0.1", openPort, "", "").apply { start() }
        echoesThroughRelay()
        relay.stop(); open.destroy()
    }

    @Test fun udpAssociateCarriesDatagramsBothWays() {
        val udpEcho = DatagramSocket(0, loopback)
        thread {
            val p = DatagramPacket(ByteArray(100), 100)
            udpEcho.receive(p); udpEcho.send(DatagramPacket(p.data, p.length, p.socketAddress))
        }
        val vpn = object : VpnService() { override fun protect(socket: DatagramSocket) = true }
        val port = ServerSocket(0).use { it.localPort }
        val relay = Socks5Relay(vpn, port, "127.0.0.1", socksPort, "u", "p").apply { start() }
        socks5(port, byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0)).use { control ->
            val reply = control.getInputStream().readNBytes(10)
            val bound = ((reply[8].toInt() and 0xff) shl 8) or (reply[9].toInt() and 0xff)
            val datagram = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, (udpEcho.localPort shr 8).toByte(), udpEcho.localPort.toByte()) +
                "ping".toByteArray()
            DatagramSocket().use { client ->
                client.soTimeout = 5000
                client.send(DatagramPacket(datagram, 8, loopback, bound))
                client.send(DatagramPacket(datagram, datagram.size, loopback, bound))
                val back = DatagramPacket(ByteArray(100), 100)
                client.receive(back)
                assertArrayEquals(datagram, back.data.copyOf(back.length))
            }
        }
        relay.stop(); udpEcho.close()
    }
}
