/*
 * Stand-in for the cloud speech SDK's error.
 */
package com.iflytek.cloud

class SpeechError(val errorCode: Int, val errorDescription: String)
