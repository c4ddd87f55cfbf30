package ke.co.pichalite

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

/**
 * Stands in for the phone's content resolver where Robolectric's falls short: a phone sends every
 * query to a documents provider in the bundle form, while Robolectric passes the pre-Android-O
 * form, which DocumentsProvider refuses. Registered in robolectric.properties.
 */
@Implements(ContentResolver::class)
class DocumentsQueryResolver : ShadowContentResolver() {
    @Implementation
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? {
        val provider = getProvider(uri)
        if (provider !is DocumentsProvider) return super.query(uri, projection, selection, selectionArgs, sortOrder)
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
    }
}
