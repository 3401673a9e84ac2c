package com.example.camera

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View

/**
 * Plays a hint clip up to maxPlayCount times while this screen is open, and closes the screen on a
 * tap of the blank view.
 */
class InputMethodSelectActivity : Activity() {
    private var mediaPlayer: MediaPlayer? = null
    private var playCount = 0
    private var maxPlayCount = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_ime)

        findViewById<View>(R.id.blankView).setOnClickListener {
            onBackPressed()
        }

        // Initialize MediaPlayer
        mediaPlayer = MediaPlayer.create(this, Uri.parse("https://cdn.example/audio/ime_step2.mp3"))

        // Set a listener to increment the play count
        mediaPlayer?.setOnCompletionListener {
            // The count goes up after each finished playback, so with maxPlayCount 2 the clip
            // plays twice and is then released.
            playCount++
            if (playCount >= maxPlayCount) {
                // Release the MediaPlayer when the play count reaches the maximum
                mediaPlayer?.release()
                // Clearing the field stops later calls on this player, including the release in
                // onDestroy.
                mediaPlayer = null
            } else {
                // Start the audio again if the play count is less than the maximum
                mediaPlayer?.start()
            }
        }

        // Start the audio initially
        mediaPlayer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release the MediaPlayer
        mediaPlayer?.release()
    }
}
