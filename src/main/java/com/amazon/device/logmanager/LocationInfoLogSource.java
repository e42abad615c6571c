/*
 * Builds a one-time plain-text report of the device's location state. It covers the GPS hardware
 * flag, each provider's enabled state and last known fix, a freshly requested fix, Wi-Fi scan
 * results and cell identities. Every write helper appends to the shared mPrintWriter, which
 * setupPrintWriter must create first, and getNextLogFile runs the sections in a fixed order. For
 * the fresh fix, a worker thread with its own Looper runs LocationReceiver. It registers one
 * listener per provider and stops when each provider has reported or after 20 seconds. The calling
 * thread waits on join and then reads each listener's result.
 */
package com.amazon.device.logmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.amazon.dp.logger.DPLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LocationInfoLogSource implements LogSource {

    private final Context mContext;
    private final DPLogger mLocationLogger = new DPLogger(
            "LocationInfoLogSource");
    /**
     * One-shot flag, cleared on the first call and never set again. Unlike the content-provider
     * source, the check is not synchronized.
     */
    private boolean mLogFileAvailable = true;
    /**
     * Created by setupPrintWriter and shared by every write helper; calling a helper before setup
     * would dereference null.
     */
    private PrintWriter mPrintWriter;
    private ByteArrayOutputStream mByteArrayOutputStream;
    /**
     * Read once in the constructor. It decides whether a GPS listener is added and also gates the
     * whole cellular section.
     */
    private boolean mGPSCapable;

    private static final String HARDWARE_HEADER = "Device Hardware";
    private static final String PROVIDER_HEADER = "Location Based Service Providers";
    private static final String LAST_LOCATION_HEADER = "Last Known Location";
    private static final String CURRENT_LOCATION_HEADER = "Current Location";
    private static final String WIFI_SCAN_RESULT_HEADER = "Wifi Scan Result";
    private static final String CELL_INFO_HEADER = "Cellular Information";

    /**
     * The leading newline puts a blank line before each section, for example "\n***********
     * Current Location ***********".
     */
    private static final String HEADER_FORMAT = "\n*********** %s ***********";

    private static final String GPS_HARDWARE_LABEL = "GPS Hardware Available";
    private static final String TIME_TO_RESPONSE_LABEL = "TimeToResponseSecs";
    private static final String LOCATION_LABEL = "Location";
    private static final String ACCESS_POINT_LABEL = "AccessPoint";
    private static final String SCAN_LIST_LABEL = "ScanResults";
    private static final String LOCATION_TIMESTAMP_LABEL = "LocationTimestamp";
    private static final String FAILURE_REASON_LABEL = "FailureReason";
    private static final String EMPTY = "Empty";
    private static final String NOT_AVAILABLE = "Not Available";
    private static final String SIM_OPERATOR_LABEL = "Sim Operator";
    private static final String FUSED_PROVIDER = "fused";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";

    /**
     * 20 seconds, which is 20000 ms. It is the delay before the STOP message and also the response
     * time reported for a provider that never answered.
     */
    private static final long LOCATION_TIMEOUT_MS = TimeUnit.MILLISECONDS
            .convert(20, TimeUnit.SECONDS);

    public LocationInfoLogSource(Context context) {
        mContext = context;

        mGPSCapable = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS);

    }

    @Override
    public LogFile getNextLogFile() {

        LogFile file = null;

        if (mLogFileAvailable) {
            mLogFileAvailable = false;

            setupPrintWriter();
            try {
                writeHardwareDetails();
                writeLocationProviderDetails();
                writeLastKnownLocation();
                writeCurrentLocation();
                writeWifiScanResult();
                writeCellInfo();
            } catch (IOException e) {
                mLocationLogger.error("getNextFile",
                                      "IOException while generating Location Info.",
                                      e);
            }

            // Closing the PrintWriter also closes the ByteArrayOutputStream, which has no effect
            // on toByteArray afterwards.
            mPrintWriter.flush();
            mPrintWriter.close();

            // A report with nothing in it is returned as null rather than as an empty file.
            if (mByteArrayOutputStream.size() > 0) {
                file = new LogFile(
                                   LogType.LOCATION_INFO,
                                   new ByteArrayInputStream(
                                                            mByteArrayOutputStream
                                                                    .toByteArray()),
                                   System.currentTimeMillis());
            }
        }
        return file;
    }

    @Override
    public LogType getLogType() {
        return LogType.LOCATION_INFO;
    }

    private void writeHardwareDetails() throws IOException {

        writeHeader(HARDWARE_HEADER);

        // String.valueOf renders the flag, giving a line such as "GPS Hardware Available = true".
        writeStringData(GPS_HARDWARE_LABEL, mGPSCapable);
    }

    private void writeLocationProviderDetails() throws IOException {

        writeHeader(PROVIDER_HEADER);

        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        // Disabled providers are listed too, so each one gets a line such as "gps provider enabled
        // = false".
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            String label = String.format("%s provider enabled", provider);
            writeStringData(label, locationManager.isProviderEnabled(provider));
        }
    }

    private void writeLastKnownLocation() throws IOException {

        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);

        writeHeader(LAST_LOCATION_HEADER);

        for (String provider : locationManager.getAllProviders()) {
            writeSubHeader(provider);
            // A provider with no cached fix returns null, which writeLocation prints as "Not
            // Available".
            writeLocation(locationManager.getLastKnownLocation(provider));
        }
    }

    private void writeCurrentLocation() throws IOException {
        writeHeader(CURRENT_LOCATION_HEADER);

        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);

        // Passive, network and fused are always requested, and GPS only on capable hardware. This
        // list order is also the order of the printed sub-sections.
        List<LocationListenerForProvider> providerLocations = new ArrayList<LocationListenerForProvider>();
        providerLocations.add(new LocationListenerForProvider(
                LocationManager.PASSIVE_PROVIDER));
        providerLocations.add(new LocationListenerForProvider(
                LocationManager.NETWORK_PROVIDER));
        providerLocations.add(new LocationListenerForProvider(FUSED_PROVIDER));
        if (mGPSCapable) {
            providerLocations.add(new LocationListenerForProvider(
                    LocationManager.GPS_PROVIDER));
        }
        LocationReceiver runner = new LocationReceiver(locationManager,
                providerLocations);
        // The receiver runs on its own thread because it needs a Looper of its own. join blocks
        // the caller until that loop quits, which the STOP message forces after about 20 seconds.
        Thread action = new Thread(runner);
        action.start();
        try {
            action.join();
        } catch (InterruptedException e) {
            writeStringData(FAILURE_REASON_LABEL,
                            InterruptedException.class.getSimpleName());
        } finally {
            for (LocationListenerForProvider l : providerLocations) {
                writeSubHeader(l.getProvider());
                // The conversion truncates: 1999 ms becomes 1, and a provider that never answered
                // reports 20000 ms, which becomes 20.
                writeStringData(TIME_TO_RESPONSE_LABEL,
                                TimeUnit.SECONDS.convert(l.getResponseTime(),
                                                         TimeUnit.MILLISECONDS));
                writeLocation(l.getLocation());
            }
        }
    }

    private void writeWifiScanResult() throws IOException {
        WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);

        writeHeader(WIFI_SCAN_RESULT_HEADER);
        // getScanResults returns the results of the most recent scan; no new scan is started here.
        writeScanResult(wifiManager.getScanResults());
    }

    private void writeCellInfo() throws IOException {
        writeHeader(CELL_INFO_HEADER);

        // The cellular section depends on the GPS feature, not on telephony, so a device without
        // GPS gets only the header.
        if (mGPSCapable) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                writeStringData(SIM_OPERATOR_LABEL, NOT_AVAILABLE);
            } else {
                writeStringData(SIM_OPERATOR_LABEL,
                                telephonyManager.getSimOperator());
                // getAllCellInfo may return null, which is skipped. Cell types other than GSM, LTE
                // and CDMA are ignored without any output.
                List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                if (cellInfoList != null) {
                    for (CellInfo cellInfo : cellInfoList) {
                        if (cellInfo instanceof CellInfoGsm) {
                            writeGSMCellInfo((CellInfoGsm) cellInfo);
                        } else if (cellInfo instanceof CellInfoLte) {
                            writeLTECellInfo((CellInfoLte) cellInfo);
                        } else if (cellInfo instanceof CellInfoCdma) {
                            writeCDMACellInfo((CellInfoCdma) cellInfo);
                        }
                    }
                }
            }
        }
    }

    private void writeGSMCellInfo(CellInfoGsm cellInfo) throws IOException {
        writeSubHeader("Cell Info GSM");
        CellIdentityGsm cellIdentity = cellInfo.getCellIdentity();
        if (cellIdentity != null) {
            writeStringData("Cid", cellIdentity.getCid());
            writeStringData("Lac", cellIdentity.getLac());
            writeStringData("Psc", cellIdentity.getPsc());
            writeStringData("Mcc", cellIdentity.getMcc());
            writeStringData("Mnc", cellIdentity.getMnc());
        }
    }

    private void writeLTECellInfo(CellInfoLte cellInfo) throws IOException {
        writeSubHeader("Cell Info LTE");
        CellIdentityLte cellIdentity = cellInfo.getCellIdentity();
        if (cellIdentity != null) {
            writeStringData("Ci", cellIdentity.getCi());
            writeStringData("Mcc", cellIdentity.getMcc());
            writeStringData("Mnc", cellIdentity.getMnc());
            writeStringData("Pci", cellIdentity.getPci());
            writeStringData("Tac", cellIdentity.getTac());
        }
    }

    private void writeCDMACellInfo(CellInfoCdma cellInfo) throws IOException {
        writeSubHeader("Cell Info CDMA");
        CellIdentityCdma cellIdentity = cellInfo.getCellIdentity();
        if (cellIdentity != null) {
            writeStringData("Base Station Id", cellIdentity.getBasestationId());
            // The CDMA latitude and longitude are printed as the raw integers the platform
            // returns, not converted to degrees.
            writeStringData("Latitude", cellIdentity.getLatitude());
            writeStringData("Longitude", cellIdentity.getLongitude());
            writeStringData("Network Id", cellIdentity.getNetworkId());
            writeStringData("System Id", cellIdentity.getSystemId());
        }
    }

    private void setupPrintWriter() {
        mByteArrayOutputStream = new ByteArrayOutputStream();
        mPrintWriter = new PrintWriter(mByteArrayOutputStream);
    }

    private void writeSubHeader(String header) throws IOException {
        // Sub-headers are upper-cased and keep a trailing space: "gps" becomes "[ GPS ] ".
        mPrintWriter.println(String.format("[ %s ] ", header.toUpperCase()));
    }

    private void writeHeader(String header) throws IOException {
        mPrintWriter.println(String.format(HEADER_FORMAT, header));
    }

    /**
     * A null location prints "Location = Not Available". Otherwise it prints one brace-wrapped
     * line of fields, then a readable timestamp when one is set.
     */
    private void writeLocation(Location location) throws IOException {
        if (location == null) {
            writeStringData(LOCATION_LABEL, NOT_AVAILABLE);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append("accuracyMeters: ")
                    .append(location.getAccuracy()).append(", ")
                    .append("altitudeMeters: ").append(location.getAltitude())
                    .append(", ").append("bearingDegs: ")
                    .append(location.getBearing()).append(", ")
                    .append("latitudeDegs: ").append(location.getLatitude())
                    .append(", ").append("longitudeDegs: ")
                    .append(location.getLongitude()).append(", ")
                    .append("provider: ").append(location.getProvider())
                    .append(", ").append("speedMetersPerSecond: ")
                    .append(location.getSpeed()).append(", ")
                    .append("timeMilliSec:").append(location.getTime())
                    .append(" }");
            writeStringData(LOCATION_LABEL, sb.toString());

            // A time of 0 is taken as unset and gets no timestamp. Calendar.getInstance uses the
            // default time zone, so the timestamp is in local time.
            if (location.getTime() != 0) {
                SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(location.getTime());
                writeStringData(LOCATION_TIMESTAMP_LABEL, sdf.format(c.getTime()));
            }
        }
    }

    /**
     * Keeps three cases apart: null prints "Not Available", an empty list prints "Empty", and
     * otherwise there is one AccessPoint line per result, built from ScanResult.toString.
     */
    private void writeScanResult(List<ScanResult> scanResult)
            throws IOException {
        if (scanResult == null) {
            writeStringData(SCAN_LIST_LABEL, NOT_AVAILABLE);
        } else {
            if (scanResult.size() == 0) {
                writeStringData(SCAN_LIST_LABEL, EMPTY);
            }
            for (ScanResult result : scanResult) {
                writeStringData(ACCESS_POINT_LABEL, result.toString());
            }
        }
    }

    private void writeStringData(String label, Object result)
            throws IOException {
        // String.valueOf turns a null value into the text "null", for example when getSimOperator
        // returns null.
        mPrintWriter.println(String.format("%s = %s", label,
                                           String.valueOf(result)));
    }

    @Override
    public String overrideUploadReason() {
        return null;
    }

    /**
     * Runs on the worker thread. Its Handler and every listener callback use that thread's Looper,
     * so after construction mListeners is only touched from that thread.
     */
    private class LocationReceiver implements Runnable {

        /**
         * STOP marks the overall timeout. DONE means one provider has reported, and msg.obj
         * carries the provider name.
         */
        private static final int STOP = 1;
        private static final int DONE = 2;

        private final LocationManager mLocationManager;
        private Handler mHandler;

        /**
         * Keyed by provider name, so a repeated name would replace the earlier listener. The
         * caller passes up to four distinct names.
         */
        private final Map<String, LocationListenerForProvider> mListeners;

        public LocationReceiver(LocationManager locationManager,
                List<LocationListenerForProvider> providerLocations) {
            mLocationManager = locationManager;
            mListeners = new HashMap<String, LocationListenerForProvider>();
            for (LocationListenerForProvider l : providerLocations) {
                mListeners.put(l.getProvider(), l);
            }
        }

        @Override
        public void run() {
            // prepare must come before the Handler is built, because the no-argument Handler binds
            // to the current thread's Looper.
            Looper.prepare();

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    // On timeout, every listener still registered is removed and the loop quits,
                    // even if some providers never answered.
                    case STOP:
                        for (LocationListener listener : mListeners.values()) {
                            mLocationManager.removeUpdates(listener);
                        }
                        Looper.myLooper().quit();
                        break;
                    // Each provider's listener is removed once it has reported. When the map
                    // empties, the loop quits early, and the STOP message still pending is never
                    // handled.
                    case DONE:
                        final String provider = (String) msg.obj;
                        LocationListenerForProvider listener = mListeners
                                .get(provider);
                        mLocationManager.removeUpdates(listener);
                        mListeners.remove(provider);
                        if (mListeners.isEmpty()) {
                            Looper.myLooper().quit();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                    }
                }
            };

            // Start time is taken just before each request. Zero minimum time and distance ask for
            // the first fix as soon as possible. A provider the device lacks is refused, and like a
            // disabled one it never reports.
            for (LocationListenerForProvider listener : mListeners.values()) {
                // The done message is made from mHandler, so the Handler must exist before this
                // loop runs.
                listener.setStartTime(SystemClock.elapsedRealtime())
                        .setDoneMessage(getDoneMessage(listener.getProvider()));
                try {
                    mLocationManager.requestLocationUpdates(listener.getProvider(),
                                                            0, 0, listener,
                                                            Looper.myLooper());
                } catch (IllegalArgumentException e) {
                    mLocationLogger.warn("LocationReceiver", "Provider refused the request",
                                         "provider", listener.getProvider(), e);
                }
            }

            // The timeout is posted after every request. Looper.loop then blocks until STOP or the
            // last DONE calls quit.
            mHandler.sendEmptyMessageDelayed(STOP, LOCATION_TIMEOUT_MS);
            Looper.loop();
        }

        private Message getDoneMessage(String locationProvider) {
            // The message targets mHandler, with DONE as what and the provider name as obj.
            return Message.obtain(mHandler, DONE, locationProvider);
        }
    }

    /**
     * Holds one provider's fix and how long it took. Updates that arrive before the DONE message
     * is handled still overwrite the fix and the time, but the message itself is sent only once.
     */
    private class LocationListenerForProvider implements LocationListener {
        private final String mProvider;
        private Location mLocation;
        private long mStartTime;
        private long mResponseTime;
        private Message mDoneMessage;

        public LocationListenerForProvider(String provider) {
            mProvider = provider;
            // Long.MIN_VALUE marks "not yet"; getResponseTime turns an unset response time into
            // the timeout.
            mStartTime = Long.MIN_VALUE;
            mResponseTime = Long.MIN_VALUE;
        }

        public String getProvider() {
            return mProvider;
        }

        public Location getLocation() {
            return mLocation;
        }

        public long getResponseTime() {
            // A reply after 3500 ms gives 3500, and no reply gives 20000.
            return (mResponseTime == Long.MIN_VALUE) ? LOCATION_TIMEOUT_MS
                    : mResponseTime;
        }

        public LocationListenerForProvider setStartTime(long startTime) {
            mStartTime = startTime;
            return this;
        }

        public LocationListenerForProvider setDoneMessage(Message doneMessage) {
            mDoneMessage = doneMessage;
            return this;
        }

        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            // elapsedRealtime is monotonic, so the difference cannot be skewed by wall-clock
            // changes.
            mResponseTime = SystemClock.elapsedRealtime() - mStartTime;
            if (mDoneMessage != null) {
                mDoneMessage.sendToTarget();
                // Cleared so that the message, which is recycled after it is handled, is never
                // sent twice.
                mDoneMessage = null;
            }
        }

        /**
         * A disabled provider just never reports, and its entry ends only with STOP.
         */
        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle b) {
        }
    }
}
