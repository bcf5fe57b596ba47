/*
 * Robolectric tests that drive the main activity's web view through its clients and listeners.
 * They check the offline panel and retry, pull-to-refresh, back navigation, progress, saving and
 * filling the login, link routing, popups, downloads, alerts, SSL errors and renderer crashes.
 * Each test calls the callbacks the WebView would call, then reads results from shadows: the last
 * loaded URL, started intents, and the latest toast or dialog.
 */
package com.qualato.schoolerp

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualato.schoolerp.MainActivity.Companion.MAIN_URL
import com.qualato.schoolerp.utils.CredentialManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The portal's page in the WebView and what it hands to the app. */
@RunWith(RobolectricTestRunner::class)
class BrowsingTest {

    /**
     * Reads the WebViewClient the activity installed from the web view's shadow, so tests can call
     * its callbacks directly.
     */
    private val MainActivity.client get() = shadowOf(webView).webViewClient

    @Test
    fun retryLoadsThePortalWhenConnectedAndToastsWhenOffline() {
        val activity = start(online = false)
        // While offline, retry only shows the no-internet toast, and the null last URL proves no
        // load was attempted.
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        assertEquals(activity.getString(R.string.no_internet_message), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // Once online, the same click loads the main URL and hides the offline panel.
        setOnline(true)
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        assertEquals(MAIN_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.visibility(R.id.layout_no_internet))
    }

    @Test
    fun networkChangesReachTheViewsOnTheMainThread() {
        val activity = start(online = false)
        // single() also requires exactly one registered network callback, so a second registration
        // fails the test.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!

        setOnline(true)
        // The callback is called from a separate thread, as the system would call it. Nothing has
        // loaded right after join, and the main URL loads only after idle, which shows the work
        // waits for the main looper.
        Thread { callback.onAvailable(network) }.apply { start(); join() }
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        idle()
        assertEquals(MAIN_URL, shadowOf(activity.webView).lastLoadedUrl)

        setOnline(false)
        Thread { callback.onLost(network) }.apply { start(); join() }
        idle()
        assertEquals(View.VISIBLE, activity.visibility(R.id.layout_no_internet))
    }

    @Test
    fun pullToRefreshReloadsWhenConnectedAndShowsNoInternetWhenOffline() {
        val activity = start()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        // The refresh listener has no public getter, so it is read by reflection from the
        // library's field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)

        setOnline(false)
        // Refreshing is turned on first, so the asserts show the offline branch stops the spinner
        // itself, skips the reload (the count stays 1) and shows the offline panel.
        swipe.isRefreshing = true
        listener.onRefresh()
        assertFalse(swipe.isRefreshing)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertEquals(View.VISIBLE, activity.visibility(R.id.layout_no_internet))
    }

    @Test
    fun backStepsThroughTheHistoryThenTakesASecondPressToExit() {
        val activity = start()
        // While the web view has history, back goes back one page instead of leaving.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        // Without history, the first press only warns, and a second press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressBarFollowsTheProgressAndThePageLoads() {
        val activity = start()
        val bar = activity.findViewById<ProgressBar>(R.id.pb_webview)!!
        // Below 100 the bar shows that value, and at 100 it hides.
        activity.chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        activity.chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, bar.visibility)

        // Page start shows the bar again, and page finish hides both the bar and the loading
        // overlay.
        activity.client.onPageStarted(activity.webView, MAIN_URL, null)
        assertEquals(View.VISIBLE, bar.visibility)
        activity.client.onPageFinished(activity.webView, MAIN_URL)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.GONE, activity.visibility(R.id.layout_web_loading))
    }

    @Test
    fun formSubmitAsksToSaveOnlyNewLoginValues() {
        val activity = start()
        // The page reaches the app through the JavaScript interface registered as AndroidApp, and
        // the test calls its method the way the page script would.
        val page = shadowOf(activity.webView).getJavascriptInterface("AndroidApp") as MainActivity.WebAppInterface
        page.saveCredentialsPrompt("S1001", "4321")
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Save Login Info", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("S1001", CredentialManager(activity).getUsername())
        assertEquals("4321", CredentialManager(activity).getPin())

        // Reset clears the remembered dialog, so null below means no new prompt. The pair already
        // saved is not offered again, but a changed PIN is.
        ShadowAlertDialog.reset()
        page.saveCredentialsPrompt("S1001", "4321")
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        page.saveCredentialsPrompt("S1001", "9999")
        idle()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun pageFinishInjectsTheCaptureAndWithSavedLoginTheQuotedFill() {
        val activity = start()
        val scripts = mutableListOf<String>()
        // This WebView records scripts instead of running them, so the test sees exactly what the
        // client injects when a page finishes.
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts += script
            }
        }
        activity.client.onPageFinished(page, MAIN_URL)
        // Without a saved login, only the capture script runs, and it hands the form's field
        // values to saveCredentialsPrompt.
        assertEquals(1, scripts.size)
        assertTrue(scripts[0].contains("AndroidApp.saveCredentialsPrompt(idField.value, passField.value)"))

        // The values contain both kinds of quote. Double quotes gain a backslash inside the
        // JavaScript string while single quotes pass unchanged, and the fill script runs before
        // the capture script.
        CredentialManager(activity).saveCredentials("O'Neil \"Jr\"", "12'34")
        scripts.clear()
        activity.client.onPageFinished(page, MAIN_URL)
        assertEquals(2, scripts.size)
        assertTrue(scripts[0].contains("setValue(idField, \"O'Neil \\\"Jr\\\"\");"))
        assertTrue(scripts[0].contains("setValue(passField, \"12'34\");"))
        assertTrue(scripts[1].contains("AndroidApp.saveCredentialsPrompt"))
    }

    @Test
    fun linksStayOnThePortalOrGoToTheAppThatHandlesThem() {
        val activity = start()
        val webView = activity.webView
        // Returning false keeps the link in the web view. Subdomains of the portal host stay, and
        // the host is compared without regard to letter case.
        assertFalse(activity.client.shouldOverrideUrlLoading(webView, request("https://portal.example/timetable")))
        assertFalse(activity.client.shouldOverrideUrlLoading(webView, request("https://news.PORTAL.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)
        val maps = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        // Registers an activity that handles geo URLs, so that scheme has a handler in the package
        // manager.
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        shadowOf(activity.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })

        // Each link must be consumed (true) and passed outside with the expected action, or
        // nothing started when the action is null. The component stays null, so even an intent:
        // URL that names a component launches implicitly. A host that only ends with the portal's
        // name counts as outside.
        val outside = listOf(
            "tel:+15550100" to Intent.ACTION_DIAL,
            "mailto:office@school.example" to Intent.ACTION_SENDTO,
            "sms:+15550100" to Intent.ACTION_SENDTO,
            "smsto:+15550100" to Intent.ACTION_SENDTO,
            "https://wa.me/15550100" to Intent.ACTION_VIEW,
            "geo:0,0?q=school" to Intent.ACTION_VIEW,
            "market://details?id=org.example" to Intent.ACTION_VIEW,
            "https://evilportal.example/" to Intent.ACTION_VIEW,
            "intent:0,0#Intent;scheme=geo;action=android.intent.action.VIEW;" +
                "component=com.qualato.schoolerp.democlient/com.qualato.schoolerp.MainActivity;end" to Intent.ACTION_VIEW,
            "intent:#Intent;action=org.example.NOTHING;end" to null,
            "ftp://files.example/a.pdf" to null,
        )
        for ((url, action) in outside) {
            assertTrue(url, activity.client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(url, action, started?.action)
            assertNull(url, started?.component)
        }

        // checkActivities(true) makes startActivity throw when no activity matches, and the client
        // must catch that and show a toast instead.
        shadowOf(activity.application).checkActivities(true)
        activity.client.shouldOverrideUrlLoading(webView, request("tel:+15550100"))
        assertEquals("No app found to handle this action", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun popupsLoadPortalPagesInTheWebViewAndOpenOthersOutside() {
        val activity = start()
        // onCreateWindow must return true and put a popup WebView into the transport, which the
        // test reads after idle.
        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(activity.chrome.onCreateWindow(activity.webView, false, true, message))
        idle()
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient

        // A portal link from the popup loads in the main web view, and any other host leaves
        // through an ACTION_VIEW intent carrying the same URL.
        popupClient.shouldOverrideUrlLoading(popup, request("https://portal.example/notice/7"))
        assertEquals("https://portal.example/notice/7", shadowOf(activity.webView).lastLoadedUrl)
        popupClient.shouldOverrideUrlLoading(popup, request("https://forms.other.example/"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://forms.other.example/", opened.dataString)
    }

    @Test
    fun downloadsGoToTheDownloadManagerWithTheSessionCookiesOrToastAFailure() {
        val activity = start()
        // The portal's cookie must be copied onto the download request, because the download
        // manager does not share the WebView's cookie store.
        CookieManager.getInstance().setCookie("https://portal.example", "session=abc")
        val listener = shadowOf(activity.webView).downloadListener
        listener.onDownloadStart(
            "https://portal.example/files/7", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 100
        )
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        // The title is the filename taken from the Content-Disposition value.
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent")))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "session=abc")))
        assertEquals("Downloading report.pdf…", ShadowToast.getTextOfLatestToast())

        // The download manager accepts only http and https, so a blob URL makes no request, the
        // count stays 1 and a failure toast appears.
        listener.onDownloadStart("blob:https://portal.example/7", "TestAgent", null, "application/pdf", 100)
        assertEquals(1, manager.requestCount)
        assertEquals("Could not start download.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alertsToastSslErrorsCancelAndACrashedRendererRecreatesTheActivity() {
        // The controller is kept because recreation swaps the activity it holds, which
        // assertNotSame checks at the end.
        val controller = launch()
        val activity = controller.get()
        // A JavaScript alert becomes a toast, and returning true tells the WebView the dialog was
        // handled.
        assertTrue(activity.chrome.onJsAlert(activity.webView, MAIN_URL, "Fees are due", null))
        assertEquals("Fees are due", ShadowToast.getTextOfLatestToast())

        var cancelled = false
        // The handler records cancel, and the assert requires the client to cancel the load on an
        // SSL error.
        activity.client.onReceivedSslError(activity.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)

        // Returning true tells the WebView the app handled the renderer's loss, so the app process
        // is not killed, and after idle a new activity instance exists.
        assertTrue(activity.client.onRenderProcessGone(activity.webView, null))
        idle()
        assertNotSame(activity, controller.get())
    }
}
