/*
 * Runs a loopback SOCKS5 server that greets each client without authentication and relays its
 * session. For CONNECT it opens a VPN-protected TCP socket to the configured upstream, offers
 * username/password or no-auth, replays the client's request there, and then copies bytes both
 * ways. For UDP ASSOCIATE it skips the upstream: two datagram sockets relay payloads directly to
 * their targets until the client's TCP control connection ends. start() runs the accept loop on
 * its own thread and gives every client its own thread. stop() clears the shared volatile flag and
 * closes the listener to end that loop.
 */
package ink.proxly.manager

import android.net.VpnService
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Tiny in-process SOCKS5 relay.
 *
 * Runs a local, no-auth SOCKS5 listener on 127.0.0.1 and forwards every
 * session to the configured upstream, performing any RFC1929 auth on the
 * upstream leg. The upstream sockets are protect()-ed so they do not loop
 * back into the TUN.
 *
 * Supports CONNECT (TCP) and UDP ASSOCIATE. UDP datagrams are not sent
 * through the upstream: they go straight to their target through a
 * protected DatagramSocket.
 */
class Socks5Relay(
    private val vpn: VpnService,
    private val localPort: Int,
    private val upHost: String,
    private val upPort: Int,
    private val upUser: String,
    private val upPass: String,
) {
    /**
     * The accept loop checks this only after accept() returns, so closing the server socket is
     * what actually wakes it.
     */
    @Volatile private var running = false
    /**
     * Assigned on the accept thread after a successful bind; stop() closes whatever is stored
     * here.
     */
    @Volatile private var server: ServerSocket? = null

    /**
     * Returns at once; a bind failure is only logged and the accept thread ends.
     */
    fun start() {
        running = true
        thread(name = "socks5-relay-accept") {
            try {
                // reuseAddress must be set before bind() for it to take effect.
                server = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), this@Socks5Relay.localPort))
                }
                Log.e("ProxlyRelay", "relay listening on 127.0.0.1:$localPort -> $upHost:$upPort")
            } catch (e: Exception) {
                Log.e("ProxlyRelay", "accept loop error: ${e.message}"); return@thread
            }
            while (running) {
                // accept() throws once stop() closes the socket, and that break ends the loop.
                val client = try { server!!.accept() } catch (e: Exception) { break }
                try { thread(name = "socks5-relay-conn") { handle(client) } } catch (e: Exception) { Log.e("ProxlyRelay", "accept loop error: ${e.message}"); break }
            }
            // Closes the listener when the loop exits on an error too, not only after an external
            // stop().
            stop()
        }
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
    }

    private fun handle(client: Socket) {
        var up: Socket? = null
        try {
            val cin = client.getInputStream(); val cout = client.getOutputStream()
            // --- downstream greeting (no-auth only) ---
            val ver = cin.read(); val n = cin.read()
            // A negative n means the stream ended. The offered method list is discarded and method
            // 0 is always chosen.
            if (ver != 5 || n < 0) return
            skip(cin, n)
            cout.write(byteArrayOf(5, 0)); cout.flush()
            // --- downstream request ---
            val v2 = cin.read(); val cmd = cin.read(); cin.read() // rsv
            val atyp = cin.read()
            if (v2 != 5) return
            // An unknown address type gets reply code 8, address type not supported.
            val (addrBytes, addrStr) = readAddr(cin, atyp) ?: run { reply(cout, 8); return }
            val p1 = cin.read(); val p2 = cin.read()
            // Big-endian port, e.g. p1=0x01, p2=0xBB gives 443.
            val dstPort = ((p1 and 0xff) shl 8) or (p2 and 0xff)
            // The address and port in a UDP ASSOCIATE request are read but not used.
            if (cmd == 3) { udpAssociate(client, cin, cout); return }
            // Any other command, e.g. BIND (2), gets reply code 7, command not supported.
            if (cmd != 1) { reply(cout, 7); return }
            // --- connect upstream + authenticate ---
            val u = Socket(); vpn.protect(u)
            up = u
            u.connect(InetSocketAddress(upHost, upPort), 15000)
            val uin = u.getInputStream(); val uout = u.getOutputStream()
            // Exactly one method is offered: 2 when a user name is set, otherwise 0.
            uout.write(byteArrayOf(5, 1, if (upUser.isEmpty()) 0 else 2)); uout.flush() // greeting: USER/PASS, or no-auth without a user
            val vch = uin.read(); val meth = uin.read()
            if (vch != 5) throw Exception("")
            // Only method 2 triggers the RFC1929 subnegotiation [1, ulen, user, plen, pass]. User
            // "ab" and pass "xyz" give 8 bytes: 1,2,a,b,3,x,y,z. Any other method value goes
            // straight to the request.
            if (meth == 2) {
                val uu = upUser.toByteArray(); val pp = upPass.toByteArray()
                val sub = ByteArray(3 + uu.size + pp.size)
                sub[0] = 1; sub[1] = uu.size.toByte(); System.arraycopy(uu, 0, sub, 2, uu.size)
                sub[2 + uu.size] = pp.size.toByte(); System.arraycopy(pp, 0, sub, 3 + uu.size, pp.size)
                uout.write(sub); uout.flush()
                val ar = uin.read(); val st = uin.read()
                if (ar != 1 || st != 0) throw Exception("up auth fail")
            }
            // --- ask upstream CONNECT to the original destination ---
            val req = ByteArray(4 + addrBytes.size + 2)
            // addrBytes is the address as read from the client, including the length prefix for a
            // domain. For "a.io" it is [4,a,.,i,o], so req has 11 bytes with the port at indexes 9
            // and 10.
            req[0] = 5; req[1] = 1; req[2] = 0; req[3] = atyp.toByte()
            System.arraycopy(addrBytes, 0, req, 4, addrBytes.size)
            req[3 + addrBytes.size + 1] = (dstPort shr 8).toByte()
            req[3 + addrBytes.size + 2] = (dstPort and 0xff).toByte()
            uout.write(req); uout.flush()
            val uver = uin.read(); val urep = uin.read(); uin.read(); val uatyp = uin.read()
            if (uver != 5) throw Exception("up reply ver")
            // An upstream failure code is passed to the client unchanged.
            if (urep != 0) { reply(cout, urep); return }
            // The upstream's bound address and port are read only to consume them.
            readAddr(uin, uatyp)
            uin.read(); uin.read()
            // The client always receives success with an all-zero IPv4 bound address and port.
            cout.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); cout.flush()
            // --- bidirectional pump ---
            val t1 = thread { pump(cin, uout) }
            pump(uin, cout)
            t1.join(1000)
            u.close()
        } catch (e: Exception) {
            Log.e("ProxlyRelay", "conn error: ${e.message}")
        } finally {
            // Both sockets are closed on every exit path, including early returns.
            try { client.close() } catch (_: Exception) {}
            try { up?.close() } catch (_: Exception) {}
        }
    }

    // UDP ASSOCIATE: open a local loopback UDP socket the client talks to, and
    // a protected UDP socket that sends each payload directly to the target
    // named in its SOCKS5 UDP header. Replies are sent back to the client with
    // a header naming the address and port they came from.
    private fun udpAssociate(control: Socket, cin: InputStream, cout: OutputStream) {
        var local: DatagramSocket? = null
        var up: DatagramSocket? = null
        try {
            // Port 0 lets the system pick a free loopback port, which is reported to the client
            // below.
            local = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
            up = DatagramSocket().also { vpn.protect(it) }
            val bnd = local.localPort
            // Reply with the UDP-associate binder address (loopback:local port).
            cout.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, (bnd shr 8).toByte(), (bnd and 0xff).toByte()))
            cout.flush()
            val fUp = up
            // Records the sender of the most recent datagram on the local socket. Replies are
            // dropped until the first one arrives.
            var hevAddr: InetAddress? = null; var hevPort = 0
            val fLocal = local
            val t1 = thread(name = "udp-out") {
                val buf = ByteArray(65535)
                try {
                    while (true) {
                        val pkt = DatagramPacket(buf, buf.size); fLocal.receive(pkt)
                        hevAddr = pkt.address; hevPort = pkt.port
                        val d = pkt.data
                        // Shorter packets cannot hold RSV, FRAG, ATYP and a port. The FRAG byte is
                        // not checked.
                        if (pkt.length < 7) continue
                        try {
                            val off: Int; val target: InetAddress; val tport: Int
                            // ATYP sits at byte 3. For IPv4 the address is bytes 4–7, the port is
                            // bytes 8–9 and the payload starts at 10.
                            val atyp = d[3].toInt() and 0xff
                            when (atyp) {
                                1 -> { target = InetAddress.getByAddress(d.copyOfRange(4, 8)); off = 8 }
                                // A domain target is resolved again for each datagram.
                                3 -> { val l = d[4].toInt() and 0xff; target = InetAddress.getByName(String(d, 5, l)); off = 5 + l }
                                4 -> { target = InetAddress.getByAddress(d.copyOfRange(4, 20)); off = 20 }
                                else -> continue
                            }
                            tport = ((d[off].toInt() and 0xff) shl 8) or (d[off + 1].toInt() and 0xff)
                            val payload = d.copyOfRange(off + 2, pkt.length)
                            // Any exception while parsing or sending drops only this datagram.
                            fUp.send(DatagramPacket(payload, payload.size, target, tport))
                        } catch (_: Exception) {}
                    }
                } catch (_: Exception) {}
            }
            val t2 = thread(name = "udp-in") {
                val buf = ByteArray(65535)
                try {
                    while (true) {
                        val pkt = DatagramPacket(buf, buf.size); fUp.receive(pkt)
                        val ha = hevAddr ?: continue; val src = pkt.address.address
                        // The header is RSV, RSV, FRAG=0, ATYP 1 or 4, the source address and
                        // port. An IPv4 source gives a 10-byte header.
                        val hdr = byteArrayOf(0, 0, 0, if (src.size == 4) 1 else 4) + src + byteArrayOf((pkt.port shr 8).toByte(), pkt.port.toByte())
                        val resp = ByteArray(hdr.size + pkt.length)
                        System.arraycopy(hdr, 0, resp, 0, hdr.size)
                        System.arraycopy(pkt.data, 0, resp, hdr.size, pkt.length)
                        fLocal.send(DatagramPacket(resp, resp.size, ha, hevPort))
                    }
                } catch (_: Exception) {}
            }
            // The association lasts until the client closes its TCP control
            // connection (read() returns -1).
            try { while (control.getInputStream().read() >= 0) {} } catch (_: Exception) {}
            // Closing both datagram sockets in finally makes their blocked receive() calls throw,
            // which ends the two threads.
            t1.interrupt(); t2.interrupt()
        } catch (e: Exception) {
            Log.e("ProxlyRelay", "udp assoc error: ${e.message}")
        } finally {
            try { local?.close() } catch (_: Exception) {}
            try { up?.close() } catch (_: Exception) {}
            try { control.close() } catch (_: Exception) {}
        }
    }

    /**
     * Returns the address bytes as they appear on the wire, with a length prefix for domains, plus
     * a text form. Returns null for an unknown type or end of stream at the length byte.
     */
    private fun readAddr(ins: InputStream, atyp: Int): Pair<ByteArray, String>? = when (atyp) {
        1 -> { val a = ByteArray(4); readFull(ins, a); a to a.joinToString(".") { (it.toInt() and 0xff).toString() } }
        3 -> { val l = ins.read(); if (l < 0) null else { val s = ByteArray(1 + l); s[0] = l.toByte(); readFull(ins, s, 1, l); s to String(s, 1, l) } }
        4 -> { val a = ByteArray(16); readFull(ins, a); a to "ipv6" }
        else -> null
    }

    /**
     * A single read() may return fewer bytes than asked, so this loops, and it throws at end of
     * stream.
     */
    private fun readFull(ins: InputStream, b: ByteArray, off: Int = 0, len: Int = b.size) {
        var r = 0; while (r < len) { val c = ins.read(b, off + r, len - r); if (c < 0) throw Exception("eof"); r += c }
    }
    /**
     * Stops silently at end of stream and leaves the next read to detect it.
     */
    private fun skip(ins: InputStream, n: Int) { repeat(n) { if (ins.read() < 0) return } }
    /**
     * Failure reply with an all-zero IPv4 bound address. Write errors are ignored because the
     * connection is being dropped anyway.
     */
    private fun reply(out: OutputStream, code: Int) {
        try { out.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)); out.flush() } catch (_: Exception) {}
    }
    /**
     * Copies until end of stream or an error, flushing each chunk. It never closes either stream;
     * the caller does.
     */
    private fun pump(ins: InputStream, out: OutputStream) {
        val buf = ByteArray(16384)
        try { while (true) { val c = ins.read(buf); if (c < 0) break; out.write(buf, 0, c); out.flush() } } catch (_: Exception) {}
    }
}
