package utils

object CommonUtil {
    /** Two lowercase hex digits a byte. */
    fun bytesToHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
