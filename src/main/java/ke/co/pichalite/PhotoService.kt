/*
 * Runs as a foreground service that polls the runtime's queue once a second, shows the progress in
 * an ongoing notification, and stops itself once nothing is pending. The companion flags are
 * shared across the process. running follows onCreate and onDestroy. importActive is set from
 * outside through setImportActive and read by the poll loop. An import must be marked active
 * before the service starts, or before the pending count reaches zero; otherwise the loop can see
 * an empty queue and stop. onDestroy cancels the scope, which ends the loop.
 */
package ke.co.pichalite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Keeps the process alive while the runtime has pending work or an import is running, shows the
 * progress in a notification, then stops itself.
 */
class PhotoService : Service() {
    companion object {
        private const val CHANNEL = "photo_queue"
        private const val NOTIFICATION = 1

        /**
         * Volatile, so a value written on one thread is seen by readers on others.
         */
        @Volatile
        var running = false
            private set

        @Volatile
        private var importActive = false

        fun setImportActive(active: Boolean) {
            importActive = active
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val notifications by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onCreate() {
        super.onCreate()
        running = true
        // Notification channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL, "Photo queue", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Promotes the service in onCreate, before the first snapshot is read. The first
        // notification has a total of 0, so it shows an indeterminate bar.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION,
            notification("Preparing your photos…", 0, 0),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        scope.launch {
            try {
                while (true) {
                    val state = parseQueueState(RuntimeGateway.call(this@PhotoService, JSONObject().put("action", "snapshot")))
                    // The exit condition: no queued or processing job, and no import marked active
                    // by a caller.
                    if (state.pending == 0 && !importActive) break
                    notifications.notify(
                        NOTIFICATION,
                        notification("${state.completed} of ${state.total} photos ready", state.completed, state.total),
                    )
                    delay(1_000)
                }
            } catch (error: Exception) {
                // A queue that cannot be read has nothing left to keep alive either.
                if (error is CancellationException) throw error
            } finally {
                // Runs on every exit path: the loop breaking, a snapshot failing, or the scope
                // being cancelled.
                stopSelf()
            }
        }
    }

    /**
     * Not sticky: if the process is killed, Android does not recreate the service; it only starts
     * again when something starts it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        scope.cancel()
        super.onDestroy()
    }

    /**
     * With a total of 0 the bar is indeterminate. For example, done 3 and total 5 shows a bar that
     * is 60% full.
     */
    private fun notification(text: String, done: Int, total: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("PichaLite")
            .setContentText(text)
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
}
