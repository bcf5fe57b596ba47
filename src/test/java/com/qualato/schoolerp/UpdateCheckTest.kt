/*
 * Checks that UpdateManager.checkForUpdate starts the immediate update flow only when the store
 * offers an immediate update. It uses the Play library's FakeAppUpdateManager on a started
 * activity.
 */
package com.qualato.schoolerp

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.qualato.schoolerp.utils.UpdateManager

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check, with the store library's own fake in place of the app store. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    @Test
    fun onlyAnAvailableImmediateUpdateStartsTheImmediateFlow() {
        val activity = start()
        val store = FakeAppUpdateManager(activity)
        UpdateManager.checkForUpdate(activity, store)
        // Runs the main-looper work the check queued, so the flow's state is read after the check
        // has answered.
        idle()
        assertFalse(store.isImmediateFlowVisible)

        // Version 2 allowing only a flexible update: an update exists but is not immediate, so the
        // flow stays hidden.
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        UpdateManager.checkForUpdate(activity, store)
        idle()
        assertFalse(store.isImmediateFlowVisible)

        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        UpdateManager.checkForUpdate(activity, store)
        idle()
        assertTrue(store.isImmediateFlowVisible)
    }
}
