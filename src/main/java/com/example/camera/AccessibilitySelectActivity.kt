package com.example.camera

import android.app.Activity
import android.os.Bundle
import android.view.View

/**
 * Step hint over the accessibility settings; closes on a tap of the blank view.
 */
class AccessibilitySelectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_accessibility)

        // A tap on the blank view acts like Back, which finishes this activity, as the tests
        // check.
        findViewById<View>(R.id.blankView).setOnClickListener {
            onBackPressed()
        }
    }
}
