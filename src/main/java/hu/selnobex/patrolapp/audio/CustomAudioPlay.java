/*
 * Plays one audio file at a time: start first calls stop to release any earlier player, then
 * builds, prepares and starts a new MediaPlayer synchronously, and stop releases that player and
 * clears the field.
 */
package hu.selnobex.patrolapp.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class CustomAudioPlay {
    private static final String TAG = "CustomAudioPlay";
    private MediaPlayer mPlayer;

    public void start(String mFileName) {stop(); mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed:" +e.getCause());
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
