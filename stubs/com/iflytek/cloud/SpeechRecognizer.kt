/*
 * Stand-in for the cloud speech SDK's recognizer. The microphone is `heard`: the words that it
 * hears next, separated by spaces. Listening needs RECORD_AUDIO and plays those words back as one
 * json result, or a no-speech error when nothing was heard.
 */
package com.iflytek.cloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject

class SpeechRecognizer private constructor(private val context: Context) {

    private val parameters = HashMap<String, String>()

    fun setParameter(key: String, value: String?): Boolean {
        if (value != null) parameters[key] = value else if (key == SpeechConstant.PARAMS) parameters.clear()
        return true
    }

    fun getParameter(key: String): String? = parameters[key]

    fun startListening(listener: RecognizerListener): Int {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return ErrorCode.ERROR_AUDIO_RECORD
        }
        val words = heard?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
        heard = null
        if (words.isEmpty()) {
            listener.onError(SpeechError(ErrorCode.ERROR_NO_SPEECH, "no speech heard"))
            return ErrorCode.SUCCESS
        }
        listener.onBeginOfSpeech()
        val ws = JSONArray()
        words.forEach { ws.put(JSONObject().put("cw", JSONArray().put(JSONObject().put("w", it)))) }
        listener.onResult(RecognizerResult(JSONObject().put("ws", ws).toString()), true)
        listener.onEndOfSpeech()
        return ErrorCode.SUCCESS
    }

    companion object {
        /** What the microphone hears next. */
        var heard: String? = null

        /** Null until SpeechUtility.createUtility has run. */
        fun createRecognizer(context: Context, listener: InitListener?): SpeechRecognizer? {
            if (SpeechUtility.utility == null) return null
            listener?.onInit(ErrorCode.SUCCESS)
            return SpeechRecognizer(context)
        }
    }
}
