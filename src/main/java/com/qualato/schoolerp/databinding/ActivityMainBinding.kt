/*
 * Inflates the main screen's layout and gives typed references to its views: the refresh
 * container, the web view, the loading overlay and progress bar, and the offline panel with its
 * retry button.
 */
package com.qualato.schoolerp.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualato.schoolerp.R

/**
 * View binding for `layout/activity_main.xml`, as the view-binding generator would write it.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val swipeRefresh: SwipeRefreshLayout,
    val webview: WebView,
    val layoutWebLoading: FrameLayout,
    val pbWebview: ProgressBar,
    val layoutNoInternet: LinearLayout,
    val btnRetry: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With no parent, the root comes back unattached, and the cast throws if the layout's
            // root is not a FrameLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            // requireViewById throws when an id is missing, so a layout that lacks any of these
            // views fails here at inflation rather than on first use.
            return ActivityMainBinding(
                root,
                ViewCompat.requireViewById(root, R.id.swipe_refresh),
                ViewCompat.requireViewById(root, R.id.webview),
                ViewCompat.requireViewById(root, R.id.layout_web_loading),
                ViewCompat.requireViewById(root, R.id.pb_webview),
                ViewCompat.requireViewById(root, R.id.layout_no_internet),
                ViewCompat.requireViewById(root, R.id.btn_retry),
            )
        }
    }
}
