/*
 * Builds the About screen by assembling one HTML string from string resources, the version name
 * and the what's-new array, rendering it with Html.fromHtml into a TextView. Three buttons are
 * wired here: donate opens DonateActivity, the social button prefers an installed app's deep link
 * and otherwise opens a browser URL, and email is handed to EmailComposer.
 */
package ru.zaltanix.lectionary

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.widget.Button
import android.widget.TextView
import ru.zaltanix.lectionary.util.EmailComposer
import ru.zaltanix.lectionary.util.HomeCompatActivity
import ru.zaltanix.lectionary.util.Version

class AboutActivity : HomeCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.text_about)!!.text = getAboutText()

        findViewById<Button>(R.id.button_donate)!!.setOnClickListener {
            startActivity(Intent(this, DonateActivity::class.java))
        }

        findViewById<Button>(R.id.button_facebook)!!.setOnClickListener {
            onFacebook()
        }

        findViewById<Button>(R.id.button_email)!!.setOnClickListener {
            EmailComposer(this).sendEmail()
        }

    }

    private fun getAboutText(): Spanned {
        val aboutText = StringBuilder()

        aboutText.append("<p><big><b>")
        aboutText.append(txt(R.string.about_version)).append(" ").append(Version.name(this))
        aboutText.append("</b></big></p>")

        aboutText.append("<p>")
        aboutText.append(txt(R.string.about_disclaimer))
        aboutText.append("</p><p>")

        // The "what's new" list shares one paragraph with the ads notice
        val whatsNew = resources.getStringArray(R.array.txt_whats_new)
        // With an empty array the header and bullets are skipped, so the ads notice opens the
        // paragraph directly.
        if (!whatsNew.isEmpty()) {
            aboutText.append(txt(R.string.txt_in_this_version)).append("<br>")
            for (item in whatsNew) {
                // Each item gets its own trailing period, so an item "Fixes" becomes "●
                // <i>Fixes.</i><br>".
                aboutText.append("● <i>").append(item).append(".</i><br>")
            }
            aboutText.append("<br>")
        }

        // HTML collapses whitespace, so raw newlines in this resource would vanish without the
        // swap to <br>.
        aboutText.append(txt(R.string.about_ads).replace("\n", "<br>"))
        aboutText.append("</p>")

        aboutText.append("<p>").append(txt(R.string.about_privacy_policy)).append("</p>")

        aboutText.append("<p>").append(txt(R.string.about_icons8)).append("</p>")

        aboutText.append("<p>").append(txt(R.string.about_copyright)).append("</p>")

        // This line sits outside any <p>, after the last closed paragraph.
        aboutText.append("<i>").append(txt(R.string.about_copyrightCont)).append("</i>")

        // Resource strings are inserted unescaped, so any tags or entities inside them are parsed
        // as HTML.
        return Html.fromHtml(aboutText.toString())
    }

    private fun txt(resId: Int): String {
        return resources.getString(resId)
    }

    private fun onDonateWeb() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/app")))
    }

    /**
     * getApplicationInfo throws when the package is absent; that exception, a disabled app, or an
     * intent that resolves to nothing all fall through to the plain web URL below.
     */
    private fun onFacebook() {
        try {
            val appInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
            if (appInfo.enabled) {
                val uri = Uri.parse("fb://facewebmodal/f?href=" + "https://social.example/app-page")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    // Returning here is what stops the browser fallback from also opening.
                    return
                }
            }
        } catch (ignore: Exception) {}
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page")))
    }
}
