/*
 * Loads an avatar image from a URL into an ImageView that sits over an initial letter. A blank
 * URL leaves the initial showing; otherwise the bitmap is fetched and decoded on a background
 * thread and shown on the main thread, unless the view was bound to another URL meanwhile. A
 * failed load keeps the initial.
 */
package com.dalrato.agrocom.call.util

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.net.URL
import java.util.concurrent.Executors

object AvatarLoader {
    private const val TAG = "AvatarLoader"
    private val io = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String, image: ImageView, initial: TextView) {
        image.tag = url
        image.visibility = View.GONE
        initial.visibility = View.VISIBLE
        if (url.isBlank()) return
        io.execute {
            val bitmap = runCatching {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            }.onFailure { Logger.w(TAG, "avatar load failed: ${it.message}") }.getOrNull()
            if (bitmap != null) main.post {
                if (image.tag == url) {
                    image.setImageBitmap(bitmap)
                    image.visibility = View.VISIBLE
                }
            }
        }
    }
}
