/*
 * Turns a data:image URI, or a path resolved by absolute, into a Bitmap; any thrown error, network
 * failures included, yields null.
 */
package com.torvibex.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.net.URL

/** 解码远程或 data:image/ 图片，失败返回 null。 */
fun loadRemoteBitmap(path: String): Bitmap? = try {
    if (path.startsWith("data:image/")) {
        // Only the text after the first comma is Base64-decoded.
        val bytes = Base64.decode(path.substringAfter(','), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } else {
        URL(absolute(path)).openStream().use { BitmapFactory.decodeStream(it) }
    }
} catch (_: Throwable) {
    null
}
