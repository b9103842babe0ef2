/*
 * Hosts the Settings fragment and shows the audio-source picker that starts a recording. onCreate
 * asks for microphone and phone-state permissions and adds the fragment only on a fresh start. It
 * then passes its own launch intent through onNewIntent, so a "Dialog" action opens the picker
 * whether the activity was just created or was already running. The chosen source goes to
 * NoticationActionReceiver.StartRecording.
 */
package com.pelrilia.anyaudiorecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, 0);
        // A restored state already holds the fragment manager's fragment, so replacing it again is
        // skipped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new Settings()).commit();
        }
        // Android calls onNewIntent only for intents delivered to an instance that already exists,
        // so the first intent is handed on here by hand.
        onNewIntent(getIntent());
    }

    // The notification's Start sends "Dialog" here, since the dialog needs this activity's theme.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("Dialog".equals(intent.getAction())) {
            AudioSourceDialogBox();
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void AudioSourceDialogBox() {
        // The two arrays run in parallel: item i shows source[i] and records from audioSource[i].
        // For example, item 3 is Voice Communication.
        final CharSequence[] source = {" Mic "," Camcorder "," Voice Recognition "," Voice Communication "," Voice Call "};
        final int[] audioSource = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_CALL};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Select Audio Source");
        // -1 leaves no item checked. A tap starts recording at once and closes the dialog, so
        // there is no OK button.
        alertDialogBuilder.setSingleChoiceItems(source, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                NoticationActionReceiver.StartRecording(getApplicationContext(), audioSource[i]);
                dialogInterface.dismiss();
            }
        }).setNegativeButton("cancel", null);
        alertDialogBuilder.create().show();
    }
}
