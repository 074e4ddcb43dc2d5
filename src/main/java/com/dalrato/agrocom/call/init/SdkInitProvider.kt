/*
 * Auto-initializer declared in the library manifest: Android creates it at app start and it hands
 * the application context to SdkContext. It serves no data.
 */
package com.dalrato.agrocom.call.init

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class SdkInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        context?.let { SdkContext.set(it) }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
