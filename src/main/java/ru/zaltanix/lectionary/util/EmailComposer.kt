/*
 * Opens an email app with a fixed recipient and a subject built from a resource template filled in
 * with the Android release version.
 */
package ru.zaltanix.lectionary.util

import android.content.Context
import android.content.Intent
import android.os.Build
import ru.zaltanix.lectionary.R

class EmailComposer(val context: Context) {
    fun sendEmail(subject: String? = null) {
        val to = context.resources.getString(R.string.my_email)
        val recipients = arrayOf(to)
        val template = context.resources.getString(R.string.email_subject)
        val version = Build.VERSION.RELEASE
        val baseSubject = String.format(template, version)
        // An optional subject is appended after a space, so "Bug" gives the formatted template
        // followed by " Bug".
        val fullSubject = if (subject != null) "$baseSubject $subject" else baseSubject

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        intent.putExtra(Intent.EXTRA_SUBJECT, fullSubject)
        intent.type = "text/plain"
        context.startActivity(intent)
    }
}
