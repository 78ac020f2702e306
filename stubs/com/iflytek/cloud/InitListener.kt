/*
 * Stand-in for the cloud speech SDK's recognizer init callback.
 */
package com.iflytek.cloud

fun interface InitListener {
    fun onInit(code: Int)
}
