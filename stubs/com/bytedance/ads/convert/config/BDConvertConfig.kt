// Stand-in for the ByteDance conversion SDK's config (an ad service, not rebuilt).
package com.bytedance.ads.convert.config

class BDConvertConfig {
    var logEnabled = false
        private set

    fun setEnableLog(enable: Boolean) {
        logEnabled = enable
    }
}
