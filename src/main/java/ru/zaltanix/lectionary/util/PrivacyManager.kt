/*
 * Stores and applies the user's choice about Firebase Analytics and Crashlytics data collection.
 * tryToStartDataCollection applies a stored choice if one exists; otherwise it shows the consent
 * dialog with no way to cancel it. The dialog's agree and disagree buttons close it and pass the
 * answer to onPrivacyConsent. onPrivacyConsent saves the answer under "enableDataCollection" in
 * the default SharedPreferences and switches both SDKs to match.
 */
package ru.zaltanix.lectionary.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.preference.PreferenceManager
import android.widget.Button
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ru.zaltanix.lectionary.R

class PrivacyManager(private val activity: Activity) {
    private val dataCollectionKey = "enableDataCollection"

    fun showPrivacyDialog(showCancel: Boolean) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater
        @SuppressLint("InflateParams")
        val dialogView = layoutInflater.inflate(activity.resources.getLayout(R.layout.view_privacy), null)
        alertDialogBuilder.setView(dialogView)
        // With showCancel false, neither Back nor an outside tap closes the dialog, and there is
        // no close button, so the user must pick agree or disagree.
        alertDialogBuilder.setCancelable(showCancel)
        if (showCancel)
            alertDialogBuilder.setPositiveButton(R.string.txt_close, null)
        val alertD = alertDialogBuilder.create()

        val btnAgree = dialogView.findViewById<Button>(R.id.btn_consent_agree)
        val btnDisagree = dialogView.findViewById<Button>(R.id.btn_consent_disgree)

        btnAgree.setOnClickListener {
            // The consent dialog is closed before the answer is handled, because handling it may
            // open a second dialog.
            alertD.cancel()
            onPrivacyConsent(true)
        }
        btnDisagree.setOnClickListener {
            alertD.cancel()
            onPrivacyConsent(false)
        }

        alertD.show()
    }

    fun tryToStartDataCollection() {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        // contains() separates "never asked" from a stored false, because getBoolean alone returns
        // false in both cases.
        if (settings.contains(dataCollectionKey)) {
            val enabled = settings.getBoolean(dataCollectionKey, false)
            val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(enabled)
        } else {
            showPrivacyDialog(false)
        }
    }

    private fun onPrivacyConsent(consent: Boolean) {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        val oldConsent = settings.getBoolean(dataCollectionKey, false)
        // A repeated identical answer is ignored. When the key is missing, oldConsent defaults to
        // false, so a first "disagree" still gets saved and applied.
        if (oldConsent == consent && settings.contains(dataCollectionKey))
            return

        val editor = settings.edit()
        editor.putBoolean(dataCollectionKey, consent)
        // apply() writes to disk asynchronously; the in-memory preferences update immediately.
        editor.apply()

        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        firebaseAnalytics.setAnalyticsCollectionEnabled(consent)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(consent)

        // The restart notice appears only when consent changes from true to false.
        if (!consent && oldConsent) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.privacy_restart_needed)
                    .setMessage(R.string.privacy_restart_needed)
                    .setNegativeButton(R.string.txt_close, null)
                    .setIcon(R.drawable.ic_error)
                    .show()
        }
    }
}
