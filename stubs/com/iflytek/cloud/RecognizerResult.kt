/*
 * Stand-in for the cloud speech SDK's recognition result: the words as a json string.
 */
package com.iflytek.cloud

class RecognizerResult(val resultString: String)
