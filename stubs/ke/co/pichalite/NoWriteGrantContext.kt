package ke.co.pichalite

import android.content.pm.PackageManager
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Stands in for a phone where the app holds no write grant on the local originals, which
 * Robolectric cannot model (it grants every uri permission): Android must then ask the user before
 * an original is replaced. Applied with @Config(shadows = [NoWriteGrantContext::class]).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class NoWriteGrantContext : ShadowContextImpl() {
    /**
     * Denies every uri, while Android grants uris the caller holds.
     */
    @Implementation
    protected fun checkUriPermission(uri: Uri, pid: Int, uid: Int, modeFlags: Int): Int =
        PackageManager.PERMISSION_DENIED
}
