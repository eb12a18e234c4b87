/*
 * Records microphone audio to a file through one MediaRecorder held in a static field, so every
 * caller shares it. startRecording configures, prepares and starts that recorder and returns
 * whether it started, releasing it when prepare fails. stopRecording stops it and then releases
 * it, and releaseRecording resets, releases and nulls the shared field.
 */
package hu.selnobex.patrolapp.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class CustomAudioRec {

    private static final String TAG = "CustomAudioRec";
    private static MediaRecorder mRecorder = null;

    public static boolean startRecording(String mFileName) {
        boolean mStartRecording = true;

        Log.e(TAG, "startRecording: " + mFileName);

        mRecorder = new MediaRecorder();

        mRecorder.reset();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, then prepare and start. Moving these setters around throws
        // IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(192000);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);

        try {
            // If HE_AAC is rejected, any exception falls back to the device's default encoder, so
            // recording can still go ahead.
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        }
        catch (Exception e){
            Log.e(TAG, "Failed to set AudioEncoder HE_AAC USING DEFAULT");
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }

        try {
            mRecorder.prepare();
            mStartRecording = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            mStartRecording = false;
            releaseRecording();
        } catch (IOException e) {
            Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            mStartRecording = false;
            releaseRecording();
        }
        // start runs only after prepare succeeds; on failure releaseRecording has already set the
        // field to null.
        if(mStartRecording) {
            mRecorder.start();
            Log.e(TAG, "startRecording: Started");
        }
        return mStartRecording;
    }

    private static void releaseRecording(){
        if(mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            Log.e(TAG, "releaseRecording: OK.");
        }else {
            Log.e(TAG, "releaseRecording: mRecorder NULL!!!");
        }
    }

    public static void stopRecording(){
        if(mRecorder != null) {
            // The null check lets repeated calls just log instead of throwing. A stop that throws,
            // as right after the start, still releases the recorder.
            try {
                mRecorder.stop();
            } finally {
                releaseRecording();
            }
            Log.e(TAG, "stopRecording: OK.");
        }else {
            Log.e(TAG, "stopRecording: mRecorder NULL!!!");
        }
    }
}
