/*
 * Stand-in for the cloud speech SDK's registration: recognizers can be created once it exists.
 */
package com.iflytek.cloud

import android.content.Context

class SpeechUtility private constructor() {

    companion object {
        var utility: SpeechUtility? = null
            private set

        fun createUtility(context: Context, params: String): SpeechUtility {
            utility = SpeechUtility()
            return utility!!
        }
    }
}
