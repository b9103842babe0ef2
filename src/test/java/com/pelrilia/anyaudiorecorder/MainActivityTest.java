/*
 * Robolectric tests that drive MainActivity through its views, notification actions and
 * broadcasts. They check the switches, the notification, the recorder state through
 * ShadowMediaRecorder, and report sending to a local HTTP server started by MailgunServer. Each
 * test gets a fresh activity from the field initializer. The helpers click a view and run the main
 * looper before reading the latest dialog or toast.
 */
package com.pelrilia.anyaudiorecorder;

import static android.os.Looper.getMainLooper;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import mailgun.MailgunServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates one instance per test method, so every test starts from its own activity.
     */
    private final MainActivity activity = start(null);
    private boolean leave;

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work such as broadcasts and dialogs
        // finishes before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private AlertDialog click(int id) {
        activity.findViewById(id).performClick();
        idle();
        // The cast assumes the clicked view opened an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checkedOnNewScreen(int id) {
        // Reads the switch on a newly built activity, so the check covers state kept beyond the
        // view that was clicked.
        return ((CompoundButton) start(null).findViewById(id)).isChecked();
    }

    private Notification notification() {
        // This returns null once the notification is cancelled, which the switch test relies on.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(Settings.NOTIFICATION_ID);
    }

    private void call(String state) {
        // Only EXTRA_STATE is sent, since that is all onReceive reads for a call.
        activity.sendBroadcast(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state));
        idle();
    }

    @Test
    public void startShowsSettings() {
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals("Audio recording", text(R.id.audio_recording));
        assertEquals("OutputFormat:\nmp3 (Click here to change)", text(R.id.fileformat));
    }

    @Test
    public void audioSwitchPostsAndCancelsNotification() {
        click(R.id.audio_recording);
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Start", notification().actions[0].title);
        assertEquals("Stop", notification().actions[1].title);
        assertTrue(checkedOnNewScreen(R.id.audio_recording));
        click(R.id.audio_recording);
        assertNull(notification());
        assertFalse(checkedOnNewScreen(R.id.audio_recording));
    }

    @Test
    public void notificationStartsAndStopsRecording() throws Exception {
        click(R.id.audio_recording);
        // actions[0] is Start. Its intent brings "Dialog" to the receiver, which starts the
        // activity instead of recording.
        notification().actions[0].actionIntent.send();
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("Dialog", started.getAction());
        // Starting an activity with that intent runs onNewIntent, which shows the picker read on
        // the next line.
        start(started);
        // Item 3 is Voice Communication. The stored format is still the default mp3, so AAC_ADTS
        // and a ".mp3" path are expected.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        ShadowMediaRecorder recorder = shadowOf(NoticationActionReceiver.recorder);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
        assertTrue(recorder.getOutputPath().endsWith(".mp3"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        for (int i = 0; i < 2; i++) { // the second Stop finds nothing recording
            notification().actions[1].actionIntent.send();
            idle();
            // The shadow was taken before the loop, so the second pass checks the same released
            // recorder while the receiver finds its field null.
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        }
    }

    @Test
    public void callsAreRecordedWhileCallSwitchIsOn() {
        click(R.id.call_recording);
        assertTrue(checkedOnNewScreen(R.id.call_recording));
        call(EXTRA_STATE_OFFHOOK);
        ShadowMediaRecorder recorder = shadowOf(NoticationActionReceiver.recorder);
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        call(EXTRA_STATE_IDLE);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        click(R.id.call_recording);
        assertFalse(checkedOnNewScreen(R.id.call_recording));
        // With the switch off, the off-hook broadcast is ignored, and the field stays null from
        // the idle stop above.
        call(EXTRA_STATE_OFFHOOK);
        assertNull(NoticationActionReceiver.recorder);
    }

    @Test
    public void outputFormatIsChosenAndStored() {
        AlertDialog dialog = click(R.id.fileformat);
        // mp3 is position 0; clicking position 2 picks mp4, the third format.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(2);
        assertEquals("OutputFormat:\nmp4 (Click here to change)", text(R.id.fileformat));
        dialog = click(R.id.fileformat);
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        // Cancel leaves the stored choice and the label unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("OutputFormat:\nmp4 (Click here to change)", text(R.id.fileformat));
    }

    private void submit(String report, File dir) throws InterruptedException {
        // Clears earlier toasts, so the wait loop and the caller's asserts see only what this
        // submission shows.
        ShadowToast.reset();
        AlertDialog dialog = click(R.id.submitissue);
        ((EditText) dialog.findViewById(R.id.editTextSubmitReport)).setText(report);
        if (leave) // leaves the screen before the answer
            dialog.setOnDismissListener(d -> activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Settings()).commitNow());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 100 rounds of 50 ms, about 5 s, running the looper between sleeps, until a
        // mail file appears or any toast shows.
        for (int i = 0; i < 100 && dir.list().length == 0 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    private static void url(int port) {
        System.setProperty("mailgun.url", "http://localhost:" + port + "/v3/feedback.example/messages");
    }

    @Test
    public void reportIsSentOnlyWhenLongEnough() throws Exception {
        File dir = Files.createTempDirectory("mail").toFile();
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = MailgunServer.start(0, dir);
        url(server.getAddress().getPort());
        // Padded short text still counts as too short, so no mail is written and the label keeps
        // its text.
        submit("   too short   ", dir);
        assertEquals("Not enough data in report", ShadowToast.getTextOfLatestToast());
        assertEquals("Submit issue (Click here)", text(R.id.submitissue));
        submit("Recording stops after a call", dir);
        server.stop(0);
        // This is the one file written for the accepted report; the server lays it out as From,
        // To, Subject, a blank line, then the text.
        String mail = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
        assertTrue(mail.contains("Subject: Bug Report\n\nDebug-infos:"));
        assertTrue(mail.endsWith("Report:\nRecording stops after a call"));
        assertTrue(text(R.id.submitissue).startsWith("Thanks for submitting report."));
        assertFalse(activity.findViewById(R.id.submitissue).isClickable());
    }

    @Test
    public void unreachableServerShowsToast() throws Exception {
        // Opening and closing a socket on port 0 yields a port that is very likely free, so
        // connecting there fails and the toast path runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            url(socket.getLocalPort());
        }
        leave = true;
        submit("Recording stops after a call", Files.createTempDirectory("mail").toFile());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No internet Access!"));
    }
}
