package ke.co.pichalite

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Registers the stand-ins that Robolectric lacks as the phone's providers: TestDocumentsProvider
 * as the local documents ("com.android.externalstorage.documents") and MediaProviderStandIn as
 * the media provider ("media").
 */
class StandInPhone {
    val documents: TestDocumentsProvider
    val media: MediaProviderStandIn

    init {
        val context = RuntimeEnvironment.getApplication()
        // A documents provider must be exported, grant uri permissions and need MANAGE_DOCUMENTS.
        val info = ProviderInfo().apply {
            authority = DOCUMENTS
            name = TestDocumentsProvider::class.java.name
            // The app's own package serves these documents here, while on a phone a system package
            // does.
            packageName = context.packageName
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        documents = Robolectric.buildContentProvider(TestDocumentsProvider::class.java).create(info).get()
        // DocumentsContract.isDocumentUri asks the package manager which providers serve documents.
        shadowOf(context.packageManager).apply {
            addOrUpdateProvider(info)
            addIntentFilterForProvider(
                ComponentName(context.packageName, info.name),
                IntentFilter(DocumentsContract.PROVIDER_INTERFACE),
            )
        }
        media = Robolectric.setupContentProvider(MediaProviderStandIn::class.java, "media")
    }

    companion object {
        const val DOCUMENTS = "com.android.externalstorage.documents"
    }
}
