/*
 * Finds the first network with Ethernet transport and reports its IPv4 address, netmask, default
 * gateway and DNS servers as an EthernetInfo, and getEthernetIp narrows that to a usable address
 * string. Each call queries ConnectivityManager again and keeps no state, so results reflect the
 * link at call time.
 */
package com.dravadex.terminal.hardware

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

/**
 * Live Ethernet address details, read from ConnectivityManager and the network's LinkProperties.
 */
object NetworkInfoProvider {

    /** Address details of the Ethernet network; fields are "" when not known. */
    data class EthernetInfo(
        val isConnected: Boolean,
        val ip: String,
        val netmask: String,
        val gateway: String,
        val dns: List<String>,
    )

    /** The first Ethernet network's details, or null when there is no Ethernet network. */
    fun getEthernetInfo(context: Context): EthernetInfo? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        /**
         * Only the first Ethernet network in allNetworks is reported, because the loop returns
         * inside on the first match.
         */
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
            val lp = cm.getLinkProperties(network)
            // IPv6 link addresses are skipped, so with no IPv4 address both ip and netmask end up
            // empty.
            val address = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address }
            val gateway = lp?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway
            @Suppress("DEPRECATION")
            val connected = cm.getNetworkInfo(network)?.isConnected ?: (address != null)
            return EthernetInfo(
                isConnected = connected,
                ip = address?.address?.hostAddress.orEmpty(),
                netmask = address?.let { prefixToNetmask(it.prefixLength) }.orEmpty(),
                gateway = gateway?.hostAddress.orEmpty(),
                dns = lp?.dnsServers?.mapNotNull { it.hostAddress }.orEmpty(),
            )
        }
        return null
    }

    /** The Ethernet IPv4 address while connected, else null. */
    fun getEthernetIp(context: Context): String? =
        getEthernetInfo(context)?.takeIf { it.isConnected && it.ip.isNotEmpty() }?.ip

    /** 24 gives "255.255.255.0". */
    private fun prefixToNetmask(prefix: Int): String {
        // Example: prefix 20 shifts 0xFFFFFFFF left by 12 bits, and masking to 32 bits gives
        // 0xFFFFF000, printed as 255.255.240.0. Prefixes above 32 clamp to 32, and zero or
        // negative prefixes give 0.0.0.0.
        val bits = if (prefix <= 0) 0L else (0xFFFFFFFFL shl (32 - prefix.coerceAtMost(32))) and 0xFFFFFFFFL
        return listOf(24, 16, 8, 0).joinToString(".") { ((bits shr it) and 0xFF).toString() }
    }
}
