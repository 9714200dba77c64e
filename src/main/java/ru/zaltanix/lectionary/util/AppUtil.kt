package ru.zaltanix.lectionary.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class AppUtil {

    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 1

        /**
         * From Android 13 the speech notification needs POST_NOTIFICATIONS. Without it the
         * permission is asked for and false is returned, so the caller starts nothing this time.
         */
        fun shouldProceedAfterRequestPermissions(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                return true
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSIONS_REQUEST_CODE)
            return false
        }

        /**
         * The code travels as an extra, where AppCompatActivityEx.requestCode reads it back.
         */
        fun startActivityWithRequest(context: Context, intent: Intent, requestCode: Int) {
            intent.putExtra(ParcelableNames.RequestCodeKey, requestCode)
            context.startActivity(intent)
        }

        /**
         * Opens the installed app, or its store page when it is not installed.
         */
        fun startApp(context: Context, packageName: String) {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            context.startActivity(intent)
        }
    }
}
