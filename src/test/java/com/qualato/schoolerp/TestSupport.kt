/*
 * Shared test steps that fake the network, start MainActivity, run queued main-thread work and
 * build page requests. setOnline must run before the activity is built, and launch keeps that
 * order, so the activity sees the intended network state. The view helpers then read from the
 * built activity.
 */
package com.qualato.schoolerp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

// Shared steps of the tests: the network state, the start as Android starts the app, the page's requests.

val connectivity: ConnectivityManager
    get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

fun setOnline(online: Boolean) {
    // A new capabilities object starts empty, so offline means the active network lacks the
    // internet capability, not that no network exists.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

fun launch(online: Boolean = true): ActivityController<MainActivity> {
    setOnline(online)
    // setup takes the activity through create, start, resume and visible, as a launch does.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun start(online: Boolean = true): MainActivity = launch(online).get()

/**
 * Runs the tasks already queued on the paused main looper, so posted callbacks finish before the
 * next assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.webView: WebView get() = findViewById(R.id.webview)!!

val MainActivity.chrome get() = shadowOf(webView).webChromeClient

fun MainActivity.visibility(id: Int) = findViewById<View>(id)!!.visibility

/**
 * Every request is a main-frame GET with a gesture and no headers, so only the URL differs between
 * cases.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
