package app.storage

/** Fixed salt bytes; placeholder values stand in for the real ones. */
object KeyHolder {
    /**
     * Twenty bytes in a shared array; a write through this val reaches every reader.
     */
    val payload: ByteArray = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
}
