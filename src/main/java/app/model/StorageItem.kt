/*
 * Base type for a storage location, holding a File or Uri plus a display name and an optional
 * label set through setters.
 */
package app.model

import android.net.Uri
import java.io.File

open class StorageItem {
    var file: File? = null
    var uri: Uri? = null
    private var displayName: String = ""
    private var label: String? = null
    private val children: ArrayList<StorageItem> = ArrayList()

    fun setDisplayName(displayName: String) {
        this.displayName = displayName
    }

    fun setLabel(label: String?) {
        this.label = label
    }
}
