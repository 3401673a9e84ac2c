// Stand-in for the ByteDance conversion SDK, an ad service (not rebuilt): init keeps the config,
// which marks the SDK as set up; nothing is sent anywhere.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    var config: BDConvertConfig? = null
        private set

    fun init(context: Context, config: BDConvertConfig, activity: Activity) {
        this.config = config
    }
}
