package ke.co.pichalite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/** The local images the user chose, with the grant flags Android returned for them. */
class LocalImports(val uris: List<Uri>, val flags: Int)

/**
 * Opens the document chooser for local JPEG, PNG and WebP images, several at once, asking for
 * read, write and persistable grants so the originals can be replaced later. A cancel gives no uris.
 */
class LocalImagesContract : ActivityResultContract<Unit, LocalImports>() {
    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/webp"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )

    override fun parseResult(resultCode: Int, intent: Intent?): LocalImports {
        // A cancel or a missing result gives an empty list and no flags, never null.
        if (resultCode != Activity.RESULT_OK || intent == null) return LocalImports(emptyList(), 0)
        // Several choices come as clip data, a single one as the data uri.
        val uris = intent.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } }
            ?: listOfNotNull(intent.data)
        // These flags carry the granted read, write and persistable bits that are needed to keep
        // access later.
        return LocalImports(uris, intent.flags)
    }
}
