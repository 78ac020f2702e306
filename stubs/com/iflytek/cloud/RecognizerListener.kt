/*
 * Stand-in for the cloud speech SDK's listening callbacks.
 */
package com.iflytek.cloud

import android.os.Bundle

interface RecognizerListener {
    fun onVolumeChanged(p0: Int, p1: ByteArray?)

    fun onBeginOfSpeech()

    fun onEndOfSpeech()

    fun onResult(recognizerResult: RecognizerResult?, isLast: Boolean)

    fun onError(error: SpeechError?)

    fun onEvent(p0: Int, p1: Int, p2: Int, p3: Bundle?)
}
