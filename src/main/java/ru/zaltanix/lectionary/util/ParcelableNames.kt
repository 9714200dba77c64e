/*
 * Intent extra keys and request-code constants shared across the app, for example by the
 * notification's MainActivity intent.
 */
package ru.zaltanix.lectionary.util

class ParcelableNames {
    companion object {
        // Intent extra keys
        const val BookRefKey = "book_ref"
        const val BookDataKey = "book_data"
        const val RequestCodeKey = "request_code"
        // Request codes
        const val ContentRequestCode = 1
        const val ContentRequestNextCode = 2
        const val NotificationTargetRequestCode = 3
    }
}
