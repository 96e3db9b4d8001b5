package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SftpLog(
    val timestamp: String,
    val inOut: Int,
    val type: Int,
    val requestIdentifier: Int,
    val username: String,
    val ip: String,
    val packetStatus: Int,
    val arg1: String?,
    val arg2: String?
) {
    /**
     * result is declared outside the constructor, so equals, hashCode, toString and copy ignore
     * it. It is the row's key, which the store gives each new row.
     */
    @PrimaryKey(autoGenerate = true)
    var result: Int = 0
}
