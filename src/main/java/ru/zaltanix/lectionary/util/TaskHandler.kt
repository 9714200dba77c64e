/*
 * A cancellation flag that one thread sets and another polls; @Volatile makes the write visible
 * across threads.
 */
package ru.zaltanix.lectionary.util

class TaskHandler : ITaskHandler {
    @Volatile
    private var cancelRequested: Boolean = false

    override fun cancel() {
        cancelRequested = true
    }

    override val isCancelRequested: Boolean get() = cancelRequested
}
