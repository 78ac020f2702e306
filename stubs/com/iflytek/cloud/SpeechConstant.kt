/*
 * Stand-in for the cloud speech SDK's parameter names.
 */
package com.iflytek.cloud

object SpeechConstant {
    const val PARAMS = "params"
    const val ENGINE_TYPE = "engine_type"
    const val RESULT_TYPE = "result_type"
    const val LANGUAGE = "language"
    const val ACCENT = "accent"
    const val VAD_BOS = "vad_bos"
    const val VAD_EOS = "vad_eos"
    const val ASR_PTT = "asr_ptt"
    const val AUDIO_FORMAT = "audio_format"
    const val ASR_AUDIO_PATH = "asr_audio_path"
}
