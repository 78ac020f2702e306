/*
 * Callback with one no-argument method, which initSpeed calls at its end when its flag is true.
 */
package com.hf.zhichuangds

interface FunOnClickListener {
    fun onClick()
}
