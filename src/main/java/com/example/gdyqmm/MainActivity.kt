/*
 * Hosts a WebView that loads one fixed https site, keeps navigation inside the WebView only for
 * http(s) links, swaps failed main-frame loads for a built-in error page, and connects the page's
 * file inputs to a system file picker. onCreate sets up the WebView's settings and clients before
 * the first loadUrl. The file-chooser flow is split across two callbacks that share uploadMessage:
 * onShowFileChooser stores the page's callback and starts a picker, and onActivityResult answers
 * that callback and clears it. Back presses step through WebView history before leaving the
 * activity.
 */
package com.example.gdyqmm

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so onBackPressed and the error-page path rely on onCreate having run
     * first.
     */
    private lateinit var webView: WebView

    /**
     * The page's pending file-chooser callback. At most one is held at a time, and it is set back
     * to null once it has been answered so it is never answered twice.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Passed to startActivityForResult and checked in onActivityResult so that only the picker's
     * result reaches uploadMessage.
     */
    private val FILE_CHOOSER_REQUEST_CODE = 100

    /**
     * Silences the lint warning about turning on JavaScript in setupWebView.
     */
    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Lets the content draw under the status bar. The error page's top padding includes
        // env(safe-area-inset-top) to allow for this.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        webView = findViewById(R.id.webview)
        // Runs before loadUrl so that the URL filter, error handling and file chooser already
        // apply to the first page load.
        setupWebView()
        webView.loadUrl("https://www.petalhouse.example")
    }

    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.databaseEnabled = true
        // Together with the next setting, this makes the WebView honour the page's viewport meta
        // tag and start zoomed out to fit the screen width.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // An https page may not load http subresources. Such requests are blocked rather than
        // downgraded.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webViewClient = object : WebViewClient() {
            // Only http(s) links load in the WebView; any other scheme is swallowed.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false lets the WebView load the URL itself. Returning true cancels the
                // load. For example, "tel:123" or a null url returns true, so the tap does
                // nothing.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    return false
                }
                return true
            }

            // Older callback form. Unlike the newer overload below, it shows the error page for
            // every error it receives and does not check the frame.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                loadErrorHtml(view)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a failed top-level document load replaces the page. A failed image or
                // script leaves the current page as it is.
                if (request != null && request.isForMainFrame) {
                    loadErrorHtml(view)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answers any earlier request that is still open with null (cancelled) before its
                // callback is overwritten, so that request is not left hanging.
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback
                // The intent comes from the page's input, such as its accepted types and whether
                // it allows several files.
                val intent = fileChooserParams?.createIntent()
                try {
                    startActivityForResult(intent!!, FILE_CHOOSER_REQUEST_CODE)
                } catch (e: ActivityNotFoundException) {
                    // No app can handle the picker intent, so the stored callback is cancelled and
                    // cleared at once instead of waiting for an activity result that will never
                    // come.
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                    return false
                }
                // True means the app now owns filePathCallback until onActivityResult answers it.
                return true
            }
        }
    }

    /**
     * Replaces the failed page in the given view with a self-contained error page. Its styles and
     * decorative SVG images are inline, so it needs no network. On load it vibrates if the device
     * supports it (pattern: 60 ms on, 40 ms off). Its retry button waits 120 ms and then navigates
     * to a page on the same site. If that page also fails, onReceivedError shows this page again.
     */
    private fun loadErrorHtml(view: WebView?) {
        // trimIndent removes the common leading indentation of the raw string. The markup is not
        // changed otherwise.
        val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="UTF-8">
              <meta name="viewport" content="width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover" />
              <title>网络异常</title>
              <style>
                body, html {
                  margin: 0; padding: 0;
                  width: 100%; height: 100vh;
                  overflow: hidden;
                  /* 全屏粉白渐变，丝滑柔和 */
                  background: linear-gradient(180deg, #FFF1F5 0%, #FFF9FB 40%, #FFFFFF 100%);
                  font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, "Helvetica Neue", "PingFang SC", sans-serif;
                  display: flex; flex-direction: column; align-items: center; justify-content: space-between;
                  box-sizing: border-box;
                  padding: calc(60px + env(safe-area-inset-top)) 24px calc(30px + env(safe-area-inset-bottom));
                }

                /* --- 梦幻氛围星光点缀物 (免网本地秒开) --- */
                .deco-heart {
                  position: absolute; top: 9%; left: 8%; width: 34px; opacity: 0.9;
                  animation: floatAnim 4s ease-in-out infinite alternate;
                }
                .deco-star {
                  position: absolute; top: 22%; right: 7%; width: 22px; opacity: 0.9;
                  animation: floatAnim 3.5s ease-in-out infinite alternate-reverse;
                }
                .deco-sparkle-1 {
                  position: absolute; top: 14%; right: 25%; width: 14px; opacity: 0.6;
                  animation: blinkAnim 2.5s infinite ease-in-out;
                }
                .deco-sparkle-2 {
                  position: absolute; bottom: 30%; left: 10%; width: 12px; opacity: 0.5;
                  animation: blinkAnim 3s infinite ease-in-out 0.5s;
                }
                .deco-sparkle-3 {
                  position: absolute; bottom: 15%; right: 12%; width: 16px; opacity: 0.6;
                  animation: blinkAnim 2s infinite ease-in-out 1s;
                }

                @keyframes floatAnim {
                  0% { transform: translateY(0) scale(1); }
                  100% { transform: translateY(-5px) scale(1.02); }
                }
                @keyframes blinkAnim {
                  0%, 100% { opacity: 0.2; transform: scale(0.8); }
                  50% { opacity: 0.8; transform: scale(1.1); }
                }

                .main-content {
                  flex: 1; display: flex; flex-direction: column; align-items: center; justify-content: center;
                  width: 100%; max-width: 320px; text-align: center; margin-top: -30px;
                  position: relative; z-index: 10;
                }

                /* 品牌标题文字 */
                .brand-title {
                  font-size: 34px; font-weight: bold; color: #1e2538; margin: 0 0 6px 0; letter-spacing: -0.5px;
                }

                /* 品牌副标题小胶囊 */
                .brand-badge {
                  background: #FFF0F4; color: #FF629A; font-size: 11px; font-weight: 500;
                  padding: 4px 14px; border-radius: 20px; display: inline-flex; align-items: center; gap: 3px;
                  margin-bottom: 35px; border: 1px solid rgba(255, 98, 154, 0.05);
                }

                /* 居中乌云哭泣的主题状态插画 */
                .error-illustration {
                  width: 140px; height: auto; margin-bottom: 30px;
                }

                /* 错误主提示语 */
                .error-title {
                  font-size: 22px; font-weight: bold; color: #1e2538; margin: 0 0 12px 0;
                }

                /* 错误次级提示内容 */
                .error-desc {
                  font-size: 14px; color: #64708b; line-height: 1.6; margin: 0 0 40px 0; padding: 0 12px;
                }

                /* 大粉色高光渐变胶囊按钮 */
                .retry-btn {
                  width: 100%; height: 52px; border: none; outline: none;
                  background: linear-gradient(135deg, #FF6EA7 0%, #FF407D 100%);
                  color: #ffffff; font-size: 16px; font-weight: bold; border-radius: 26px;
                  box-shadow: 0 8px 20px rgba(255, 64, 125, 0.3);
                  cursor: pointer; display: flex; align-items: center; justify-content: center;
                  transition: transform 0.1s ease, opacity 0.1s ease;
                }
                .retry-btn:active {
                  transform: scale(0.97); opacity: 0.92;
                }

                /* 底部版权信息 */
                .footer-copyright {
                  font-size: 10px; color: #FFAEC9; font-weight: bold; letter-spacing: 1px;
                  text-transform: uppercase; margin-top: auto; position: relative; z-index: 10;
                }
              </style>
            </head>
            <body>

              <img class="deco-heart" src="data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24' fill='%23FF9EB9'><path d='M12 21.35l-1.45-1.32C5.4 15.36 2 12.28 2 8.5 2 5.42 4.42 3 7.5 3c1.74 0 3.41.81 4.5 2.09C13.09 3.81 14.76 3 16.5 3 19.5 3 22 5.42 22 8.5c0 3.78-3.4 6.86-8.55 11.54L12 21.35z'/></svg>">
              <img class="deco-star" src="data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24' fill='%23FFE69F'><path d='M12 17.27L18.18 21l-1.64-7.03L22 9.24l-7.19-.61L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21z'/></svg>">
              <img class="deco-sparkle-1" src="data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24' fill='%23FFE69F'><path d='M12 2l2.4 7.2L22 11.6l-5.6 4.4L17.8 22 12 17.6 6.2 22l1.4-6-5.6-4.4 7.6-2.4z'/></svg>">
              <img class="deco-sparkle-2" src="data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24' fill='%23FFD3E3'><path d='M12 2l2.4 7.2L22 11.6l-5.6 4.4L17.8 22 12 17.6 6.2 22l1.4-6-5.6-4.4 7.6-2.4z'/></svg>">
              <img class="deco-sparkle-3" src="data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 24 24' fill='%23FFE69F'><path d='M12 2l2.4 7.2L22 11.6l-5.6 4.4L17.8 22 12 17.6 6.2 22l1.4-6-5.6-4.4 7.6-2.4z'/></svg>">

              <div class="main-content">
                <h1 class="brand-title">petalhouse</h1>
                <div class="brand-badge">petalhouse · 值得你喜欢 ✨</div>

                <svg class="error-illustration" viewBox="0 0 120 80" xmlns="http://www.w3.org/2000/svg">
                  <path d="M30,55 C18,55 10,46 10,35 C10,25 18,17 28,16 C31,10 39,5 48,5 C58,5 67,11 70,20 C74,16 80,14 86,14 C98,14 108,24 108,36 C108,46 99,55 88,55 Z" fill="#6A758E" />
                  <path d="M38,33 Q43,37 45,33" stroke="#3F475A" stroke-width="2.5" fill="none" stroke-linecap="round"/>
                  <path d="M67,33 Q69,37 74,33" stroke="#3F475A" stroke-width="2.5" fill="none" stroke-linecap="round"/>
                  <path d="M51,44 Q56,40 61,44" stroke="#3F475A" stroke-width="2.5" fill="none" stroke-linecap="round"/>
                  <path d="M43,39 C43,43 41,45 41,45 C41,45 39,43 39,39 C39,37 41,36 41,36 C41,36 43,37 43,39 Z" fill="#30C9FF" />
                  <path d="M72,39 C72,43 70,45 70,45 C70,45 68,43 68,39 C68,37 70,36 70,36 C70,36 72,37 72,39 Z" fill="#30C9FF" />
                </svg>

                <div class="error-title">网络好像断了啦 (´･_･`)</div>
                <div class="error-desc">暂时无法连接到服务器，请检查您的网络设置是否正常</div>

                <button onclick="handleRetry()" class="retry-btn">重新连接</button>
              </div>

              <div class="footer-copyright">© 2026 PETALHOUSE · ALL RIGHTS RESERVED</div>

              <script>
                if (window.navigator.vibrate) window.navigator.vibrate([60, 40]);

                function handleRetry() {
                  setTimeout(function(){
                    window.location.href = "https://www.petalhouse.example/index/index/index";
                  }, 120);
                }
              </script>
            </body>
            </html>
        """.trimIndent()
        // The base URL lets relative references resolve under the app's assets folder. A null view
        // skips loading entirely.
        view?.loadDataWithBaseURL("file:///android_asset/", errorHtml, "text/html", "UTF-8", null)
    }

    /**
     * Completes the file-chooser request that onShowFileChooser started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Nothing is pending, for example because the launch failed and the callback was
            // already cleared, so there is nothing to answer.
            if (uploadMessage == null) return
            // parseResult turns the picker's result into an array of URIs. A cancelled picker
            // (resultCode not RESULT_OK) gives null, which the page treats as no selection.
            val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            uploadMessage?.onReceiveValue(results)
            // Cleared so the next onShowFileChooser starts with no pending request and this
            // callback cannot be answered again.
            uploadMessage = null
        }
    }

    /**
     * Back first goes to the previous WebView page. Only with no history left does it fall through
     * to the default behaviour, which finishes the activity.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
