package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, over TCP.
 * Where the network names none, the lookup keeps the resolver that it has.
 */
fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty()) {
        setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
    }
}
