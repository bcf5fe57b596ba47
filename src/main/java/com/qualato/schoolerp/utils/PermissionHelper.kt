/*
 * Checks which runtime permissions are already granted, and groups location and camera so callers
 * can test for a feature rather than a single permission.
 */
package com.qualato.schoolerp.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

object PermissionHelper {

    val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val CAMERA   = arrayOf(Manifest.permission.CAMERA)

    /**
     * An empty array gives true, because all holds over no elements.
     */
    fun allGranted(context: Context, permissions: Array<String>): Boolean =
        permissions.all { isGranted(context, it) }

    /** Either fine or coarse location is enough. */
    fun isLocationGranted(context: Context): Boolean = LOCATION.any { isGranted(context, it) }

    fun isCameraGranted(context: Context): Boolean = allGranted(context, CAMERA)

    fun isMicrophoneGranted(context: Context): Boolean = isGranted(context, Manifest.permission.RECORD_AUDIO)

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
