/*
 * Lets a running task be asked to stop and lets it check whether stopping was requested.
 */
package ru.zaltanix.lectionary.util

interface ITaskHandler {
    val isCancelRequested: Boolean
    fun cancel()
}
