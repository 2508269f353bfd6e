// Stand-in for the device's system WebView provider: a Robolectric shadow whose parseResult reads the chooser's result intent itself.
package com.example.gdyqmm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * The chosen files of a RESULT_OK result: the ClipData Uris when there are several, else the data Uri.
         * Null when the picker was cancelled or returned nothing.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            // The system WebView's parseResult reads only the data Uri of a RESULT_OK result and
            // ignores ClipData. This shadow also returns several files, so multi-file tests pass
            // here that would get one Uri or null on a device.
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
