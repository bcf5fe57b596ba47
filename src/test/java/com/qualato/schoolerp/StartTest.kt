/*
 * Starts MainActivity under Robolectric with the network forced online or offline, then checks
 * what the first screen sets up. Connected, it checks the loaded URL, WebView settings, JavaScript
 * bridge, clients, window colours, notification channel and hidden offline layout. Offline, it
 * checks that no page loads and that the no-internet layout replaces the swipe container. Both
 * tests go through start, which sets the network state before the activity is built.
 */
package com.qualato.schoolerp

import android.app.NotificationManager
import android.view.View

import androidx.core.content.ContextCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, as Android starts the app; also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsConnectedWithTheWebViewSetUpAndLoadsThePortal() {
        val activity = start(online = true)
        val webView = activity.webView
        val settings = webView.settings
        // lastLoadedUrl holds the URL of the latest load, so this passes only if the connected
        // start ends on the main URL.
        assertEquals(MainActivity.MAIN_URL, shadowOf(webView).lastLoadedUrl)
        // Only the suffix, with its leading space, is checked, so whatever agent text precedes it
        // may vary.
        assertTrue(settings.userAgentString.endsWith(" QualatoApp/1.0.2 (com.qualato.schoolerp.democlient)"))
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // The page reaches the bridge under the name AndroidApp, so renaming it on either side
        // breaks this lookup.
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidApp") is MainActivity.WebAppInterface)
        assertTrue(shadowOf(webView).webViewClient is MainActivity.QualatoWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is MainActivity.QualatoWebChromeClient)
        assertNotNull(shadowOf(webView).downloadListener)
        assertEquals(ContextCompat.getColor(activity, R.color.qualato_primary_dark), activity.window.statusBarColor)
        assertEquals(ContextCompat.getColor(activity, R.color.qualato_background), activity.window.navigationBarColor)
        // Exactly one channel is expected, so creating a second one at start fails here.
        assertEquals(1, activity.getSystemService(NotificationManager::class.java).notificationChannels.size)
        assertEquals(View.GONE, activity.visibility(R.id.layout_no_internet))
    }

    @Test
    fun startsOfflineOnTheNoInternetScreen() {
        val activity = start(online = false)
        // Offline, nothing was ever loaded, so the shadow's last URL stays null.
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.visibility(R.id.layout_no_internet))
        assertEquals(View.GONE, activity.visibility(R.id.swipe_refresh))
    }
}
