/*
 * Runs as a started service that turns incoming intent actions into log buffer rotation, zip
 * offload to storage, or a signed upload over the network. onCreate prepares device info, the
 * private snapshot directory and the application's writer threads. onStartCommand then reads the
 * action and extras, builds a LogSourceFactory from the DropBox service and the default
 * preferences, and hands the work to one of two AsyncTask slots. Each slot holds at most one
 * unfinished task, so a request that arrives while the same kind of work is running is dropped.
 * Uploads go through uploadLogs, which rotates buffers, builds log sources and passes them to
 * LogUploader together with the encryption details from createExtraDeviceInfo.
 */
package com.amazon.device.logmanager;

import amazon.communication.authentication.AccountRequestContext;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;
import amazon.communication.srr.HttpClientSrrManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.communication.authentication.IgnoreBodyDcpRequestSigner;
import com.amazon.communication.authentication.RequestSigner;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingString;
import com.amazon.device.utils.AmazonDeviceUtil;
import com.amazon.device.utils.DeviceUtil;
import com.amazon.device.utils.EncryptionStatusProvider;
import com.amazon.device.utils.MediaScannerHelper;
import com.amazon.device.utils.NetworkManager;
import com.amazon.device.utils.StatusNotifier;
import com.amazon.dp.logger.DPLogger;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives requests to schedule log uploads and performs those uploads (if applicable) when it receives a request.
 */
public class LogService extends Service {
    /**
     * Used as the default of the wakelock timeout setting, and also in place of a negative setting
     * value; 1,800,000 ms is 30 minutes.
     */
    private static final long DEFAULT_WAKELOCK_TIMEOUT = 1800000; // In millisec for 30 mins.
    private static final DPLogger log = new DPLogger("LogService.LogService");
    /**
     * Starts out true, is set to true when an upload's try block begins, and is set to false in
     * its finally block; being protected static, it is visible to other classes in the package.
     */
    protected static boolean IS_STILL_UPLOADING = true;
    /**
     * Setting key read through SettingLong; its value chooses the watchdog and wakelock timeout in
     * uploadLogsAsync.
     */
    private String mKeyLogManagerWakeLockTimeOut = "LogManagerWakeLockTimeOut";
    /**
     * Setting key read through SettingString; its value chooses the upload endpoint in
     * getDetEndpointIdentity.
     */
    private String mKeyLogManagerDetEndpoint = "LogManagerDetEndpoint";

    /**
     * Default URN passed to SettingString when getDetEndpointIdentity first resolves the endpoint.
     */
    private static final String DET_PROD_URN = "https://logs-prod.example:443";
    private static final String DET_BETA_URN = "https://logs-beta.example:443";
    /**
     * Filled lazily on the first call to getDetEndpointIdentity and reused after that.
     */
    private EndpointIdentity mDetEndpointIdentity;

    /**
     * This service does not support binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shared-storage folder that receives offloaded zips by default; the media scanner rescans it
     * after every offload attempt.
     */
    private final File mLogsDir = new File(Environment.getExternalStorageDirectory(), "KindleLogs");

    /**
     * Created in onCreate and later read from the background threads of both async tasks for the
     * device type and serial number.
     */
    private DeviceUtil mDeviceUtil;
    /**
     * The service's own Application object, cast; a ClassCastException is thrown if the app's
     * Application is a different class.
     */
    private LogManagerApplication mApplication;

    /**
     * In case of OFFLOAD to internal storage this would be private app logs directory
     */
    private File mPrivateLogsDir;

    /**
     * Order matters here: both async tasks later depend on mDeviceUtil and mPrivateLogsDir being
     * set in this method. The device type is fetched once up front, and the upload task fetches it
     * again, polling until it is non-null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mDeviceUtil = new AmazonDeviceUtil(this);
        mDeviceUtil.fetchDeviceType();

        MetricsFactory metrics = AndroidMetricsFactoryImpl.getInstance(this);
        mApplication = (LogManagerApplication)getApplication();

        // Set up the private app logs directory used for snapshot offloads.
        mPrivateLogsDir = this.getDir(SnapshotLogSource.SNAPSHOT_PRIVATE_DIR, MODE_PRIVATE);

        // Starts writers only for the logcat log types, which is the same set the offload task
        // rotates.
        mApplication.startWriterThreads(LogType.getLogcatLogTypes(), metrics);
    }

    /**
     * Every path returns START_STICKY, so the system may restart the service after it is killed
     * and deliver a null intent; the first check absorbs that null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("onStartCommand", "Service received intent " + intent + " with flag " + flags + " and startId "
                + startId);

        if (intent == null) {
            return Service.START_STICKY;
        }

        String action = intent.getAction();

        if (action == null) {
            return Service.START_STICKY;
        }

        // The Application object serves as the Context for the DropBox service, the preferences
        // and the upload helpers.
        Context context = mApplication;

        DropBoxManager dropBoxManager = (DropBoxManager)context.getSystemService(DROPBOX_SERVICE);
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        LogSourceFactory logReaderFactory = new LogSourceFactory(dropBoxManager, userPrefs);

        // An upload action with the snapshot extra set goes to the offload branch, not the upload
        // branch. For example, ACTION_UPLOAD_LOGS with snapshot=true skips the upload branch and
        // takes the offload branch with forSnapshotUpload set to true.
        boolean shouldCreateSnapShot = action.equals(LogManagerActions.ACTION_UPLOAD_LOGS)
                && intent.getBooleanExtra(LogManagerActions.ACTION_UPLOAD_LOGS_SNAPSHOT, false);

        if (action.equals(LogManagerActions.ACTION_STOP_LOGSERVICE)) {
            log.info("onStartCommand", "Received stop log service intent. Rotating buffers.");
            // Rotates every LogType before shutdown, not only the logcat types.
            mApplication.rotateLogBuffers(EnumSet.allOf(LogType.class));
            log.info("onStartCommand", "Buffers rotated.");
        } else if (action.equals(LogManagerActions.ACTION_START_LOGSERVICE)) {
            log.debug("onStartCommand", "Received start log service intent.");
        } else if (!shouldCreateSnapShot && action.equals(LogManagerActions.ACTION_UPLOAD_LOGS)) {
            // Buffers arrive as an int bitmap. When the extra is absent, the default is every type
            // except LOCATION_INFO.
            int uploadLogs = intent.getIntExtra(LogManagerActions.ACTION_UPLOAD_LOGS_BUFFERS_KEY,
                    getDefaultUploadLogsBufferBitMap());
            EnumSet<LogType> logTypesToUpload = LogType.deserialize(uploadLogs);

            // Location logs are included only when the explicit extra is set, and this overrides
            // the bitmap: a bitmap that contains LOCATION_INFO without the extra still drops it.
            if (intent.getBooleanExtra(LogManagerActions.ACTION_UPLOAD_LOCATION_LOGS, false)) {
                logTypesToUpload.add(LogType.LOCATION_INFO);
            } else {
                logTypesToUpload.remove(LogType.LOCATION_INFO);
            }

            CharSequence uploadReasonCharSeq = intent.getCharSequenceExtra(
                    LogManagerActions.ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY);
            // A missing reason extra becomes an empty string, so the upload never receives a null
            // reason.
            String uploadReason = "";

            if (uploadReasonCharSeq != null) {
                uploadReason = uploadReasonCharSeq.toString();
            }

            // Mobile data is disallowed and anonymous upload is on unless the sender's extras say
            // otherwise.
            boolean mobileAllowed = intent.getBooleanExtra(LogManagerActions.ACTION_UPLOAD_LOGS_MOBILE_ALLOWED_KEY,
                    false);

            boolean anonymouslyLogsUploaded = intent.getBooleanExtra(LogManagerActions.ACTION_UPLOAD_LOGS_ANONYMOUSLY,
                    true);

            uploadLogsAsync(logTypesToUpload, uploadReason, mobileAllowed, logReaderFactory, mApplication, context,
                    anonymouslyLogsUploaded);
        } else if (shouldCreateSnapShot || action.equals(LogManagerActions.ACTION_OFFLOAD_LOGS)) {
            log.debug("onStartCommand", "Received start offload logs intent.2");

            int uploadLogs = intent.getIntExtra(LogManagerActions.ACTION_UPLOAD_LOGS_BUFFERS_KEY,
                    getDefaultUploadLogsBufferBitMap());

            EnumSet<LogType> logTypesToUpload = LogType.deserialize(uploadLogs);

            // Location and snapshot types are always removed from offloads, whatever the bitmap
            // asked for.
            logTypesToUpload.remove(LogType.LOCATION_INFO);
            logTypesToUpload.remove(LogType.SNAPSHOT_LOGS);

            offLoadLogsAsync(logTypesToUpload, logReaderFactory, mApplication, shouldCreateSnapShot);

        } else {
            log.debug("onStartCommand", "Service received intent with unknown action: " + action);
        }

        return Service.START_STICKY;
    }

    /**
     * Holds the most recent offload task; while that task is not yet FINISHED, new offloads are
     * refused.
     */
    protected AsyncTask<Void, Void, Boolean> mLogSideloaderAsyncTask;

    /**
     * Synchronized on the service, so checking the task slot and assigning it happen as one step.
     */
    private synchronized void offLoadLogsAsync(final EnumSet<LogType> logTypesToUpload,
            final LogSourceFactory logReaderFactory, final LogManagerApplication logManagerApplication,
            final boolean forSnapshotUpload) {
        // A pending or running task counts as busy, and the new request is dropped rather than
        // queued.
        if (mLogSideloaderAsyncTask != null && mLogSideloaderAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            log.debug("offLoadLogsAsync", "Offloading in progress. Ignoring new requests.");
            return;
        }

        mLogSideloaderAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean allLogOffloadingSuccessful = false;
                StatusNotifier statusNotifier = new FirstPartyStatusNotifier(getApplicationContext());
                statusNotifier.fireToast("Log offload started.");
                try {
                    log.debug("offLoadLogsAsync", "Starting to offload logs.");
                    // Only the logcat types are rotated here, while the sources are built from the
                    // full requested set.
                    logManagerApplication.rotateLogBuffers(LogType.getLogcatLogTypes());
                    List<LogSource> logSourceList = logReaderFactory.constructLogSources(logTypesToUpload,
                            logManagerApplication, true, true);
                    // Snapshot offloads write into the private app directory instead of shared
                    // storage.
                    File tempLogZipDir = mLogsDir;
                    if (forSnapshotUpload) {
                        tempLogZipDir = mPrivateLogsDir;
                    }
                    LogOffLoader logOffLoader = new LogOffLoader(tempLogZipDir, mDeviceUtil
                            .fetchDeviceSerialNumber());
                    allLogOffloadingSuccessful = logOffLoader.offLoadLogs(logSourceList, forSnapshotUpload);
                    log.debug("offLoadLogsAsync", "Finished offloading logs.");
                } catch (IOException e) {
                    log.debug("offLoadLogsAsync", "Error while creating zip files", e);
                    // Returning from the catch block still runs finally, which shows the error
                    // toast because the success flag is still false.
                    return false;
                } finally {
                    // Always rescans mLogsDir, even for snapshot offloads that were written to the
                    // private directory.
                    log.debug("offLoadLogsAsync", "Showing log files to MTP.");
                    MediaScannerHelper mediaScanner = new MediaScannerHelper(mApplication);
                    mediaScanner.scanDirectory(mLogsDir);
                    if (allLogOffloadingSuccessful) {
                        statusNotifier.fireToast("Log offload finished.");
                    } else {
                        statusNotifier.fireToast("Error offloading logs.");
                    }
                }

                return allLogOffloadingSuccessful;
            }
        };

        // The single null Void only satisfies the varargs signature; doInBackground ignores its
        // params.
        mLogSideloaderAsyncTask.execute((Void)null);
    }

    /**
     * Holds the most recent upload task and follows the same one-unfinished-task rule as the
     * offload slot.
     */
    protected AsyncTask<Void, Void, Boolean> mLogUploaderAsyncTask;

    /**
     * Runs the upload on a background thread so that the service's main thread is not blocked.
     */
    @SuppressWarnings("deprecation")
    protected synchronized void uploadLogsAsync(final EnumSet<LogType> uploadLogs, final String uploadReason,
            final boolean mobileAllowed, final LogSourceFactory logReaderFactory,
            final LogManagerApplication logManagerApplication, final Context context,
            final boolean anonymouslyLogsUploaded) {
        // Created before the busy check so that a rejected request can still be reported by
        // broadcast.
        final StatusNotifier statusNotifier = new FirstPartyStatusNotifier(getApplicationContext());

        if (mLogUploaderAsyncTask != null && mLogUploaderAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            statusNotifier.broadcastUploadStatus("Log upload already in progress.");
            log.debug("uploadLogsAsync", "Upload in progress. Ignoring new upload request.");
            return;
        }

        mLogUploaderAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                NetworkManager networkManager = NetworkManager.instance(context);
                if (!networkManager.isConnected()) {
                    log.info("uploadLogs", "No network connection available. Skipping log upload.");
                    statusNotifier.broadcastUploadStatus("No network connection available.");
                    return false;
                }

                // Polls the device type up to 5 times, 500 ms apart, which is about 2.5 s of
                // waiting at most. An interrupt only cuts one sleep short, and the loop carries
                // on.
                int loopCounter = 5;
                while (mDeviceUtil.fetchDeviceType() == null && loopCounter > 0) {
                    loopCounter--;
                    try {
                        // Wait briefly for the device type to become available.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }

                // A missing device type or serial does not stop the upload: a status is broadcast
                // and a placeholder value is sent instead.
                String deviceType = mDeviceUtil.fetchDeviceType();
                if (deviceType == null || deviceType.length() == 0) {
                    statusNotifier.broadcastUploadStatus("No registered account!");
                    log.info("uploadLogs", "No device type found.");
                    deviceType = "UNKNOWN_DEVICE_TYPE";
                }

                String deviceSerialNumber = mDeviceUtil.fetchDeviceSerialNumber();
                if (deviceSerialNumber == null || deviceSerialNumber.length() == 0) {
                    statusNotifier.broadcastUploadStatus("No registered account!");
                    log.info("uploadLogs", "No device serial number found..");
                    deviceSerialNumber = "UNKNOWN_DSN";
                }

                log.info("uploadLogsAsync", "Uploading logs for device: "
                        + mDeviceUtil.fetchDeviceSerialNumberOrAnonymous());

                // Created with a null user agent; the finally block closes it on every exit path.
                AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null /* userAgent */);
                RequestSigner requestSigner = new IgnoreBodyDcpRequestSigner(context);
                HttpClientSrrManager httpSrrManager = new HttpClientSrrManager(httpClient, requestSigner);
                // Requests are signed by IgnoreBodyDcpRequestSigner and sent to the endpoint from
                // getDetEndpointIdentity, using the empty account context.
                LogDetUtil detUtil = new LogDetUtil(deviceType, deviceSerialNumber, httpSrrManager,
                        getDetEndpointIdentity(), statusNotifier, AccountRequestContext.EMPTY_ACCOUNT);
                MetricsFactory metrics = AndroidMetricsFactoryImpl.getInstance(context);
                LogUploader logUploader = new LogUploader(detUtil, metrics, statusNotifier);

                PowerManager.WakeLock wakeLock = null;
                WifiManager.WifiLock wifiLock = null;
                Thread wdThread = null;

                // The locks are created inside the try, so the finally block releases whatever was
                // taken; a lock that was never created is passed to release as null.
                try {
                    IS_STILL_UPLOADING = true;
                    wifiLock = networkManager.createWifiLock("LogManagerWifiLock");
                    networkManager.acquireWifiLock(wifiLock);

                    // Watchdog thread for the wakelock
                    SettingLong setting = new SettingLong(mKeyLogManagerWakeLockTimeOut,
                            DEFAULT_WAKELOCK_TIMEOUT);
                    // There are three timeout cases. A positive value such as 600000 starts a
                    // watchdog with 600000 ms, and the wakelock uses the same value. A negative
                    // value such as -1 is replaced by 1800000 for both. Zero starts no watchdog
                    // and passes 0 to acquireWakeLock.
                    long timeoutValue = setting.getValue();
                    if (timeoutValue > 0) {
                        log.debug("uploadLogsAsync",
                                "Timeout obtained is positive. Starting watchdog thread with timeout: " + timeoutValue);
                        // The watchdog receives the network manager, the wifi lock and the
                        // timeout; it is interrupted in finally once the upload ends.
                        wdThread = new Thread(new WatchDogThreadForWakeLock(networkManager, wifiLock, timeoutValue));
                        wdThread.start();
                    } else if (timeoutValue < 0) {
                        log.debug("uploadLogsAsync",
                                "Timeout obtained is negative. Starting watchdog thread with default timeout: "
                                        + timeoutValue);
                        timeoutValue = DEFAULT_WAKELOCK_TIMEOUT;
                        wdThread = new Thread(new WatchDogThreadForWakeLock(networkManager, wifiLock, timeoutValue));
                        wdThread.start();
                    } else {
                        // (timeoutValue == 0), hence watchdog is disabled that is not started.
                        log.debug(
                                "uploadLogsAsync",
                                "Timeout obtained is 0. Wakelock would be acquired without any timeout and watchdog thread not started");
                    }

                    // The wakelock is taken after the wifi lock and the watchdog, with the timeout
                    // value chosen above.
                    wakeLock = networkManager.createWakeLock("LogManagerWakeLock");
                    networkManager.acquireWakeLock(wakeLock, timeoutValue);

                    statusNotifier.broadcastUploadStatus("Uploading logs");

                    LogUploader.LogUploadResult result = uploadLogs(uploadLogs, uploadReason, logReaderFactory,
                            logUploader, logManagerApplication, createExtraDeviceInfo());

                    // PARTIAL_UPLOAD counts as success for the task result; only FAILURE and
                    // unrecognised values return false.
                    switch (result) {
                        case SUCCESS:
                            statusNotifier.broadcastUploadStatus("Uploaded logs succesfully!");
                            return true;

                        case PARTIAL_UPLOAD:
                            statusNotifier.broadcastUploadStatus("Not all logs uploaded succesfully.");
                            return true;

                        case FAILURE:
                            statusNotifier.broadcastUploadStatus("Log upload failed.");
                            return false;

                        default:
                            statusNotifier.broadcastUploadStatus("Unkown log upload result.");
                            return false;
                    }
                } finally {
                    // Runs on every exit, including the returns inside the switch. The flag is
                    // cleared and the watchdog interrupted only after both locks are released.
                    networkManager.releaseWifiLock(wifiLock);
                    networkManager.releaseWakeLock(wakeLock);

                    IS_STILL_UPLOADING = false;
                    httpClient.close();
                    if (wdThread != null) {
                        wdThread.interrupt();
                    }
                }
            }
        };

        mLogUploaderAsyncTask.execute((Void)null);
        // Logged right after execute is called, so the background work may not have started yet.
        log.debug("uploadLogsAsync", "Uploading logcat data. Logcat Bitmask: " + uploadLogs);
    }

    /**
     * Rotates the requested buffers before reading them, so the sources are built after rotation;
     * swapping these two steps would change what gets read. The sources are always built with
     * mApplication, whichever LogRotator is passed in. The collaborators are taken as parameters,
     * so a caller can supply its own.
     */
    @SuppressWarnings("deprecation")
    protected LogUploader.LogUploadResult uploadLogs(EnumSet<LogType> logTypesToUpload, String uploadReason,
            LogSourceFactory logReaderFactory, LogUploader logUploader, LogRotator logRotator,
            Map<String, String> extraDeviceInfo) {

        logRotator.rotateLogBuffers(logTypesToUpload);

        // Differs from the offload call only in the last flag, which is false here.
        List<LogSource> logSourceList = logReaderFactory.constructLogSources(logTypesToUpload, mApplication, true,
                false);

        return logUploader.uploadLogs(logSourceList, uploadReason, extraDeviceInfo);
    }

    /**
     * Resolves the endpoint once per service instance, so later changes to the setting are not
     * picked up. Not synchronized; it is called from the upload task's background thread.
     */
    protected EndpointIdentity getDetEndpointIdentity() {
        if (mDetEndpointIdentity == null) {
            mDetEndpointIdentity = EndpointIdentityFactory.createFromUrn(
                    new SettingString(mKeyLogManagerDetEndpoint, DET_PROD_URN).getValue());
        }
        return mDetEndpointIdentity;
    }

    /**
     * Collects the device's encryption type and state to send along with the upload.
     */
    private Map<String, String> createExtraDeviceInfo() {
        // Each field is added only when the status reports it, so the map may be empty.
        Map<String, String> deviceInfoMap = new HashMap<String, String>();

        // Encryption type and status
        EncryptionStatusProvider esp = new EncryptionStatusProvider();
        EncryptionStatusProvider.EncryptionStatus status = esp.getEncryptionStatus();

        if (status.hasEncryptionType()) {
            deviceInfoMap.put("encryptionType", status.getEncryptionType());
        } else {
            log.debug("createExtraDeviceInfo", "No encryption type.");
        }

        if (status.hasEncryptionState()) {
            deviceInfoMap.put("encryptionState", status.getEncryptionState());
        } else {
            log.debug("createExtraDeviceInfo", "No encrytpion state.");
        }

        return deviceInfoMap;
    }

    /**
     * Get the default list of Buffers (EnumSet<LogType>) that will be uploaded if no bitmap of
     * LogBuffers is passed in to LogService.
     *
     * @return int that represents the bitmap of the buffers that will be uploaded.
     */
    private int getDefaultUploadLogsBufferBitMap() {
        // For example, with every LogType present apart from LOCATION_INFO, the bitmap has every
        // type's bit except that one.
        EnumSet<LogType> uploadLogs = EnumSet.allOf(LogType.class);
        uploadLogs.remove(LogType.LOCATION_INFO);
        return LogType.serialize(uploadLogs);
    }
}
