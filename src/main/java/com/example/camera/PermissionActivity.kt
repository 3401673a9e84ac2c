/*
 * Asks for the two storage permissions when created and passes one Boolean to the callback that
 * request() stored statically, then finishes. request must run first, because the result reaches
 * only that stored callback.
 */
package com.example.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Asks for the storage permissions and calls back once with whether all were granted.
 */
class PermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            0
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // all() is true on an empty array, so isNotEmpty makes a cancelled request with no results
        // count as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        callback?.invoke(granted)
        // Cleared so that a late or repeated result cannot answer the same caller twice.
        callback = null
        finish()
    }

    companion object {
        private var callback: ((Boolean) -> Unit)? = null

        fun request(context: Context, callback: (Boolean) -> Unit) {
            // A second request made before the first is answered replaces the earlier callback.
            this.callback = callback
            val intent = Intent(context, PermissionActivity::class.java)
            // Starting an activity from a context that is not an activity, such as a service,
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
