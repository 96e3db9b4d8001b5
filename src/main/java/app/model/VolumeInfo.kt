/*
 * Measures the used, free and total space of one storage volume and keeps both the byte counts and
 * their formatted text. refreshSpace first asks StorageStatsManager (for the primary volume) or
 * the volume's resolved path (for others), and only if that fails does it fall back to StatFs on
 * the inherited file. setVolume must be called before refreshSpace for the first path to run, and
 * uuid chooses which storage the primary query reads.
 */
package app.model

import android.annotation.SuppressLint
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.text.format.Formatter
import app.util.AndroidVersion
import app.util.FileUtils
import java.io.File
import java.util.UUID

class VolumeInfo(
    private val isEmulated: Boolean,
    private val intent: Intent?
) : StorageItem() {

    companion object LineSplitter {
        /**
         * Returns null for null input or when there is no newline; "a\nb\nc" gives ("a", "b\nc"),
         * and the newline itself is dropped.
         */
        fun splitAtNewline(s: String?): Pair<String, String>? {
            return s?.let { str ->
                str.indexOf("\n").takeIf { it > -1 }?.let {
                    Pair(str.substring(0, it), str.substring(it + 1))
                }
            }
        }
    }

    private var volume: StorageVolume? = null
    var uuid: String = ""

    private var usedBytes: Long = 0
    private var freeBytes: Long = 0
    private var totalBytes: Long = 0

    private var usedText: String = "0"
    private var freeText: String = "0"
    private var totalText: String = "0"

    fun setVolume(volume: StorageVolume?) {
        this.volume = volume
    }

    @Suppress("LocalVariableName")
    @SuppressLint("InlinedApi")
    fun refreshSpace(context: Context, sm: StorageManager?, smo: Any?) {

        var availableBytes: Long = 0
        var totalBytesValue: Long = 0
        // Stays false unless a full free and total read succeeds; it decides whether the StatFs
        // fallback below runs.
        var getFreeTotalSpaceSucceeded = false

        volume?.let {
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O) && smo != null) {
                try {
                    if (it.isPrimary) {
                        // A blank uuid means the default internal storage. A malformed uuid makes
                        // UUID.fromString throw, and the outer catch leaves the flag false.
                        val uid = if (uuid.isBlank()) {
                            StorageManager.UUID_DEFAULT
                        } else {
                            UUID.fromString(uuid)
                        }
                        // If smo is not a StorageStatsManager, the cast throws and is swallowed by
                        // the outer catch.
                        val sm = smo as StorageStatsManager
                        totalBytesValue = sm.getTotalBytes(uid)

                        // Set only after the total is read, and reset below if the free-space
                        // query throws.
                        getFreeTotalSpaceSucceeded = true

                        availableBytes = try {
                            sm.getFreeBytes(uid)
                        } catch (e: Exception) {
                            getFreeTotalSpaceSucceeded = false
                            0L
                        }
                    } else {
                        // For non-primary volumes the space comes from a File at the resolved
                        // path; a null path leaves the flag false.
                        val rawVolumePath = FileUtils.getVolumePath(sm, context, it)
                        rawVolumePath?.let { p ->
                            val file = File(p)
                            availableBytes = file.freeSpace
                            totalBytesValue = file.totalSpace
                            getFreeTotalSpaceSucceeded = true
                        }
                    }
                } catch (e: Exception) { }
            }
        }

        // The fallback overwrites both values, so a partly successful read above is discarded.
        if (!getFreeTotalSpaceSucceeded && file != null) {
            try {
                val st = StatFs(file?.absolutePath)
                if (AndroidVersion.isAtLeast(18)) {
                    availableBytes = st.availableBytes
                    totalBytesValue = st.totalBytes
                } else {
                    // Block counts are widened to Long before multiplying, so large volumes don't
                    // overflow Int.
                    @Suppress("DEPRECATION")
                    availableBytes = st.availableBlocks.toLong() * st.blockSize
                    @Suppress("DEPRECATION")
                    totalBytesValue = st.blockCount.toLong() * st.blockSize
                }
            } catch(e: Exception) { }
        }

        // If every source fails, all three stay 0. For example, a total of 64000000000 and
        // 20000000000 available give 44000000000 used.
        usedBytes = totalBytesValue - availableBytes
        freeBytes = availableBytes
        totalBytes = totalBytesValue

        usedText = Formatter.formatFileSize(context, usedBytes)
        freeText = Formatter.formatFileSize(context, freeBytes)
        totalText = Formatter.formatFileSize(context, totalBytes)
    }
}
