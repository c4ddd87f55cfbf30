/*
 * Handles the on-device side of a photo's lifecycle: it copies a picked image into the inbox under
 * RuntimeGateway.root, exports the compressed result to a folder or the media gallery, and deletes
 * the original once a smaller verified copy exists. All records live in one private
 * SharedPreferences file under prefixed keys. source: and deleted: are keyed by inbox path, while
 * export:, released: and replacement: are keyed by photo id. Copies and originals are checked with
 * SHA-256 digests, and preference writes use synchronous commits; a failed check throws
 * IllegalStateException. The expected order is importPhoto, then compression elsewhere, then an
 * export, then deleteOriginal. replaceWhenReady drives the last two steps and turns a refused
 * deletion into an Android permission prompt.
 */
package ke.co.pichalite

import android.Manifest
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * localAuthorities lists the document providers whose originals count as on-device and may be
 * deleted. preferenceName picks the SharedPreferences file, so two instances with different names
 * keep separate records.
 */
class LocalPhotoFiles(private val context: Context, preferenceName: String =
    "local_photo_files", private val localAuthorities: Set<String> = LOCAL_AUTHORITIES) {
    private val prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    /**
     * This is a getter, so the resolver is read from context on each use rather than captured at
     * construction.
     */
    private val resolver get() = context.contentResolver
    fun retainGrants(imports: LocalImports) {
        // Only the read and write grant bits of the picker's flags are passed on; any other Intent
        // flags in imports.flags are dropped.
        val flags = imports.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Fall back to a read-only grant when the full grant is refused.
        imports.uris.forEach { uri ->
            try { resolver.takePersistableUriPermission(uri, flags) } catch (ignored: SecurityException) {
                // A second refusal is swallowed as well, so a URI can leave this loop with no
                // persisted grant at all.
                try { resolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (ignoredAgain: SecurityException) {}
            }
        }
    }
    fun rememberSource(input: File, uri: Uri) {
        // Precondition: input must sit directly in the inbox directory, with both sides
        // canonicalised. A file in a subfolder or elsewhere throws before anything is stored.
        check(input.canonicalFile.parentFile == File(RuntimeGateway.root(context),
            "inbox").canonicalFile)
        // The hash is taken from the inbox copy just written. verifiedOriginal later accepts the
        // original only while its bytes still equal what was imported.
        val source = JSONObject().put("uri", uri.toString()).put("hash", digest(input))
        // The key uses the canonical path, which is the first form sourceKey tries. A false commit
        // result throws.
        check(prefs.edit().putString("source:${input.canonicalPath}",
            source.toString()).commit()) { "Could not retain the original file reference" }
    }
    /**
     * Maps each input path to the source key found last time and whether that key existed then.
     * The map is concurrent because callers may run on different threads.
     */
    private val sourceKeys = ConcurrentHashMap<String, CachedSourceKey>()
    // Finds the preference key holding the photo's source record, matching stored paths by canonical form.
    private fun sourceKey(photo: Photo): String { val cached = sourceKeys[photo.input]; if (
        cached != null) when { prefs.contains(cached.key) -> { if (!cached.present) {
        // A key cached while absent has since been written, so the cache entry is upgraded. A key
        // cached as present but now gone falls through to a fresh search. A key cached as absent
        // and still absent is returned without rescanning.
        sourceKeys[photo.input] = cached.copy(present = true)
            }; return cached.key }; !cached.present -> return cached.key }; val canonical =
        File(photo.input).canonicalPath; val exact = "source:$canonical"
        // Search order is the canonical key, then the raw input path, then a scan of every
        // preference comparing canonical forms. With no match, the canonical key is returned even
        // though it holds nothing, so source() reads null.
        val inputKey = "source:${photo.input}"; val canonicalKey = when {
            prefs.contains(exact) -> exact
            prefs.contains(inputKey) -> inputKey
            else -> prefs.all.keys.firstOrNull { it.startsWith("source:") &&
                File(it.removePrefix("source:")).canonicalPath == canonical } ?: exact
        }; sourceKeys[photo.input] =
        CachedSourceKey(canonicalKey, prefs.contains(canonicalKey))
        return canonicalKey }
    /**
     * Parses the stored uri/hash record, or gives null when the photo was not imported as a local
     * original.
     */
    private fun source(photo: Photo) =
        prefs.getString(sourceKey(photo), null)?.let { JSONObject(it) }
    /**
     * The deleted flag uses the same path suffix as the source key, which matches how markDeleted
     * writes it.
     */
    fun wasDeleted(photo: Photo) = prefs.getBoolean("deleted:${sourceKey(photo)
        .removePrefix("source:")}", false)
    fun hasLocalSource(photo: Photo) = source(photo) != null
    /**
     * This checks presence only; verifiedSavedCopy and verifiedOriginal are the calls that rehash
     * the recorded copy.
     */
    fun hasExport(photo: Photo) = prefs.contains("export:${photo.id}")
    fun savedCopy(photo: Photo): Uri? = prefs.getString("export:${photo.id}",
        null)?.let { Uri.parse(JSONObject(it).getString("uri")) }
    fun savedHash(photo: Photo) = prefs.getString("export:${photo.id}",
        null)?.let { JSONObject(it).getString("hash") }
    /**
     * Once this flag is set, recordExport stops writing export records for this photo id.
     */
    fun cacheReleased(photo: Photo) = prefs.getBoolean("released:${photo.id}", false)
    fun markCacheReleased(photo: Photo) { check(prefs.edit().putBoolean("released:${photo.id}",
        true).commit()) }
    /**
     * Valid only after the original was deleted. It rehashes the saved copy so the returned URI
     * matches the recorded bytes.
     */
    fun verifiedSavedCopy(photo: Photo): Uri {
        check(wasDeleted(photo)) { "The original has not been replaced" }
        val copy = savedCopy(photo) ?: error("The saved copy is missing")
        check(digest(copy) == savedHash(photo)) {
            "The saved copy changed. Private working files were kept."
        }
        return copy
    }
    /**
     * Returns the compressed file only if all checks pass: status is ready, a path is set, and the
     * file lies directly in the output directory. It must also be a non-empty regular file whose
     * length equals outputBytes, with a header BitmapFactory can read.
     */
    private fun output(photo: Photo): File {
        check(photo.status == "ready") { "Wait for compression to finish" }
        val path = checkNotNull(photo.output) { "No finished copy is available" }
        val file = File(path).canonicalFile; val ready = file.parentFile == File(
            RuntimeGateway.root(context), "output").canonicalFile
            && file.isFile && file.length() == photo.outputBytes && file.length() > 0L
        check(ready) { "The finished copy is missing or changed" }
        // inJustDecodeBounds parses only the header, so no pixels are allocated. An undecodable
        // file leaves the width and height non-positive.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "The finished copy is not a readable image" }
        return file
    }

    /**
     * Persisting the tree grant is best effort. A refusal is ignored, and createDocument below
     * then decides whether writing is allowed.
     */
    fun exportToFolder(photo: Photo, tree: Uri): Uri = withOutput(photo) { file ->
        try { resolver.takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } catch (ignored: SecurityException) {}
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree))
        // Drops the last extension and caps the base at 100 characters. For example, IMG_001.heic
        // becomes IMG_001-pichalite.jpg, and a name with no dot keeps its whole text.
        val name = "${photo.name.substringBeforeLast('.').take(100)}-pichalite.jpg"
        val document = DocumentsContract.createDocument(resolver, parent,
            "image/jpeg", name) ?: error("This folder does not allow saving files")
        // Any failure in copying, verifying or recording removes the created document, best
        // effort, and then rethrows the first error.
        try { writeAndVerify(photo, file, document) } catch (e: Exception) {
            try { DocumentsContract.deleteDocument(resolver, document) } catch (ignored: Exception) {}; throw e
        }; document }

    fun exportToGallery(photo: Photo): Uri = withOutput(photo) { file ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) check(context.checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            "Allow storage access to save the smaller image. The original is untouched." }
        // Before Android 10, the storage permission above is checked before any row is inserted.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME,
                "${photo.name.substringBeforeLast('.').take(100)}-pichalite.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // From Android 10, the row goes under Pictures/PichaLite and is marked pending until
            // its bytes are written and verified.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PichaLite")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val document = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("Could not create a Gallery copy")
        try {
            copyAndVerify(file, document); if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.Q) { val publish = ContentValues()
                    .apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                // Clearing IS_PENDING publishes the image. Exactly one updated row is required,
                // otherwise the catch below deletes the inserted row.
                check(resolver.update(document, publish, null, null) == 1) {
                    "Could not publish the Gallery copy" } }
            // Recording comes after publishing, so a failed publish leaves no export record
            // pointing at a hidden row.
            recordExport(photo, file, document)
        } catch (e: Exception) { try { resolver.delete(document, null, null) } catch (ignored: Exception) {}; throw e }
        document }

    // Runs the operation on the finished file, or on a verified temporary copy of an earlier saved result.
    private fun withOutput(photo: Photo, operation: (File) -> Uri): Uri {
        // With no earlier saved result, the checked finished file is used directly.
        if (photo.savedUri == null) return operation(output(photo))
        // Otherwise photo.savedUri must equal the copy recorded here, so an unrecorded URI is not
        // re-exported.
        check(savedCopy(photo)?.toString() == photo.savedUri) {
            "The saved result is no longer available"
        }
        // The saved result is copied to a cache file and hashed against the recorded export hash
        // before operation sees it. finally deletes the temporary file in every case, so operation
        // must be done with it when it returns.
        val copy = File.createTempFile("pichalite-export-", ".jpg", context.cacheDir)
        return try {
            checkNotNull(resolver.openInputStream(Uri.parse(photo.savedUri))).use { input ->
                copy.outputStream().use { output -> input.copyTo(output) } }
            check(digest(copy) == savedHash(photo)) { "The saved result changed" }
            operation(copy)
        } finally { copy.delete() }
    }

    /**
     * Folder exports record right after verification. The gallery path calls copyAndVerify and
     * recordExport separately so it can publish in between.
     */
    private fun writeAndVerify(photo: Photo, file: File, document: Uri) {
        copyAndVerify(file, document); recordExport(photo, file, document) }
    private fun copyAndVerify(file: File, document: Uri) {
        // Local document providers and the media provider are written through a file descriptor,
        // so fd.sync can force the bytes to storage before they are read back. Other providers get
        // a plain stream with flush only.
        if (document.authority in localAuthorities || document.authority == "media") {
            checkNotNull(resolver.openFileDescriptor(document, "w")) { "Could not open the destination" }.let { descriptor ->
                ParcelFileDescriptor.AutoCloseOutputStream(descriptor).use { output -> file.inputStream().use {
                        input -> input.copyTo(output) }; output.flush(); output.fd.sync()
                } }
        } else checkNotNull(resolver.openOutputStream(document, "w")) { "Could not open the destination" }.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }; output.flush()
        }
        // Reads the destination back through the resolver and compares its SHA-256 with the source
        // file. A mismatch throws, and both callers then delete the destination.
        check(digest(document) == digest(file)) {
            "The saved copy could not be verified; the original is untouched"
        } }

    /**
     * Stores the destination URI with the hash of the written bytes. A later export of the same
     * photo id overwrites this record.
     */
    private fun recordExport(photo: Photo, file: File, document: Uri) {
        if (cacheReleased(photo)) return
        val record = JSONObject().put("uri", document.toString()).put("hash", digest(file))
        check(prefs.edit().putString("export:${photo.id}", record.toString()).commit()) {
            "Could not record the saved copy"
        }
    }

    /**
     * A cheap pre-check that uses stored records only; verifiedOriginal repeats it and then
     * rehashes every file involved.
     */
    fun canRequestDeletion(photo: Photo): Boolean {
        if (wasDeleted(photo) || photo.status != "ready" || !hasExport(photo)) return false
        // A missing outputBytes counts as Long.MAX_VALUE and so fails. For example, 400000 output
        // against 2000000 input passes, while equal sizes do not.
        if ((photo.outputBytes ?: Long.MAX_VALUE) >= photo.inputBytes) return false
        val original = source(photo)?.optString("uri")?.let { Uri.parse(it) } ?: return false
        val saved = prefs.getString("export:${photo.id}", null)
            ?.let { Uri.parse(JSONObject(it).getString("uri")) } ?: return false
        // Both ends must be on-device: the original on one of localAuthorities, and the saved copy
        // there or in MediaStore.
        return original.authority in localAuthorities
            && (saved.authority in localAuthorities || saved.authority == "media")
    }

    /**
     * Every check runs before any deletion and throws on failure. output(photo) also revalidates
     * the finished file on disk.
     */
    private fun verifiedOriginal(photo: Photo): Uri {
        check(canRequestDeletion(photo)) { "A verified smaller local copy is required" }; val file = output(photo)
        val record = checkNotNull(source(photo)); val original = Uri.parse(record.getString("uri"))
        check(original.authority in localAuthorities && DocumentsContract.isDocumentUri(context, original)) {
            "This source does not support local replacement" }
        val export = checkNotNull(prefs.getString("export:${photo.id}", null)); val saved = Uri.parse(JSONObject(export).getString("uri"))
        // The saved copy must be a different URI and must not be served by the package's own
        // .files authority.
        check(saved != original && saved.authority != "${context.packageName}.files") {
            "Save the smaller copy outside PichaLite first" }
        val hash = JSONObject(export).getString("hash")
        // The finished file and the saved copy must both match the hash recorded at export time.
        check(digest(file) == hash && digest(saved) == hash) {
            "The saved copy is missing or changed. The original is untouched." }
        // The original must still hold the bytes hashed at import, so changes made after import
        // stop the deletion.
        check(digest(original) == record.getString("hash")) {
            "The original changed since import. Import it again before cleanup." }
        return original }

    /**
     * MediaStore.getMediaUri exists from Android 10. Below that, and on any failure, null means no
     * MediaStore route exists.
     */
    private fun mediaUri(document: Uri): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try { MediaStore.getMediaUri(context, document) } catch (e: Exception) { null } }

    fun deleteOriginal(photo: Photo) {
        val original = verifiedOriginal(photo)
        // Checks whether this process currently holds write access to the original.
        val grantedWrite = context.checkUriPermission(original, Process.myPid(), Process.myUid(),
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
        // A missing cursor or empty row gives flags of 0, which routes to the MediaStore branch.
        val flags = resolver.query(original, arrayOf(DocumentsContract.Document.COLUMN_FLAGS),
            null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 } ?: 0
        // Deleting through the documents provider needs both write access and
        // FLAG_SUPPORTS_DELETE. A SecurityException there falls back to the MediaStore row, or is
        // rethrown if no such row exists.
        if (grantedWrite && flags and DocumentsContract.Document.FLAG_SUPPORTS_DELETE != 0) {
            try { check(DocumentsContract.deleteDocument(resolver, original)) {
                "The original could not be deleted" } } catch (error: SecurityException) {
                val media = mediaUri(original) ?: throw error
                check(resolver.delete(media, null, null) == 1) { "The original could not be deleted" } }
        } else {
            // Without that route, only the MediaStore row can be deleted, and exactly one row must
            // go. A SecurityException from delete propagates so replaceWhenReady can build a
            // prompt.
            val media = mediaUri(original)
                ?: error("This provider does not allow replacement. The smaller copy is saved; the original is kept.")
            check(resolver.delete(media, null, null) == 1) { "The original could not be deleted" } }
        // Reached only after a delete succeeded.
        markDeleted(photo, original) }

    private fun markDeleted(photo: Photo, deletedUri: Uri) {
        val edit = prefs.edit()
        // Several imports can share one original, so every source record pointing at the deleted
        // URI is flagged, not just this photo's.
        prefs.all.forEach { (key, value) -> if (key.startsWith("source:") &&
            (value as? String)?.let { JSONObject(it).optString("uri") } == deletedUri.toString()) {
            edit.putBoolean("deleted:${key.removePrefix("source:")}", true) } }
        // All flags go in one commit. If it fails, the original is already gone and only the
        // records are missing.
        check(edit.commit()) { "Original removed, but its cleanup record could not be saved" }
        // The inbox copy is removed only when it lies directly in the inbox directory.
        File(photo.input).canonicalFile.let { if (
            it.parentFile == File(RuntimeGateway.root(context), "inbox").canonicalFile) { it.delete() } } }
    /**
     * Returns an empty string when no state has been saved.
     */
    fun replacementState(photo: Photo) = prefs.getString("replacement:${photo.id}", "").orEmpty()
    /**
     * Returns null for photos without a local source. A recorded deletion takes precedence over
     * any stored state, so a retried error that later succeeds reads as Compressed.
     */
    fun replacementStatus(photo: Photo): String? = when {
        !hasLocalSource(photo) -> null; wasDeleted(photo) -> "Compressed"; else ->
            when (replacementState(photo)) {
                "awaiting" -> "Smaller image saved · allow replacement in Android’s prompt"
                "kept" -> "Retained · replacement permission declined"
                "error" -> prefs.getString("replacement-error:${photo.id}", "Could not replace this image")
                "not_smaller" -> "Retained"
                else -> if (photo.status == "ready") "Saving smaller image and replacing original…" else "Will save and replace after compression"
            } }
    /**
     * A retry is offered only after an error or a declined prompt.
     */
    fun canRetryReplacement(photo: Photo) = hasLocalSource(photo) && !wasDeleted(photo)
        && photo.status == "ready" && replacementState(photo) in setOf("error", "kept")
    private fun setReplacementState(photo: Photo, state: String, error: String? = null) {
        // Passing a null error removes that key, so a new state clears the earlier message.
        check(prefs.edit().putString("replacement:${photo.id}", state)
            .putString("replacement-error:${photo.id}", error).commit()) { "Could not save replacement progress" } }

    /**
     * Each photo is verified under the shared lock; any failure throws and no request is built.
     * Photos sharing one original collapse into a single target. Below Android 10, mediaUri is
     * null, so that error is thrown before the version check.
     */
    fun batchReplacementPermission(photos: List<Photo>): PendingIntent = synchronized(replacementLock) {
        val targets = photos.map { photo -> verifiedOriginal(photo).let { original ->
            mediaUri(original) ?: error("Could not resolve local replacement access") } }.distinct()
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { "Grouped replacement permission requires Android 11 or newer" }
        MediaStore.createWriteRequest(resolver, targets) }

    fun declineReplacement(photo: Photo) = synchronized(replacementLock) { setReplacementState(photo, "kept") }

    fun replaceWhenReady(photo: Photo, foreground: Boolean = false, retry: Boolean = false): PendingIntent? = synchronized(replacementLock) {
        // && binds tighter than ||. A kept, error or not_smaller state blocks unless retry is set,
        // and awaiting blocks unless foreground is set. For example, kept with retry false returns
        // null, while kept with retry true runs again.
        if (!hasLocalSource(photo) || wasDeleted(photo) || photo.status != "ready"
            || replacementState(photo) in setOf("kept", "error", "not_smaller")
            && !retry || replacementState(photo) == "awaiting"
            && !foreground) return@synchronized null
        // No size gain, such as a 3 MB output for a 2 MB input, is stored as not_smaller; nothing
        // is then exported or deleted.
        if ((photo.outputBytes ?: Long.MAX_VALUE) >= photo.inputBytes) { setReplacementState(photo, "not_smaller"); return@synchronized null }
        try {
            // A gallery copy is made only when no export is recorded, so an earlier folder or
            // gallery export is reused.
            if (!hasExport(photo)) exportToGallery(photo)
            // A refused deletion turns into a user prompt for write access.
            try { deleteOriginal(photo); null } catch (e: SecurityException) {
                // Verification is repeated here to get the original URI for the prompt.
                val original = verifiedOriginal(photo)
                // On Android 11 and newer this builds a MediaStore write request. On Android 10 it
                // uses the recoverable exception's own action. Anything else rethrows into the
                // error state below.
                val request = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    MediaStore.createWriteRequest(resolver, listOf(mediaUri(original)
                        ?: error("Android could not grant replacement access. The original is kept.")))
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && e is
                    RecoverableSecurityException) e.userAction.actionIntent else throw e
                // The prompt is returned only to a foreground caller; a background call just
                // leaves the state as awaiting.
                setReplacementState(photo, "awaiting"); if (foreground) request else null }
        } catch (error: Exception) {
            // Any other failure, including failed checks in export or verification, becomes the
            // error state whose message replacementStatus shows.
            setReplacementState(photo, "error", "Original kept · ${error.message
                ?: "Could not complete replacement"}"); null } }

    /**
     * Copies a picked photo into the runtime's inbox and queues it under its display name; a local
     * original also gets its source record, so it can be replaced later. Returns the job id.
     */
    suspend fun importPhoto(uri: Uri, local: Boolean): String {
        val (input, name) = withContext(Dispatchers.IO) {
            // Uses the provider's display name, then the URI's last path segment, then photo.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment ?: "photo"
            val inbox = File(RuntimeGateway.root(context), "inbox").apply { mkdirs() }
            // A random UUID file name keeps concurrent imports apart and keeps the display name
            // out of the path.
            val input = File(inbox, UUID.randomUUID().toString())
            try {
                checkNotNull(resolver.openInputStream(uri)) { "Could not read $name" }.use { source ->
                    input.outputStream().use { output -> source.copyTo(output) }
                }
                // Recorded only for local originals, after the copy completes, so the stored hash
                // covers all the bytes.
                if (local) rememberSource(input, uri)
            } catch (error: Exception) {
                // Removes any partial copy so a failed import leaves no stray file in the inbox.
                input.delete()
                throw error
            }
            input to name
        }
        val request = JSONObject()
            .put("action", "import")
            .put("input", input.absolutePath)
            .put("name", name)
            .put("local", local)
        // The runtime receives the inbox path and display name; its reply's id is returned as the
        // job id.
        return RuntimeGateway.call(context, request).getString("id")
    }

    /** Android's answer to a replacement prompt: approval replaces now, a refusal keeps the original. */
    fun completeReplacement(photo: Photo, approved: Boolean, context: Context) {
        // Approval re-enters as a foreground call, which is what lets the awaiting state through.
        if (approved) replaceWhenReady(photo, true) else declineReplacement(photo)
    }

    companion object {
        /**
         * Streams 64 KiB at a time so large images are not held in memory whole. The result is 64
         * lowercase hex characters.
         */
        private fun digest(input: InputStream): String { val digest = MessageDigest.getInstance("SHA-256")
            val chunk = ByteArray(64 * 1024)
            while (true) { val read = input.read(chunk); if (read < 0) break
                digest.update(chunk, 0, read) }
            return digest.digest().joinToString("") { "%02x".format(it) } }
        fun digest(file: File): String = file.inputStream().use { digest(it) }
        /**
         * Declared in the companion, so one lock serialises replacement work across every instance
         * in the process.
         */
        private val replacementLock = Any()
        /**
         * The default localAuthorities are the platform's external storage, media and downloads
         * document providers.
         */
        private val LOCAL_AUTHORITIES = setOf(
            "com.android.externalstorage.documents",
            "com.android.providers.media.documents",
            "com.android.providers.downloads.documents")
    }
    /**
     * A provider that returns no stream throws here instead of yielding a hash.
     */
    private fun digest(document: Uri): String = checkNotNull(
        resolver.openInputStream(document)) { "Could not read a file for verification" }
        .use { digest(it) }

    /**
     * present records whether key existed in prefs when it was cached; sourceKey uses it to decide
     * whether to rescan.
     */
    private data class CachedSourceKey(val key: String, val present: Boolean)
}
