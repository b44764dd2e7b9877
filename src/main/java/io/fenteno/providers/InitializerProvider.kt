/*
 * Hands the application context to PLYManager when the platform creates this provider. It serves
 * no data: every query, type lookup, insert, delete and update is a no-op.
 */
package io.fenteno.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import io.fenteno.managers.PLYManager

class InitializerProvider: ContentProvider() {
    override fun onCreate(): Boolean {
        // The context is nullable here. If it is absent, PLYManager gets no context, yet creation
        // still reports success.
        context?.let {
            PLYManager.setContext(it)
        }
        return true
    }

    /**
     * Queries, type lookups and inserts return null. Delete and update report zero rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?):  Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
