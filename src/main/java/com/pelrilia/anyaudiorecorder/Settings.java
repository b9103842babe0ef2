/*
 * Settings screen that stores two recording switches and an output format through DataSource, and
 * sends user issue reports over HTTP. onViewCreated reads the stored values and wires the
 * controls. Turning on the audio switch posts an ongoing notification with Start and Stop actions,
 * and turning it off cancels it. The format label opens a single-choice dialog that writes the
 * chosen format back. The issue link opens a text dialog whose content goes to sendHTTP, which
 * builds a device summary and posts it as a form with Volley.
 */
package com.pelrilia.anyaudiorecorder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment whose views and DataSource are set up in onViewCreated, so every handler below assumes
 * that has already run.
 */
public class Settings extends Fragment{
    /**
     * Not assigned anywhere in this class; HandleNotification builds its own local builder.
     */
    NotificationCompat.Builder builder;
    private DataSource DS;
    private TextView fileformat,submitissue;
    private SwitchCompat audio_recording,call_recording;
    private NotificationManager mNotificationManager;
    /**
     * Fixed id shared by the post and the cancel in HandleNotification, so a new post replaces the
     * earlier notification rather than adding a second one.
     */
    public static final int NOTIFICATION_ID = 2611;
    private RadioGroup radioGroup;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle("Settings");
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Built from the application context, so the store does not hold on to the activity.
        // Settings keys used here are 0 for audio recording, 1 for call recording and 2 for output
        // format.
        DS = new DataSource(getActivity().getApplicationContext());
        audio_recording=(SwitchCompat)view.findViewById(R.id.audio_recording);
        call_recording=(SwitchCompat)view.findViewById(R.id.call_recording);
        fileformat=(TextView)view.findViewById(R.id.fileformat);
        submitissue=(TextView)view.findViewById(R.id.submitissue);
        // GetAudioFormat(1) supplies the label text, while OutputSourceDialogBox uses
        // GetAudioFormat(0) as a number.
        fileformat.setText("OutputFormat:\n"+DS.GetAudioFormat(1)+" (Click here to change)");
        // Each toggle is saved at once as 1 or 0 under key 0, and the notification is posted or
        // cancelled to match.
        audio_recording.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    DS.UpdateSettings(0,1);
                    HandleNotification(1);

                }else{
                    DS.UpdateSettings(0,0);
                    HandleNotification(0);
                }
            }
        });
        call_recording.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    DS.UpdateSettings(1,1);
                }else{
                    DS.UpdateSettings(1,0);
                }
            }
        });
        fileformat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OutputSourceDialogBox();
            }
        });
        submitissue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDialogBox();
            }
        });


        // The stored states are applied only after the listeners are attached. CompoundButton
        // calls its listener only when the state really changes, so restoring a checked audio
        // switch rewrites key 0 and posts the notification again. An unchecked value leaves the
        // switch as it is and fires nothing.
        audio_recording.setChecked(DS.GetSettings(0));
        call_recording.setChecked(DS.GetSettings(1));
    }
    /**
     * choice 0 cancels the notification and choice 1 posts it. Any other value matches no case, so
     * nothing is shown or cancelled, though both PendingIntents are still built.
     */
    private void HandleNotification(Integer choice){
        Intent i1 = new Intent(getActivity(), NoticationActionReceiver.class);
        i1.setAction("Dialog");
        Intent i2= new Intent(getActivity(), NoticationActionReceiver.class);
        i2.setAction("Stop");
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both broadcasts use request code 0, but their actions differ ("Dialog" and "Stop"), so
        // the system keeps them as two separate PendingIntents. FLAG_CANCEL_CURRENT replaces any
        // earlier one with the same action.
        PendingIntent contentIntent1 = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
                i1, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent contentIntent2 = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
                i2, PendingIntent.FLAG_CANCEL_CURRENT);
        switch (choice) {
                case 0:
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    break;
                case 1:
                    // setOngoing(true) and setAutoCancel(false) keep the notification until choice
                    // 0 cancels it. The Start action sends the "Dialog" broadcast and Stop sends
                    // "Stop", both to NoticationActionReceiver.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(getActivity())
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("Any Audio Recording")
                                    .setAutoCancel(false)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText("Click on start to display audio source option."))
                                    .setContentText("Start/Stop Audio Recording")
                                    .addAction(R.drawable.ic_action_mic,"Start", contentIntent1)
                                    .addAction(R.drawable.ic_action_mic_muted,"Stop", contentIntent2)
                                    .setPriority(Notification.PRIORITY_MAX)
                                    .setOngoing(true);
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    break;
        }
    }
    /**
     * The list position is 0-based, while the stored format is 1-based. For example, a stored
     * value of 3 preselects " mp4 " at position 2, and tapping " 3gp " at position 1 stores 2.
     */
    public void OutputSourceDialogBox(){
        final CharSequence[] format = {" mp3 "," 3gp "," mp4 "};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Select Output Format");
        // GetAudioFormat(0) must return a numeric string, or Integer.valueOf throws
        // NumberFormatException before the dialog opens.
        alertDialogBuilder.setSingleChoiceItems(format,Integer.valueOf(DS.GetAudioFormat(0))-1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The choice is saved and the label refreshed from the store before the dialog
                // closes, so there is no separate OK step.
                DS.UpdateSettings(2,i+1);
                fileformat.setText("OutputFormat:\n"+DS.GetAudioFormat(1)+" (Click here to change)");
                dialogInterface.dismiss();
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog, so only
     * the two buttons can close it.
     */
    public void ReportDialogBox(){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View submitReportView = li.inflate(R.layout.submit_report, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Submit Issue");
        alertDialogBuilder.setView(submitReportView);
        final EditText userInput = (EditText) submitReportView.findViewById(R.id.editTextSubmitReport);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Submit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The text must be longer than 10 characters after trimming. For
                                // example, "  too short " trims to 9 characters and gets the
                                // toast, while 11 characters pass. The untrimmed text is what gets
                                // sent.
                                if(userInput.getText().toString().trim().length()>10){
                                    sendHTTP(userInput.getText().toString());
                                    submitissue.setText("Thanks for submitting report. Your report is helpful for us.");
                                    // After one accepted report the link turns into a thank-you
                                    // note and is made non-clickable, so a second report cannot be
                                    // started from this view.
                                    submitissue.setClickable(false);
                                    dialog.cancel();
                                }
                                else{
                                    Toast.makeText(getActivity(),
                                            "Not enough data in report", Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Posts the report without waiting for a reply. The result only reaches the log, or a toast
     * when there is no connection.
     */
    private void sendHTTP(final String report){
        // The target address can be overridden by the "mailgun.url" system property and falls back
        // to the fixed default otherwise.
        String url = System.getProperty("mailgun.url", "https://api.mailgun.net/v3/feedback.example/messages");
        String email= "Account: ";
        try {
            // Each pass overwrites email, so the summary names only the last Google-type account.
            // With no accounts it stays "Account: ". If the lookup throws, for example for lack of
            // account permission, the exception is logged and the report is still sent.
            Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
            for (Account account : accounts) {
                email=account.name + " (" + account.type + ")\n";
            }
        } catch (Exception e) {
            Log.i("Exception", "Exception:" + e);
        }
        // A new Volley queue is created on every send instead of being shared.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        // The application context is captured so the error toast does not depend on this
        // fragment's activity still being attached when the callback arrives.
        final Context context = getActivity().getApplicationContext();
        String s = "Debug-infos:";
        s += "\n Email " + email;
        s += "\n OS Version: " + Build.VERSION.CODENAME + " " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        s += "\n OS API Level: " + Build.VERSION.SDK_INT;
        s += "\n Device: " + Build.DEVICE;
        s += "\n Model (and Product): " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";
        s += "\n\nReport:\n"+ report;
        // Copied into a final local so the anonymous request class can read it in getParams.
        final String Message = s;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response:", response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a missing connection is shown to the user. Timeouts, server errors
                        // and other failures are just logged.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(context,
                                    "No internet Access! Check your internet connection and submit again later.", Toast.LENGTH_SHORT).show();
                        }else{
                            Log.d("error:", error.toString());
                        }
                    }
                }
        ) {
            // Volley encodes this map as the form body of the POST: sender, recipient, subject and
            // the built message text.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("api", "YOUR_MAILGUN_API_KEY");
                params.put("from", "AnyAudioRecorder <mailgun@feedback.example>");
                params.put("to", "reports@feedback.example");
                params.put("subject", "Bug Report");
                params.put("text", Message);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // The header is HTTP Basic auth: "api:" plus the key, Base64-encoded with NO_WRAP
                // so no line break ends up inside the header value.
                String creds = String.format("%s:%s","api","YOUR_MAILGUN_API_KEY");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };
        // Adding the request to the queue starts it. Both listeners run later, on the main thread.
        queue.add(postRequest);
    }
}
