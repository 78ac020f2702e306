/*
 * Packs a light command into the payloads to advertise: the low byte of the type, then the
 * command's bytes in their order.
 */
package com.hf.liblight

class MsgManager private constructor() {

    fun msgPacker(type: Int, first5: ByteArray, b5: Byte, b6: Byte, b7: Byte, last3: ByteArray): List<ByteArray> {
        return listOf(byteArrayOf(type.toByte()) + first5 + byteArrayOf(b5, b6, b7) + last3)
    }

    companion object {
        private val instance = MsgManager()

        fun getInstance(): MsgManager = instance
    }
}
