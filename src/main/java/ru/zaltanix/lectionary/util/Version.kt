/*
 * Reads the app's version name, returning "?" when the package lookup fails, and compares dotted
 * version strings.
 */
package ru.zaltanix.lectionary.util

import android.content.Context
import android.content.pm.PackageManager

class Version {

    companion object {

        fun name(ctx: Context): String = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "?"
        }

        /**
         * Returns how many leading dot-separated parts match: "1.2.3" vs "1.2.4" gives 2, and
         * "1.2" vs "1.2.4" also gives 2 because comparison stops at the shorter list. Parts are
         * compared as text, so "01" and "1" differ.
         */
        fun matchVersions(v1: String, v2: String): Int {
            val list1 = v1.split("\\.".toRegex())
            val list2 = v2.split("\\.".toRegex())
            val min = Math.min(list1.size, list2.size)
            for (i in 0 until min) {
                if (list1[i] != list2[i])
                    return i
            }
            return min
        }
    }
}
