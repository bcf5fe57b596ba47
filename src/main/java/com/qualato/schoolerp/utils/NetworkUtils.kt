/*
 * Reports whether the device is online and lets a screen follow changes to the default network,
 * with the callbacks moved onto the main thread so they can touch views. The callback that
 * registerNetworkCallback returns is the handle that unregisterNetworkCallback needs.
 */
package com.qualato.schoolerp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

object NetworkUtils {

    /** True when the active network has internet. */
    fun isConnected(context: Context): Boolean {
        val cm = connectivity(context)
        // If there is no active network, or its capabilities can't be read, the device counts as
        // offline.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Follows the default network; [onAvailable] and [onLost] run on the main thread.
     * @return the callback, for [unregisterNetworkCallback].
     */
    fun registerNetworkCallback(
        context:     Context,
        onAvailable: () -> Unit,
        onLost:      () -> Unit
    ): ConnectivityManager.NetworkCallback {
        val mainHandler = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The system calls these on its own thread, and posting to the main looper runs them
            // there in the order they arrived.
            override fun onAvailable(network: Network) { mainHandler.post(onAvailable) }
            override fun onLost(network: Network) { mainHandler.post(onLost) }
        }
        connectivity(context).registerDefaultNetworkCallback(callback)
        return callback
    }

    fun unregisterNetworkCallback(context: Context, callback: ConnectivityManager.NetworkCallback) {
        connectivity(context).unregisterNetworkCallback(callback)
    }

    private fun connectivity(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
