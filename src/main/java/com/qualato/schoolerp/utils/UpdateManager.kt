/*
 * Runs one asynchronous check against the store's update service. The result arrives later in a
 * listener, so the call returns before any update flow starts. A caller may pass its own manager;
 * otherwise one is created from the activity.
 */
package com.qualato.schoolerp.utils

import android.app.Activity

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

object UpdateManager {

    /**
     * Asks the app store for an update and starts the immediate update flow when one is
     * available and allowed; otherwise, or when the store can't be reached, does nothing.
     */
    fun checkForUpdate(
        activity:         Activity,
        appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    ) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // An update can be available but allowed only as a flexible update, and in that
                // case nothing starts.
                appUpdateManager.startUpdateFlow(
                    info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
                )
            }
        }
    }
}
