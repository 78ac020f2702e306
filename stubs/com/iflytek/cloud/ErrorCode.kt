/*
 * Stand-in for the cloud speech SDK's result codes.
 */
package com.iflytek.cloud

object ErrorCode {
    const val SUCCESS = 0
    const val ERROR_NO_SPEECH = 1
    const val ERROR_AUDIO_RECORD = 2
}
