package com.app.skindiary.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * One shared player for voice notes. A path may be a local file or an http URL; starting a sound
 * stops the one playing.
 */
public class MediaManager {

    private static MediaPlayer player;

    public static void playSound(String path, MediaPlayer.OnCompletionListener onCompletion) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(onCompletion);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setDataSource(path);
            // Asynchronous, so a URL does not block the main thread while it buffers.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("MediaManager", "cannot play " + path, e);
            player.reset();
        }
    }

    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
