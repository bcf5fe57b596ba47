/*
 * Hosts one WebView that shows the web portal and connects it to Android features. onCreate sets
 * up the WebView settings, the two clients, swipe refresh, back handling and a connectivity
 * callback, then either loads MAIN_URL or shows the no-internet layout. The inner clients send
 * page events back into the activity: navigation goes through handleUrlOverride and isTrustedHost,
 * file requests go through showFileChooser and the result launchers, and camera, microphone and
 * location prompts go through the rationale dialog and three permission launchers. Each pending
 * request is held in an activity field so the matching launcher result can answer it, and every
 * path clears that field once it has answered.
 */
package com.qualato.schoolerp

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.qualato.schoolerp.databinding.ActivityMainBinding
import com.qualato.schoolerp.services.QualatoFirebaseMessagingService
import com.qualato.schoolerp.utils.CredentialManager
import com.qualato.schoolerp.utils.NetworkUtils
import com.qualato.schoolerp.utils.NotificationHelper
import com.qualato.schoolerp.utils.PermissionHelper
import com.qualato.schoolerp.utils.UpdateManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup call. Every method that touches views depends on that
     * order.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * The one outstanding WebView file request. Every picker, camera and error path answers it
     * once, with URIs or null, and then sets it back to null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temp file handed to the camera. It is read back when the capture result
     * arrives and dropped afterwards.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Time of the last back press that found no WebView history. A second such press within two
     * seconds of it closes the activity.
     */
    private var lastBackPressMs = 0L
    /**
     * Kept so onDestroy can unregister the same callback object.
     */
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null
    /**
     * Limits the update check to once per activity instance, on the first resume that has a
     * connection. A recreated activity starts again at false.
     */
    private var updateChecked = false

    /**
     * Read during autofill in onPageFinished and by the JavaScript bridge; both run only after
     * onCreate has assigned it.
     */
    private lateinit var credentialManager: CredentialManager

    // ── Permission pipeline state ──────────────────────────────────────────────
    // Holds the granted/denied callbacks for the permission flow currently in flight.
    private var onPermissionGranted: (() -> Unit)? = null
    /**
     * Also reused by the WebRTC and location flows, so Cancel in the rationale dialog can deny
     * whichever request is waiting.
     */
    private var onPermissionDenied:  (() -> Unit)? = null
    /**
     * Filled for the generic flow and emptied again in featurePermissionLauncher's result.
     */
    private var pendingPermissions:  Array<String> = emptyArray()

    // Pending WebRTC PermissionRequest (JS-initiated camera/mic)
    private var pendingWebRtcCallback: PermissionRequest? = null

    // Pending Geolocation callback (JS-initiated)
    private var pendingGeoOrigin:   String? = null
    /**
     * Origin and callback of a page location prompt. Either geoPermissionLauncher or the deny
     * lambda answers them, and both then clear them.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    // ── Activity result launchers ──────────────────────────────────────────────

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result.resultCode, result.data)
        }

    /**
     * The launchers are created as fields because registerForActivityResult has to be called
     * before the activity is started. A single pick hands the page one URI, or null when the user
     * backs out.
     */
    private val photoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
            // Clearing the field lets onShowFileChooser see that no request is waiting.
            filePathCallback = null
        }

    /**
     * Caps the selection at 10 items. An empty list is passed on as null, the same answer as a
     * cancel.
     */
    private val multiPhotoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
            filePathCallback?.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
            filePathCallback = null
        }

    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = cameraPhotoUri
            if (success && uri != null) {
                filePathCallback?.onReceiveValue(arrayOf(uri))
            } else {
                // A failed or cancelled capture still answers the request, with null.
                filePathCallback?.onReceiveValue(null)
            }
            filePathCallback = null
            // The temp URI is dropped whether or not a picture was taken.
            cameraPhotoUri = null
        }

    // WebRTC camera/mic launcher
    private val webRtcPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val allGranted = results.isNotEmpty() && results.values.all { it }
            // The result map is empty when the system request is interrupted. The isNotEmpty guard
            // makes that count as a denial instead of a vacuous all-true.
            if (allGranted) {
                // Grants every resource the page asked for; onPermissionRequest has already
                // checked the matching OS permissions for video and audio.
                pendingWebRtcCallback?.grant(pendingWebRtcCallback!!.resources)
                pendingWebRtcCallback = null
            } else {
                pendingWebRtcCallback?.deny()
                // Shows either a Settings dialog or a toast, depending on whether any denial is
                // permanent.
                maybeShowSettingsForDenied(results, getString(R.string.toast_camera_required))
                pendingWebRtcCallback = null
            }
        }

    // Geolocation launcher
    private val geoPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val anyGranted = results.values.any { it }  // at least fine or coarse
            // Either fine or coarse location is enough to allow the page. The final false asks
            // WebView not to retain the decision, so the next prompt comes back here.
            pendingGeoCallback?.invoke(pendingGeoOrigin, anyGranted, false)
            if (!anyGranted) {
                maybeShowSettingsForDenied(results, getString(R.string.toast_location_required))
            }
            // Cleared after answering so the next prompt starts from empty fields.
            pendingGeoOrigin   = null
            pendingGeoCallback = null
        }

    // Generic feature permission pipeline launcher
    private val featurePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val allGranted = results.isNotEmpty() && results.values.all { it }
            // Uses the same empty-map guard as the WebRTC launcher.
            if (allGranted) {
                onPermissionGranted?.invoke()
            } else {
                onPermissionDenied?.invoke()
                maybeShowSettingsForDenied(results, getString(R.string.perm_denied_message))
            }
            // Callbacks are cleared after every result so a stale action cannot fire on the next
            // request.
            onPermissionGranted = null
            onPermissionDenied  = null
            pendingPermissions  = emptyArray()
        }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated and set as content view first, because everything below reads
        // views through binding.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Status and navigation bar colours come from app colour resources.
        window.statusBarColor     = ContextCompat.getColor(this, R.color.qualato_primary_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.qualato_background)

        // Notification channels are created and the push token is registered on every launch of
        // the activity.
        NotificationHelper.createNotificationChannels(this)
        QualatoFirebaseMessagingService.retrieveAndRegisterToken(this)

        credentialManager = CredentialManager(this)

        // All listeners and clients are in place before the first load at the end of onCreate.
        setupWebView()
        setupSwipeRefresh()
        setupRetryButton()
        setupBackNavigation()
        // Registered before the first load, so a connection that appears later can still trigger
        // loadMainUrl.
        registerNetworkCallback()

        // Chooses the first screen. When offline, the retry button or the network callback loads
        // the page later.
        if (NetworkUtils.isConnected(this)) loadMainUrl() else showNoInternet()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with webview.onPause in onPause.
        binding.webview.onResume()
        
        if (!updateChecked && NetworkUtils.isConnected(this)) {
            // The flag is set before the call, so a later resume never starts a second check.
            updateChecked = true
            UpdateManager.checkForUpdate(this)
        }
    }

    override fun onPause() {
        super.onPause()
        binding.webview.onPause()
        // Writes the WebView cookies to storage so the portal session survives if the process is
        // killed in the background.
        CookieManager.getInstance().flush()
    }

    override fun onStop() {
        super.onStop()
        // Flushes again when the activity is no longer visible.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters first, so no connectivity event can touch the WebView after it is destroyed
        // on the next line.
        networkCallback?.let { NetworkUtils.unregisterNetworkCallback(this, it) }
        binding.webview.destroy()
    }

    // ── Setup ──────────────────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Together with setSupportMultipleWindows, this makes target=_blank links and
            // window.open calls reach onCreateWindow instead of loading in place.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // Wide viewport and overview mode fit the page width to the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Lets media on the page start without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Adds an app marker to the default string, so the server still sees the normal
            // browser user agent.
            userAgentString =
                "$userAgentString QualatoApp/1.0.2 (com.qualato.schoolerp.democlient)"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An https page will not load http subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // forceDark is deprecated; from API 33 the darkening flag below is used instead.
                @Suppress("DEPRECATION")
                forceDark = WebSettings.FORCE_DARK_AUTO
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                isAlgorithmicDarkeningAllowed = true
            }
        }
        // Remote debugging of the page contents stays off.
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are allowed for this WebView only.
            setAcceptThirdPartyCookies(binding.webview, true)
        }
        // Exposes WebAppInterface to page scripts as window.AndroidApp. The capture script
        // injected in onPageFinished calls it.
        binding.webview.addJavascriptInterface(WebAppInterface(), "AndroidApp")
        // Any response the WebView cannot display is handed to DownloadManager.
        binding.webview.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            startNativeDownload(url, userAgent, contentDisposition, mimetype)
        }
        binding.webview.webViewClient    = QualatoWebViewClient()
        binding.webview.webChromeClient  = QualatoWebChromeClient()
    }

    private fun setupSwipeRefresh() {
        binding.swipeRefresh.apply {
            setColorSchemeColors(
                ContextCompat.getColor(this@MainActivity, R.color.qualato_accent),
                ContextCompat.getColor(this@MainActivity, R.color.qualato_primary_light)
            )
            setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(this@MainActivity, R.color.qualato_card)
            )
            setOnRefreshListener {
                // Reloads the current page only when online. Otherwise the spinner is stopped and
                // the offline layout is shown.
                if (NetworkUtils.isConnected(this@MainActivity)) binding.webview.reload()
                else {
                    isRefreshing = false
                    showNoInternet()
                }
            }
        }
    }

    private fun setupRetryButton() {
        binding.btnRetry.setOnClickListener {
            // Offline retries just show a toast and keep the offline layout.
            if (NetworkUtils.isConnected(this)) loadMainUrl()
            else Toast.makeText(this, getString(R.string.no_internet_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Moves back through WebView history before considering an exit.
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack()
                } else {
                    val now = System.currentTimeMillis()
                    // Example: a first press at 10 000 ms stores the time and shows the toast. A
                    // press at 11 500 ms is 1 500 ms later and finishes the activity. A press at
                    // 12 500 ms only restarts the two-second window.
                    if (now - lastBackPressMs < 2_000) finish()
                    else {
                        lastBackPressMs = now
                        Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    private fun registerNetworkCallback() {
        networkCallback = NetworkUtils.registerNetworkCallback(
            this,
            {
                // Reloads only while the offline layout is up, so getting a connection back never
                // reloads a page the user is reading.
                if (binding.layoutNoInternet.visibility == View.VISIBLE) loadMainUrl()
            },
            {
                // Connectivity is checked again because losing one network may leave another
                // active; only a full loss switches the screen.
                if (!NetworkUtils.isConnected(this)) {
                    binding.swipeRefresh.isRefreshing = false
                    showNoInternet()
                }
            }
        )
    }

    internal fun loadMainUrl() {
        // The WebView container is made visible before the load, so the page and progress bar show
        // while it loads.
        showWebView()
        binding.webview.loadUrl(MAIN_URL)
    }

    private fun showWebView() {
        binding.layoutNoInternet.visibility = View.GONE
        binding.swipeRefresh.visibility = View.VISIBLE
    }

    /**
     * Also hides the loading indicators so nothing keeps spinning behind the offline layout.
     */
    internal fun showNoInternet() {
        binding.layoutNoInternet.visibility = View.VISIBLE
        binding.swipeRefresh.visibility = View.GONE
        binding.layoutWebLoading.visibility = View.GONE
        binding.pbWebview.visibility = View.GONE
    }

    // ── Generic Permission Pipeline ────────────────────────────────────────────

    /**
     * Permission pipeline:
     *
     *   1. Already granted      → [onGranted] called immediately.
     *   2. Otherwise            → [showRationaleThenRequest] shows the rationale
     *                             dialog when Android asks for one, then launches
     *                             the system request.
     *
     * @param alwaysRequestDirectly  true for GPS: the request goes to the geolocation
     *                               launcher, whose callback answers the pending
     *                               geolocation prompt; only [onDenied] is stored,
     *                               for Cancel in the rationale dialog.
     */
    private fun requestFeaturePermission(
        permissions:               Array<String>,
        title:                     String,
        rationaleMessage:          String,
        onGranted:                 () -> Unit,
        onDenied:                  () -> Unit = {},
        alwaysRequestDirectly:     Boolean = false
    ) {
        // ── Already granted ───────────────────────────────────────────────────
        if (PermissionHelper.allGranted(this, permissions)) {
            // Nothing is stored on this path, so the callbacks of a flow already in progress stay
            // intact.
            onGranted()
            return
        }

        // ── GPS JS-initiated: result is handled by geoPermissionLauncher ─────
        if (alwaysRequestDirectly) {
            onPermissionDenied = onDenied
            showRationaleThenRequest(
                permissions       = permissions,
                title             = title,
                message           = rationaleMessage,
                aggregateLauncher = { perms ->
                    geoPermissionLauncher.launch(perms)
                }
            )
            return
        }

        // Store so the shared featurePermissionLauncher callback can dispatch.
        onPermissionGranted = onGranted
        // These overwrite any earlier pending callbacks; a second request made before the first
        // result replaces them.
        onPermissionDenied  = onDenied
        pendingPermissions  = permissions

        showRationaleThenRequest(
            permissions       = permissions,
            title             = title,
            message           = rationaleMessage,
            aggregateLauncher = { perms ->
                featurePermissionLauncher.launch(perms)
            }
        )
    }

    /**
     * Shows a rationale dialog when any permission needs one and launches the
     * system request on OK; Cancel invokes the pending deny callback.
     * Without a rationale the system request is launched directly.
     *
     * @param aggregateLauncher called with [permissions] to launch the system request.
     */
    private fun showRationaleThenRequest(
        permissions:       Array<String>,
        title:             String,
        message:           String,
        aggregateLauncher: (Array<String>) -> Unit,
    ) {
        // shouldShowRequestPermissionRationale is true only after an earlier denial that was not
        // permanent. A first-time request therefore skips the dialog.
        val needsRationale = permissions.any { perm ->
            shouldShowRequestPermissionRationale(perm)
        }

        if (!needsRationale) {
            aggregateLauncher(permissions)
            return
        }

        // The dialog is not cancelable, so one of its two buttons, and with it one of the two
        // paths, always runs.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.btn_grant_again) { _, _ ->
                aggregateLauncher(permissions)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                onPermissionDenied?.invoke()
                // Only the generic callbacks are cleared here. The WebRTC and location fields are
                // reset by the deny lambdas that onPermissionDenied held.
                onPermissionGranted = null
                onPermissionDenied  = null
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Called by the permission callbacks when a permission is denied.
     * Detects permanent denial and offers Open Settings.
     */
    private fun maybeShowSettingsForDenied(
        deniedMap:    Map<String, Boolean>,
        fallbackMsg:  String,
    ) {
        // After a denial, a false rationale flag means the system will not show its dialog again,
        // so only Settings can change the answer. Example: CAMERA denied with the flag false opens
        // the Settings dialog; denied with the flag true shows the toast.
        val permanentlyDenied = deniedMap.any { (perm, granted) ->
            !granted && !shouldShowRequestPermissionRationale(perm)
        }
        if (permanentlyDenied) {
            AlertDialog.Builder(this)
                .setTitle(R.string.perm_denied_title)
                .setMessage(R.string.perm_permanently_denied)
                .setPositiveButton(R.string.btn_open_settings) { _, _ ->
                    openAppSettings()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            Toast.makeText(this, fallbackMsg, Toast.LENGTH_SHORT).show()
        }
    }

    // ── WebChromeClient ────────────────────────────────────────────────────────

    inner class QualatoWebChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            binding.pbWebview.progress = newProgress
            // The bar hides at 100 and shows for any lower value.
            binding.pbWebview.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
        }

        override fun onCreateWindow(
            view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
        ): Boolean {
            // Create a child WebView to capture the popup URL
            val popupWebView = WebView(this@MainActivity)
            // The popup WebView is never added to the layout. It exists only to receive the
            // popup's first navigation, which is routed through routePopupUrl and then cancelled
            // by returning true.
            popupWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    request?.url?.toString()?.let { routePopupUrl(it) }
                    return true
                }
            }
            
            // WebView asks for the new window through this transport message. Attaching
            // popupWebView and sending the message is what makes the popup's URL observable.
            val transport = resultMsg?.obj as? WebView.WebViewTransport
            transport?.webView = popupWebView
            resultMsg?.sendToTarget()
            // Returning true tells WebView that a window was supplied.
            return true
        }

        // ── GPS / Geolocation ───────────────────────────────────────────────
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissions.Callback?
        ) {
            // Origins outside the trusted host are refused without asking the user.
            if (!isTrustedHost(origin?.toUri()?.host)) {
                callback?.invoke(origin, false, false); return
            }
            // Fast path: already granted — no dialog
            if (PermissionHelper.isLocationGranted(this@MainActivity)) {
                callback?.invoke(origin, true, false)
                return
            }
            // Stored before the request, because both geoPermissionLauncher and the deny lambda
            // read them.
            pendingGeoOrigin   = origin
            pendingGeoCallback = callback
            // alwaysRequestDirectly=true: the result is delivered through
            // geoPermissionLauncher, which answers the pending callback.
            requestFeaturePermission(
                permissions              = PermissionHelper.LOCATION,
                title                    = getString(R.string.perm_location_title),
                rationaleMessage         = getString(R.string.perm_location_desc),
                onGranted                = {
                    pendingGeoCallback?.invoke(pendingGeoOrigin, true, false)
                    pendingGeoOrigin   = null
                    pendingGeoCallback = null
                },
                onDenied                 = {
                    pendingGeoCallback?.invoke(pendingGeoOrigin, false, false)
                    pendingGeoOrigin   = null
                    pendingGeoCallback = null
                },
                alwaysRequestDirectly    = true
            )
        }

        // ── WebRTC camera / mic ─────────────────────────────────────────────
        override fun onPermissionRequest(request: PermissionRequest?) {
            // A null request or a null resource list is denied at once.
            val resources = request?.resources ?: run { request?.deny(); return }
            if (!isTrustedHost(request.origin?.host)) { request.deny(); return }
            // Collects only the OS permissions not held yet. Example: the page asks for video and
            // audio while camera is already granted, so needed is [RECORD_AUDIO].
            val needed = mutableListOf<String>()
            if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                !PermissionHelper.isCameraGranted(this@MainActivity))
                needed += Manifest.permission.CAMERA
            if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                !PermissionHelper.isMicrophoneGranted(this@MainActivity))
                needed += Manifest.permission.RECORD_AUDIO

            if (needed.isEmpty()) {
                // Every needed permission is already held, so the page gets its resources without
                // a prompt.
                request?.grant(resources)
            } else {
                pendingWebRtcCallback = request
                // Used only by Cancel in the rationale dialog; webRtcPermissionLauncher handles a
                // denial from the system request itself.
                onPermissionDenied    = { pendingWebRtcCallback?.deny(); pendingWebRtcCallback = null }
                showRationaleThenRequest(
                    permissions       = needed.toTypedArray(),
                    title             = getString(R.string.perm_camera_title),
                    message           = getString(R.string.perm_camera_desc),
                    aggregateLauncher = webRtcPermissionLauncher::launch
                )
            }
        }

        // ── File chooser ────────────────────────────────────────────────────
        override fun onShowFileChooser(
            webView: WebView?,
            newFilePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Any earlier unanswered request gets null before the new callback replaces it.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = newFilePathCallback
            val acceptTypes       = fileChooserParams?.acceptTypes?.joinToString(",") ?: "*/*"
            val allowMultiple     = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            val isImageRelated    = acceptTypes.contains("image") || acceptTypes == "*/*" ||
                                    fileChooserParams?.isCaptureEnabled == true
            // isImageRelated is always true when capture is enabled, so this equals the page's
            // capture flag.
            val cameraCaptureWanted = fileChooserParams?.isCaptureEnabled == true && isImageRelated
            // Camera permission is asked first. A grant reopens the chooser with the camera; a
            // denial reopens it without the camera, so the request is still answered.
            if (cameraCaptureWanted && !PermissionHelper.isCameraGranted(this@MainActivity)) {
                requestFeaturePermission(
                    permissions      = PermissionHelper.CAMERA,
                    title            = getString(R.string.perm_camera_title),
                    rationaleMessage = getString(R.string.perm_camera_desc),
                    // After grant → re-show file chooser with camera capture
                    onGranted        = { showFileChooser(acceptTypes, allowMultiple, true) },
                    onDenied         = { showFileChooser(acceptTypes, allowMultiple, false) },
                )
                // Returning true means the activity takes over answering filePathCallback.
                return true
            }
            showFileChooser(acceptTypes, allowMultiple, cameraCaptureWanted)
            return true
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
            // The alert is confirmed at once and its text shown as a long toast, so the page
            // script carries on without a dialog.
            result?.confirm()
            android.widget.Toast.makeText(this@MainActivity, message, android.widget.Toast.LENGTH_LONG).show()
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
            // Returning false leaves confirm() to WebView's default handling.
            return false
        }
    }

    // ── WebViewClient ──────────────────────────────────────────────────────────

    inner class QualatoWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            binding.pbWebview.visibility = View.VISIBLE
            // Stops a pull-to-refresh spinner once the new page has started.
            binding.swipeRefresh.isRefreshing = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            binding.pbWebview.visibility = View.GONE
            binding.layoutWebLoading.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false

            // Cookies are written after every page so a new login is stored promptly.
            CookieManager.getInstance().flush()

            // ── Credential autofill ──────────────────────────────────────
            if (credentialManager.hasCredentials()) {
                // Autofill runs only when CredentialManager reports stored credentials.
                val username = credentialManager.getUsername()
                val pin = credentialManager.getPin()
                
                // Use JSON.stringify equivalent for safe quotes strings
                val safeUsername = JSONObject.quote(username ?: "")
                // JSONObject.quote wraps each value in double quotes and escapes quotes,
                // backslashes and control characters, so both values drop into the script as
                // string literals.
                val safePin = JSONObject.quote(pin ?: "")
                
                // Fills in only when the ID field is still empty, so values the user typed are
                // kept. Input and change events are dispatched so the page's own scripts see the
                // new values.
                val injectFillScript = """
                    javascript:(function() {
                        var passField = document.querySelector('input[type="password"]');
                        if (passField) {
                            var form = passField.closest('form');
                            if (form) {
                                var idField = form.querySelector('input[autocomplete="username"], input[name="email"], input[type="email"], input[type="text"], input[name*="user"], input[id*="user"], input[name*="login"], input[id*="login"]');
                                if (idField && idField.value === '') {
                                    var setValue = function(el, value) {
                                        el.value = value;
                                        el.dispatchEvent(new Event('input', { bubbles: true }));
                                        el.dispatchEvent(new Event('change', { bubbles: true }));
                                    };
                                    setValue(idField, $safeUsername);
                                    setValue(passField, $safePin);
                                }
                            }
                        }
                    })();
                """.trimIndent()
                view?.evaluateJavascript(injectFillScript, null)
            }

            // Marks each form with a data attribute, so repeated onPageFinished calls on the same
            // document never attach a second submit listener. On submit, when both the ID and
            // password fields have values, it calls the bridge.
            val captureScript = """
                javascript:(function() {
                    var forms = document.querySelectorAll('form');
                    forms.forEach(function(form) {
                        if (form.dataset.qualatoCredentialCapture === '1') return;
                        form.dataset.qualatoCredentialCapture = '1';
                        form.addEventListener('submit', function(e) {
                            var passField = form.querySelector('input[type="password"]');
                            if (passField) {
                                var idField = form.querySelector('input[autocomplete="username"], input[name="email"], input[type="email"], input[type="text"], input[name*="user"], input[id*="user"], input[name*="login"], input[id*="login"]');
                                if (idField && idField.value && passField.value) {
                                    AndroidApp.saveCredentialsPrompt(idField.value, passField.value);
                                }
                            }
                        });
                    });
                })();
            """.trimIndent()
            view?.evaluateJavascript(captureScript, null)
        }

        override fun onReceivedError(
            view: WebView?, request: WebResourceRequest?, error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Subresource failures are ignored. A main-frame failure switches to the offline
            // layout only when there is no connection; otherwise WebView's own error page stays.
            if (request?.isForMainFrame == true) {
                if (!NetworkUtils.isConnected(this@MainActivity)) showNoInternet()
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Every certificate error cancels the request, so such a page never loads.
            handler?.cancel()
        }

        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            // Safely remove and destroy the corrupted WebView instance
            try {
                // The dead WebView is removed from its parent before it is destroyed. The try
                // block absorbs a failure from either step.
                val parent = binding.webview.parent
                if (parent is android.view.ViewGroup) {
                    parent.removeView(binding.webview)
                }
                binding.webview.destroy()
            } catch (e: Exception) {
                // Ignore if already removed
            }
            
            // Re-create the Activity to get a fresh WebView
            if (!isFinishing) {
                // recreate builds a new activity instance, whose onCreate inflates a fresh WebView
                // and loads the start page again.
                recreate()
            }
            
            // Returning true reports the crash as handled, so the app process is not killed along
            // with the renderer.
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null URL returns false, leaving the load to WebView.
            return handleUrlOverride(request?.url?.toString() ?: return false)
        }

        /**
         * The older string-based callback uses the same routing.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrlOverride(url ?: return false)
        }
    }

    // ── Intent / URL routing ───────────────────────────────────────────────────

    private fun handleUrlOverride(url: String): Boolean {
        // Trusted hosts return false and load inside the WebView; every other branch returns true,
        // so WebView never loads them itself. Branch order matters: an https link to another host
        // that names the messaging, map or store services is caught by those branches before the
        // generic web branch.
        val uri = url.toUri()
        return when {
            isTrustedHost(uri.host) -> false
            url.startsWith("tel:")                          -> { openExternalIntent(Intent(Intent.ACTION_DIAL, uri)); true }
            url.startsWith("mailto:")                       -> { openExternalIntent(Intent(Intent.ACTION_SENDTO, uri)); true }
            // sms and smsto links both open a compose screen through ACTION_SENDTO.
            url.startsWith("sms:") || url.startsWith("smsto:") ->
                { openExternalIntent(Intent(Intent.ACTION_SENDTO, url.toUri())); true }
            url.startsWith("whatsapp:") || url.contains("wa.me") || url.contains("api.whatsapp.com") ->
                { openExternalIntent(Intent(Intent.ACTION_VIEW, uri)); true }
            url.startsWith("geo:") || url.contains("maps.google.com") || url.contains("maps.app.goo.gl") ->
                { openExternalIntent(Intent(Intent.ACTION_VIEW, uri)); true }
            url.startsWith("market:") || url.contains("play.google.com/store") ->
                { openExternalIntent(Intent(Intent.ACTION_VIEW, uri)); true }
            url.startsWith("intent:") -> {
                try {
                    // The intent: URI is parsed, and its component and selector are cleared, so it
                    // can only resolve by action, data and category rather than naming a target
                    // activity.
                    val intentLoaded = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        component = null
                        selector  = null
                    }
                    // Launches only when some activity resolves. Parse errors are swallowed, and
                    // true is returned either way so WebView does not try the URI.
                    if (packageManager.resolveActivity(intentLoaded, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intentLoaded)
                    }
                } catch (_: Exception) { }
                true
            }
            // Web links to other hosts open in an external app; if none exists, nothing happens.
            url.startsWith("https://") || url.startsWith("http://") -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: android.content.ActivityNotFoundException) {
                }
                true
            }
            else -> true
        }
    }

    /**
     * Shows a toast when no installed app can take the intent, instead of letting the exception
     * escape.
     */
    private fun openExternalIntent(intent: Intent) {
        try { startActivity(intent) }
        catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "No app found to handle this action", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Matches the host exactly or as a subdomain, ignoring case. A null host, as with tel: or
     * mailto: URIs, is never trusted. Example: m.<trusted host> matches through the ".<trusted
     * host>" suffix, while x<trusted host> does not, because the dot is required.
     */
    private fun isTrustedHost(host: String?): Boolean {
        if (host == null) return false
        return host.equals(TRUSTED_HOST, ignoreCase = true) ||
            host.endsWith(".$TRUSTED_HOST", ignoreCase = true)
    }

    internal fun routePopupUrl(url: String) {
        val uri = url.toUri()
        // Trusted popup URLs replace the current page in the main WebView; others open externally
        // and fail silently when no app can take them.
        if (isTrustedHost(uri.host)) {
            binding.webview.loadUrl(url)
        } else {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: android.content.ActivityNotFoundException) {
            }
        }
    }

    /**
     * Order of choice: camera capture, then the visual media picker, then the document picker.
     */
    internal fun showFileChooser(acceptTypes: String, allowMultiple: Boolean, allowCamera: Boolean) {
        val lowerType     = acceptTypes.lowercase()
        val isImageRelated = lowerType.contains("image") || lowerType == "*/*"
        if (allowCamera && isImageRelated) { launchCameraCapture(); return }
        val mediaType = when {
            lowerType.contains("image") && lowerType.contains("video") ->
                ActivityResultContracts.PickVisualMedia.ImageAndVideo
            lowerType.contains("video") ->
                ActivityResultContracts.PickVisualMedia.VideoOnly
            lowerType.contains("image") ->
                ActivityResultContracts.PickVisualMedia.ImageOnly
            else -> null
        }
        if (mediaType != null) {
            val request = PickVisualMediaRequest(mediaType)
            if (allowMultiple) multiPhotoPickerLauncher.launch(request)
            else photoPickerLauncher.launch(request)
            return
        }
        val mimeTypes = lowerType.split(',', ';')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "*/*" }
            .flatMap { type -> listOf(if (type == "pdf") "application/pdf" else type) }
            .distinct()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeTypes.singleOrNull() ?: "*/*"
            if (mimeTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
        try { fileChooserLauncher.launch(intent) }
        catch (e: android.content.ActivityNotFoundException) {
            // If no document picker exists, the page is answered with null.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private fun launchCameraCapture() {
        try {
            // getUriForFile needs the authority of the FileProvider declared for the app. Any
            // failure, including creating the file, answers the page with null.
            val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, createImageFile())
            cameraPhotoUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            cameraPhotoUri = null
        }
    }

    private fun createCameraIntent(): Intent? {
        return try {
            val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, createImageFile())
            cameraPhotoUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        // A cancel or any other non-OK result answers null and drops the camera URI.
        if (resultCode != RESULT_OK) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            cameraPhotoUri = null
            return
        }
        val uris = mutableListOf<Uri>()
        // let returns Unit, which is not null, so a present clipData stops the elvis chain. The
        // order is clipData for multiple picks, then the single data URI, then the camera URI.
        // Example: three chosen documents give clipData with 3 items and an array of 3.
        data?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } ?: data?.data?.let { uris.add(it) }
            ?: cameraPhotoUri?.let { uris.add(it) }
        // An empty list becomes null rather than an empty array.
        filePathCallback?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        filePathCallback = null
        cameraPhotoUri = null
    }

    private fun createImageFile(): File {
        // The timestamp uses second precision, so it alone cannot tell two captures in the same
        // second apart.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds its own unique part between prefix and suffix, so names never
        // collide. The file is stored in the app's external Pictures folder.
        return File.createTempFile("QUALATO_${timeStamp}_", ".jpg", dir)
    }

    // ── Downloads ──────────────────────────────────────────────────────────────

    private fun startNativeDownload(
        url: String, userAgent: String?, contentDisposition: String?, mimetype: String?
    ) {
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(url.toUri()).apply {
                setMimeType(mimetype)
                addRequestHeader("User-Agent", userAgent ?: "")
                // Forward WebView cookies so the server recognises the session
                val cookies = CookieManager.getInstance().getCookie(url)
                // Session cookies are sent only when the WebView holds some for this URL.
                if (!cookies.isNullOrEmpty()) addRequestHeader("Cookie", cookies)
                setDescription(getString(R.string.app_name))
                setTitle(fileName)
                allowScanningByMediaScanner()
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // The file is saved under the guessed name in the public Downloads folder; a
                // completion notification is shown.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, "Downloading $fileName…", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any failure while building or enqueuing the request ends in this toast.
            Toast.makeText(this, "Could not start download.", Toast.LENGTH_SHORT).show()
        }
    }

    // ── Settings ───────────────────────────────────────────────────────────────

    private fun openAppSettings() {
        Toast.makeText(this, R.string.toast_opening_settings, Toast.LENGTH_SHORT).show()
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // A package: URI opens the details screen for this app.
                data = Uri.fromParts("package", packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: android.content.ActivityNotFoundException) {
            // Activity not found
        }
    }

    /**
     * MAIN_URL is the start page for loadMainUrl; TRUSTED_HOST is the domain that isTrustedHost
     * compares against.
     */
    companion object {
        const val MAIN_URL = "https://portal.example?app_school_id=43"
        const val TRUSTED_HOST = "portal.example"
        private const val TAG = "QualatoWebView"
        private const val FILE_PROVIDER_AUTHORITY = "com.qualato.schoolerp.democlient.fileprovider"
    }

    inner class WebAppInterface {
        @android.webkit.JavascriptInterface
        fun saveCredentialsPrompt(username: String, pin: String) {
            // Bridge calls arrive on a WebView background thread, so the dialog work is posted to
            // the UI thread.
            runOnUiThread {
                val existingUser = credentialManager.getUsername()
                val existingPass = credentialManager.getPin()
                // Prompts only when the submitted pair differs from the stored one; resubmitting
                // the saved login shows nothing.
                if (existingUser != username || existingPass != pin) {
                    android.app.AlertDialog.Builder(this@MainActivity)
                        .setTitle("Save Login Info")
                        .setMessage("Do you want to save your ID and password for faster login next time?")
                        .setPositiveButton("Save") { _, _ ->
                            credentialManager.saveCredentials(username, pin)
                            // Saving replaces any earlier pair, which later page loads use for
                            // autofill.
                            android.widget.Toast.makeText(this@MainActivity, "Credentials saved!", android.widget.Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton("Not Now", null)
                        .show()
                }
            }
        }
    }
}
