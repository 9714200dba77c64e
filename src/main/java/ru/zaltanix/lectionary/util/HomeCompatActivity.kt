/*
 * Base activity for secondary screens. It shows a white-tinted close icon as the action bar's up
 * button and finishes the activity when that button is pressed.
 */
package ru.zaltanix.lectionary.util

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import ru.zaltanix.lectionary.R
import ru.zaltanix.lectionary.viewmodel.RootViewModel

abstract class HomeCompatActivity : AppCompatActivityEx() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This repeats the theme call that AppCompatActivityEx.onCreate also makes, and both run
        // before the framework's onCreate.
        RootViewModel[this].setContextTheme(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.setHomeAsUpIndicator(
            IconUtil.tintDrawable(R.drawable.ic_menu_close, Color.WHITE, this)
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
