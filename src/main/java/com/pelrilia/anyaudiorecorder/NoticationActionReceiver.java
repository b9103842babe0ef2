/*
 * Drives one shared MediaRecorder from broadcasts. A "Dialog" action brings MainActivity forward
 * to show the source picker, and "Stop" ends any recording. Any other broadcast is read as a
 * phone-state change, but only while call recording (setting 1) is on: off-hook starts a
 * voice-call recording and idle stops it. StartRecording stops the previous recorder before it
 * builds a new one, so only one recorder at a time is kept in the field.
 */
package com.pelrilia.anyaudiorecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class NoticationActionReceiver extends BroadcastReceiver {
    // By the stored format's number: mp3, 3gp, mp4. MediaRecorder has no MP3 encoder: mp3 is AAC in ADTS.
    private static final int[] OUTPUT_FORMAT = {MediaRecorder.OutputFormat.AAC_ADTS,
            MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.MPEG_4};
    private static final int[] AUDIO_ENCODER = {MediaRecorder.AudioEncoder.AAC,
            MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.AudioEncoder.AAC};
    /**
     * This is static so the static start and stop methods share it. It is null when nothing is
     * recording or after a start fails.
     */
    static MediaRecorder recorder;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("Dialog".equals(intent.getAction())) {
            // A receiver's context has no task, so NEW_TASK is required. SINGLE_TOP hands the
            // intent to onNewIntent of an instance already on top, rather than creating a second
            // one.
            context.startActivity(new Intent(context, MainActivity.class).setAction("Dialog")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if ("Stop".equals(intent.getAction())) {
            StopRecording();
        } else if (new DataSource(context).GetSettings(1)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                StartRecording(context, MediaRecorder.AudioSource.VOICE_CALL);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                StopRecording();
            }
        }
    }

    public static void StartRecording(Context context, int audioSource) {
        StopRecording();
        DataSource DS = new DataSource(context);
        // Stored format numbers start at 1 and array indexes at 0. For example, number 2 gives
        // index 1, which is THREE_GPP with AMR_NB.
        int format = Integer.valueOf(DS.GetAudioFormat(0)) - 1;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(OUTPUT_FORMAT[format]);
            recorder.setAudioEncoder(AUDIO_ENCODER[format]);
            recorder.setOutputFile(new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    System.currentTimeMillis() + "." + DS.GetAudioFormat(1)).getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A recorder that fails partway is released and the field cleared, so a later
            // StopRecording does not call stop on it.
            Log.e("Recorder", "Recording failed: " + e);
            recorder.release();
            recorder = null;
        }
    }

    public static void StopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("Recorder", "Stop failed: " + e);
            }
            recorder.release();
            recorder = null;
        }
    }
}
