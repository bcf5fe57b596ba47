/*
 * Robolectric tests for how the main activity turns a page's requests for location, camera,
 * microphone and files into runtime permission requests and activity launches. Helper extensions
 * play the user: answerPermissions answers the last system request, rationale makes the system
 * report that an explanation is due, and click presses a button on the latest dialog. Each test
 * checks what the page's callback receives and which intents were started.
 */
package com.qualato.schoolerp

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** What the page asks of the device, through Android's permission requests. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    /** The user answers the system request that is showing. */
    @Suppress("DEPRECATION")
    private fun MainActivity.answerPermissions(granted: Boolean) {
        // Sends the same result for every requested permission back through
        // onRequestPermissionsResult, as the system does when its dialog closes.
        val request = shadowOf(this).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    private fun MainActivity.askedFor() = shadowOf(this).lastRequestedPermission?.requestedPermissions?.toList()

    private fun MainActivity.rationale(vararg permissions: String) =
        permissions.forEach { shadowOf(packageManager).setShouldShowRequestPermissionRationale(it, true) }

    private fun click(which: Int = AlertDialog.BUTTON_POSITIVE): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(which).performClick()
        idle()
        return dialog
    }

    @Test
    fun geolocationAnswersThePageThroughThePermissionFlow() {
        val activity = start()
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }

        // A location request from an origin other than the portal is refused at once, with no
        // system request.
        activity.chrome.onGeolocationPermissionsShowPrompt("https://maps.other.example", callback)
        assertEquals(listOf(false), answers)
        assertNull(activity.askedFor())

        activity.chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        // Both location permissions are requested together, and granting them answers the page
        // with allow true.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), activity.askedFor())
        activity.answerPermissions(granted = true)
        assertEquals(listOf(false, true), answers)

        // With the rationale flag set, an explanation dialog with the location title comes first.
        // Confirming it leads to the system request, and denying that answers false and shows a
        // toast.
        activity.rationale(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        activity.chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        assertEquals(activity.getString(R.string.perm_location_title), shadowOf(click()).title)
        activity.answerPermissions(granted = false)
        assertEquals(listOf(false, true, false), answers)
        assertEquals(activity.getString(R.string.toast_location_required), ShadowToast.getTextOfLatestToast())

        activity.chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        // Dismissing the explanation with the negative button also answers the page with false.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(false, true, false, false), answers)

        // Coarse location alone is enough: once it is granted, the page is allowed at once without
        // a system request.
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        activity.chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        assertEquals(listOf(false, true, false, false, true), answers)
    }

    /**
     * Records true only when grant receives exactly the wanted resources, so a partial grant reads
     * as false.
     */
    private class PageRequest(
        private val wanted: Array<String>, private val origin: String = "https://portal.example"
    ) : PermissionRequest() {
        var granted: Boolean? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.contentEquals(wanted) }
        override fun deny() { granted = false }
    }

    @Test
    fun webRtcCameraAndMicrophoneAreGrantedOrDeniedAfterTheSystemRequest() {
        val activity = start()
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        val first = PageRequest(both)
        activity.chrome.onPermissionRequest(first)
        // Video and audio capture map to the camera and microphone permissions, requested in that
        // order.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), activity.askedFor())
        activity.answerPermissions(granted = true)
        assertEquals(true, first.granted)

        val second = PageRequest(both)
        activity.chrome.onPermissionRequest(second)
        // The rationale is set before the denial, so the denial counts as one the user can be
        // asked about again. The page is denied and a toast shown, unlike the settings offer in
        // the next test.
        activity.rationale(CAMERA, RECORD_AUDIO)
        activity.answerPermissions(granted = false)
        assertEquals(false, second.granted)
        assertEquals(activity.getString(R.string.toast_camera_required), ShadowToast.getTextOfLatestToast())

        val cancelled = PageRequest(both)
        activity.chrome.onPermissionRequest(cancelled)
        // The rationale is still set, so an explanation dialog comes first, and its negative
        // button denies the page.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(false, cancelled.granted)

        // With both permissions held, the request is granted at once, while one from another
        // origin is still denied.
        shadowOf(activity.application).grantPermissions(CAMERA, RECORD_AUDIO)
        val third = PageRequest(both)
        activity.chrome.onPermissionRequest(third)
        assertEquals(true, third.granted)
        val framed = PageRequest(both, "https://ads.other.example")
        activity.chrome.onPermissionRequest(framed)
        assertEquals(false, framed.granted)
    }

    @Test
    fun permissionDeniedForGoodOffersThisAppsSettings() {
        val activity = start()
        // A denial with no rationale pending counts as permanent. A dialog offers the system
        // settings page for this app's package.
        activity.chrome.onPermissionRequest(PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)))
        activity.answerPermissions(granted = false)
        assertEquals(activity.getString(R.string.perm_denied_title), shadowOf(click()).title)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.qualato.schoolerp.democlient", settings.dataString)
    }

    /**
     * Chooser parameters with fixed accept types, mode and capture flag. The title and filename
     * hint are null, and createIntent returns an empty intent.
     */
    private class Chooser(
        private val types: Array<String>, private val mode: Int = MODE_OPEN, private val capture: Boolean = false
    ) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileUploadOpensThePhotoPickerCameraOrDocumentPickerAndAnswersThePage() {
        val activity = start()
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        // Opens the chooser and returns the intent the activity started for a result, or null if
        // it started none.
        fun choose(params: FileChooserParams): Intent? {
            activity.chrome.onShowFileChooser(activity.webView, callback, params)
            return shadowOf(activity).nextStartedActivityForResult?.intent
        }

        val photo = choose(Chooser(arrayOf("image/*")))!!
        // Image-only types open the system photo picker, and the picked URI reaches the page as a
        // one-item list.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photo.action)
        val picked = Uri.parse("content://media/picker/0/1")
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.last())

        val photos = choose(Chooser(arrayOf("image/*", "video/*"), FileChooserParams.MODE_OPEN_MULTIPLE))!!
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photos.action)
        // Multiple selection sets the picker's limit to 10.
        assertEquals(10, photos.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))

        // A bare extension such as pdf becomes its MIME type, and non-media types use the document
        // picker. Cancelling answers the page with null.
        val documents = choose(Chooser(arrayOf("pdf", "application/msword")))!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.action)
        assertEquals(listOf("application/pdf", "application/msword"),
            documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadowOf(activity).receiveResult(documents, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())

        // With capture on, the camera permission is requested first. After it is granted, the
        // camera writes to a file-provider URI, and RESULT_OK with no data answers the page with
        // that URI.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, choose(Chooser(arrayOf("image/*"), capture = true))?.action)
        assertEquals(listOf(CAMERA), activity.askedFor())
        activity.answerPermissions(granted = true)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photoFile = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.qualato.schoolerp.democlient.fileprovider", photoFile.authority)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(photoFile), answers.last())
    }
}
