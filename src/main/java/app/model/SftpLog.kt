package app.model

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
     * it.
     */
    var result: Int = 0
}
