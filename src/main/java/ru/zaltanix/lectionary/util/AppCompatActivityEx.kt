/*
 * Base activity that gets the shared RootViewModel and applies its theme before the activity is
 * created.
 */
package ru.zaltanix.lectionary.util

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.zaltanix.lectionary.viewmodel.RootViewModel

abstract class AppCompatActivityEx : AppCompatActivity() {
    lateinit var rootViewModel: RootViewModel
        private set

    val requestCode: Int
        get() = intent.getIntExtra(ParcelableNames.RequestCodeKey, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that views inflated afterwards use it.
        rootViewModel = RootViewModel[this]
        rootViewModel.setContextTheme(this)
        super.onCreate(savedInstanceState)
    }
}
