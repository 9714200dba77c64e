/*
 * Intercepts link loads in the WebView. Links with the bible scheme are parsed into a book,
 * chapter and verse and opened through the RootViewModel, while other links load normally.
 */
package ru.zaltanix.lectionary.util

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.zaltanix.lectionary.model.BookReference
import ru.zaltanix.lectionary.viewmodel.RootViewModel

class LectionaryWebViewClient(
    private val rootViewModel: RootViewModel
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String) : Boolean {
        val uri = Uri.parse(url)
        return loadBook(uri)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) : Boolean {
        val uri = request.url
        return loadBook(uri)
    }

    private fun loadBook(uri: Uri): Boolean {
        if (uri.scheme != "bible") return false
        val bookId = uri.host ?: return false
        val chapterNumber = uri.lastPathSegment?.toInt() ?: return false
        val verseQuery = uri.getQueryParameter("v")
        val verseNumber = verseQuery?.toInt() ?: 1
        val book = rootViewModel.bibleModel.bookData(bookId) ?: return false
        rootViewModel.openRef(BookReference(book, chapterNumber, verseNumber))
        return true
    }
}
