/*
 * Robolectric tests that start MainActivity and act as its page would, by calling the
 * WebViewClient and WebChromeClient that the activity installed on its WebView. Each test checks
 * what the activity does in answer, through the shadows' records of loads, started activities and
 * back steps. File uploads run in a fixed order: the page calls onShowFileChooser, the activity
 * starts the picker for a result, the test delivers that result, and the shared callback records
 * into answers whatever the page is handed.
 */
package com.example.gdyqmm

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own created,
     * started and resumed activity. The fields below read from it and must stay after it.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val webView: WebView = activity.findViewById(R.id.webview)
    private val client = shadowOf(webView).webViewClient
    private val chromeClient = shadowOf(webView).webChromeClient

    /** What the page's callbacks received, one entry a call. */
    private val answers = mutableListOf<Array<Uri>?>()
    /**
     * Each call adds one entry, null included, so the tests can tell a null answer from no answer.
     */
    private val callback = ValueCallback<Array<Uri>> { answers.add(it) }

    private val file1 = Uri.parse("content://media/1")
    private val file2 = Uri.parse("content://media/2")

    /**
     * chooseFiles checks that the intent the activity starts has the action this createIntent
     * gives.
     */
    private val chooser = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Only isForMainFrame varies, so the error tests can tell a failed page from a failed image or
     * script.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://www.petalhouse.example/a.png")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Opens the chooser from the page and answers it with the picker's result. */
    private fun chooseFiles(resultCode: Int, data: Intent?): Intent {
        // A true return means the activity kept the callback and will answer it later.
        assertTrue(chromeClient.onShowFileChooser(webView, callback, chooser))
        val started = shadowOf(activity).nextStartedActivityForResult
        // receiveResult hands this request code back to onActivityResult, so the activity must be
        // waiting on 100.
        assertEquals(100, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The started intent is returned so that a test can deliver a second, late result for the
        // same request.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun launchLoadsTheSiteWithItsSettings() {
        assertEquals("https://www.petalhouse.example", shadowOf(webView).lastLoadedUrl)
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertTrue(settings.allowFileAccess)
        assertTrue(settings.databaseEnabled)
        assertTrue(settings.useWideViewPort)
        assertTrue(settings.loadWithOverviewMode)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }

    @Test
    fun onlyWebLinksLoadInTheWebView() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.petalhouse.example/a"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.petalhouse.example/b"))
        // Empty, null and non-web schemes all return true, so the WebView does not load them
        // itself.
        for (url in listOf("tel:10086", "mailto:a@b.example", "intent://x#Intent;end", "", null)) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url))
        }
    }

    @Test
    fun failedPageShowsTheLocalErrorPage() {
        // A null error tests that the main-frame branch does not need the WebResourceError.
        client.onReceivedError(webView, request(true), null)
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertEquals("text/html", page.mimeType)
        assertEquals("UTF-8", page.encoding)
        assertTrue(page.data.contains("window.location.href = \"https://www.petalhouse.example/index/index/index\""))
    }

    @Test
    fun errorPageBranches() {
        // A failed image or script leaves the page, and so does the older overload without a view.
        client.onReceivedError(webView, request(false), null)
        @Suppress("DEPRECATION")
        client.onReceivedError(null, -2, "offline", "https://www.petalhouse.example")
        // Null means loadDataWithBaseURL was never called, so neither of the two calls above
        // showed the page.
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        // The older overload, with a view, shows the page.
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "offline", "https://www.petalhouse.example")
        assertEquals("file:///android_asset/", shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
    }

    @Test
    fun chosenFileReachesThePageOnce() {
        val chooserIntent = chooseFiles(Activity.RESULT_OK, Intent().setData(file1))
        assertEquals(1, answers.size)
        assertArrayEquals(arrayOf(file1), answers[0])
        // A late result with the same request code finds no pending callback and is dropped.
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_OK, Intent().setData(file2))
        assertEquals(1, answers.size)
    }

    @Test
    fun uploadBranches() {
        // Several files come as ClipData.
        val clip = ClipData.newRawUri("files", file1).apply { addItem(ClipData.Item(file2)) }
        // This depends on the shadow's parseResult returning every ClipData Uri, in order.
        chooseFiles(Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(file1, file2), answers.removeAt(0))
        // A cancelled picker gives null.
        chooseFiles(Activity.RESULT_CANCELED, null)
        assertNull(answers.removeAt(0))
        // A second chooser answers the pending first one with null.
        assertTrue(chromeClient.onShowFileChooser(webView, callback, chooser))
        // The second callback is still pending when the test ends, so the only answer is the null
        // given to the first.
        assertTrue(chromeClient.onShowFileChooser(webView, callback, chooser))
        assertEquals(listOf(null), answers)
    }

    @Test
    fun chooserWithNoAppAnswersNull() {
        // With this on, starting an activity that no app resolves throws
        // ActivityNotFoundException. Nothing is registered here, so the picker cannot start.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chromeClient.onShowFileChooser(webView, callback, chooser))
        assertEquals(listOf(null), answers)
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        shadowOf(webView).pushEntryToHistory("https://www.petalhouse.example")
        // Two entries make canGoBack true, so the first press steps back instead of leaving.
        shadowOf(webView).pushEntryToHistory("https://www.petalhouse.example/a")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // The one step back has used up the history.
        activity.onBackPressed()
        // The count stays at one, so the second press finished the activity without calling
        // goBack.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
