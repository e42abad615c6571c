/*
 * Debug screen that starts a log upload through LogService and shows the upload's progress. A
 * button press clears the step list and calls triggerLogUpload. That method sends a start-service
 * intent tagged with source "dx" and a time-based upload tag, and shows the tag on screen. A
 * receiver, registered on the application context in onCreate for ACTION_UPLOAD_STATUS, appends
 * each "status" extra to a scrolling step log. onDestroy unregisters that receiver.
 */
package com.amazon.device.logmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazon.dp.logger.DPLogger;

public class LogManagerDebugActivity extends Activity {
    private static final DPLogger log = new DPLogger("LogManagerDebugActivity");

    private TextView mUploadStatusTextView;
    private TextView mUploadTagTextView;
    private TextView mUploadStepsTextView;
    private ScrollView mUploadStepsScrollView;
    private Button mUploadLogsButton;

    /**
     * Kept as a field so onDestroy can unregister the same receiver instance that onCreate
     * registered.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mUploadStatusTextView = findViewById(R.id.uploadLogsStatusTextView);
        mUploadTagTextView = findViewById(R.id.uploadTagTextView);
        mUploadStepsTextView = findViewById(R.id.uploadStepsTextView);
        mUploadStepsScrollView = findViewById(R.id.uploadStepsScrollView);
        mUploadLogsButton = findViewById(R.id.uploadLogsButton);

        mUploadLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // Clears the steps from any earlier run, so the log shows only the steps of the
                // upload started by this press.
                mUploadStepsTextView.setText("");
                triggerLogUpload();
            }
        });

        mBroadcastReceiver = new LogManagerDebugBroadcastReceiver(this);

        final IntentFilter intentFilter = new IntentFilter(LogManagerActions.ACTION_UPLOAD_STATUS);
        // Registered on the application context rather than the activity, so the unregister call
        // in onDestroy must use the application context as well.
        getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        log.info("onCreate", "LogManagerDebugActivity created");
    }

    public void triggerLogUpload() {
        final Intent startServiceIntent = new Intent(LogManagerActions.ACTION_UPLOAD_LOGS);
        startServiceIntent.setClass(getApplicationContext(), LogService.class);
        startServiceIntent.putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_SOURCE_KEY, "dx");
        // The tag is whole seconds since the epoch, so 1700000000123 ms becomes "1700000000". Two
        // presses within the same second produce the same tag.
        final String uploadTagValue = generateUploadTag();
        setTextForUploadTag(String.format("Logs Upload Tag: %s", uploadTagValue));
        // The same tag value is sent to the service as the upload reason, linking the tag shown on
        // screen to the upload request.
        startServiceIntent.putExtra(LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY, uploadTagValue);
        getApplicationContext().startService(startServiceIntent);
        log.info("onClick", "Upload logs intent sent.", "UploadTag", uploadTagValue);
        setTextForUploadStatus(getString(R.string.press_me));
    }

    public String generateUploadTag() {
        return String.format("%d", System.currentTimeMillis() / 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the application context would keep a
        // reference to this activity after it is destroyed.
        getApplicationContext().unregisterReceiver(mBroadcastReceiver);
    }

    public void setTextForUploadStatus(final String text) {
        mUploadStatusTextView.setText(text);
    }

    public void setTextForUploadTag(final String text) {
        mUploadTagTextView.setText(text);
    }

    public void appendTextForUploadSteps(final String text) {
        mUploadStepsTextView.append(text + '\n');
        // Scrolling is posted to the view's queue so it runs after the appended line has been laid
        // out, leaving the newest step visible.
        mUploadStepsScrollView.post(new Runnable() {
            @Override
            public void run() {
                mUploadStepsScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private class LogManagerDebugBroadcastReceiver extends BroadcastReceiver {
        private final LogManagerDebugActivity mLogManagerDebugActivity;

        public LogManagerDebugBroadcastReceiver(final LogManagerDebugActivity logManagerDebugActivity) {
            mLogManagerDebugActivity = logManagerDebugActivity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null intent yields a null action, which fails the equals check and falls through
            // to the verbose log branch.
            final String action = (intent == null) ? null : intent.getAction();
            if (LogManagerActions.ACTION_UPLOAD_STATUS.equals(action)) {
                log.info("onReceive", "Log upload result intent received.");
                // The status arrives as a string extra under the key "status"; if it is missing,
                // the null case is only logged and nothing is appended.
                final String text = intent.getStringExtra("status");
                if (text != null) {
                    mLogManagerDebugActivity.appendTextForUploadSteps(text);
                } else {
                    log.info("onReceive", "Received null status from artifact uploader.");
                }
            } else {
                log.verbose("onReceive", "Received unexpected intent.", " intent: ", intent, " action: ", action);
            }
        }
    }
}
