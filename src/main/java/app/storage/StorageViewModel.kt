/*
 * Builds the list of storage volumes, each with a display name, a root file and, when needed, a
 * document-tree intent. It then applies URIs saved in shared preferences and asks every volume to
 * refresh its space figures. On API 24 and up it reads StorageManager.storageVolumes; on older
 * versions it reaches the same data by reflection on getVolumeList and per-volume getters. The
 * volumes list and savedUris are private state that loadVolumes rebuilds when it is given a
 * manager.
 */
package app.storage

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.util.Log
import androidx.collection.ArraySet
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import app.util.AndroidVersion
import app.model.VolumeInfo
import app.prefs.PrefDefaults
import app.util.FileUtils
import java.io.File

class StorageViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.applicationContext)
    private val savedUris = ArraySet<String>()
    private val volumes = arrayListOf<VolumeInfo>()

    fun loadVolumes(
        manager: StorageManager?,
        extra: Any?
    ) {
        // With a null manager nothing is cleared or rebuilt, yet the refresh loop at the end still
        // runs over the volumes left from an earlier call.
        manager?.let {
            volumes.clear()
            if (AndroidVersion.isAtLeast(24))
                it.storageVolumes.forEach { volume ->
                    val id = volume.uuid
                    val volumePath = try {
                        // The reflected call may return null, which the file choice below handles;
                        // any exception instead builds a path from FileUtils.volumePath, using
                        // "primary" for emulated or uuid-less volumes and the uuid otherwise.
                        volume::class.java.getMethod("getPathFile").invoke(volume) as File?
                    } catch (e: Exception) {
                        File(FileUtils.volumePath(if (volume.isEmulated || id == null) "primary" else id))
                    }
                    val intent =
                        if (AndroidVersion.isAtLeast(30) && Environment.isExternalStorageManager())
                            null
                        else {
                            // API 29 and up let the volume build its own tree intent; below that
                            // an intent exists only when the volume has a uuid, and it carries the
                            // externalstorage root URI for that uuid plus the show-advanced flag.
                            if (AndroidVersion.isAtLeast(29)) {
                                volume.createOpenDocumentTreeIntent()
                            } else
                                id?.let { volumeId ->
                                    val uri =
                                        DocumentsContract.buildRootUri("com.android.externalstorage.documents", volumeId)
                                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
                                        "android.os.storage.extra.STORAGE_VOLUME",
                                        volume
                                    )
                                        .putExtra(FileUtils.EXTRA_URI, uri)
                                        .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                }
                        }
                    volumes.add(
                        VolumeInfo(
                            volume.isEmulated,
                            intent
                        ).apply {
                            setDisplayName(id ?: volume.getDescription(getApplication<Application>()))
                            setVolume(volume)
                            // A null path with no intent falls back to the external storage
                            // directory, while a null path with an intent leaves file null so
                            // access goes through the intent. For example, on API 30 with
                            // all-files access and a null path, file becomes the external storage
                            // directory.
                            file = if (volumePath == null) {
                                if (intent == null)
                                    Environment.getExternalStorageDirectory()
                                else
                                    null
                            } else
                                volumePath
                            // uuid is assigned only when present, which is what lets saved URIs
                            // below be matched to this volume.
                            id?.let { uuid = it }
                        })
                }
            else {
                // before API 24 the volumes are read through hidden StorageManager methods
                val volumeList = it::class.java.getMethod("getVolumeList").invoke(it) as Array<Any>
                // Each getter is looked up by name on every volume, and none of these reflective
                // calls is wrapped in a try block.
                volumeList.forEach { volume ->
                    val emulated = volume::class.java.getMethod("isEmulated").invoke(volume) as Boolean?
                    val description = volume::class.java.getMethod("getDescription", Context::class.java)
                        .invoke(volume, getApplication<Application>()) as String?
                    val volumePath = volume::class.java.getMethod("getPathFile").invoke(volume) as File?
                    val id = volume::class.java.getMethod("getUuid").invoke(volume) as String?
                    val intent =
                        if (id != null && AndroidVersion.isAtLeast(21)) {
                            // The intent is built only for volumes that have a uuid; the volume is
                            // cast to Parcelable so it can travel as an intent extra.
                            val uri =
                                DocumentsContract.buildRootUri("com.android.externalstorage.documents", id)
                            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
                                "android.os.storage.extra.STORAGE_VOLUME",
                                volume as Parcelable
                            )
                                .putExtra(FileUtils.EXTRA_URI, uri)
                                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                        } else
                            null
                    volumes.add(
                        VolumeInfo(
                            emulated == true,
                            intent
                        ).apply {
                            // The name falls back from uuid to description and then to an empty
                            // string.
                            setDisplayName(id ?: description ?: "")
                            file = if (volumePath == null) {
                                if (intent == null)
                                    Environment.getExternalStorageDirectory()
                                else
                                    null
                            } else
                                volumePath
                            id?.let { uuid = it }
                        })
                }
            }
            //restore saved uris
            if (!AndroidVersion.isAtLeast(30) || !Environment.isExternalStorageManager())
                // Restoring runs under the same condition that produces intents, and the default
                // set is used when the key is missing.
                preferences.getStringSet("Pref.Uris", PrefDefaults.defaultUris())?.apply {
                    // savedUris is refilled on each call, so a URI removed from preferences is
                    // no longer applied.
                    savedUris.clear()
                    savedUris.addAll(this)
                    savedUris.forEach { uriText ->
                        VolumeInfo.splitAtNewline(uriText)?.let { (uuidText, uriPath) ->
                            volumes.filter { v -> v.uuid == uuidText }.forEach { info ->
                                try {
                                    // Every volume whose uuid equals the saved uuid gets the URI;
                                    // getTreeDocumentId throws for a URI that is not a tree URI,
                                    // and any failure is logged while the loop goes on with the
                                    // next entry.
                                    info.uri = Uri.parse(uriPath)
                                    if (AndroidVersion.isAtLeast(21))
                                        info.setLabel(DocumentsContract.getTreeDocumentId(info.uri))
                                } catch (e: Exception) {
                                    Log.e("+++BrowserF", "Parsing uri exception ${e.message}")
                                }
                            }
                        }
                    }
                }
        }
        // The refresh runs whether or not the manager is null, passing extra through unchanged.
        volumes.forEach { volume ->
            volume.refreshSpace(getApplication<Application>(), manager, extra)
        }
    }

}
