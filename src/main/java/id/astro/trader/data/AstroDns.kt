package id.astro.trader.data

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * AstroDns — DNS resolver buat OkHttp yang **IPv4-first**: hasil lookup sistem
 * difilter ke alamat IPv4 saja.
 */
object AstroDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = Dns.SYSTEM.lookup(hostname)
        // Only IPv4 addresses are kept, in the order the system lookup returned them.
        val v4 = all.filterIsInstance<Inet4Address>()
        // Fallback: kalau tidak ada IPv4 sama sekali, pakai hasil lookup apa adanya.
        return if (v4.isNotEmpty()) v4 else all
    }
}
