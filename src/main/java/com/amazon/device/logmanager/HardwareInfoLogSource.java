package com.amazon.device.logmanager;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.device.utils.DeviceDetailsCollector;
import com.amazon.dp.logger.DPLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A LogSource that outputs general hardware information.
 */
public class HardwareInfoLogSource implements LogSource {

    private static final int ETHERNET_PATTERN_KEY_GROUP = 1;
    private static final int ETHERNET_PATTERN_VALUE_GROUP = 3;
    private static final String GETPROP_COMMAND = "getprop";

    // This Pattern expects the following inputs seperated by lines.
    // [dhcp.eth0.domain]: [xxx.xxx.xx]
    // [dhcp.eth1.gateway]: [xxx.xxx.xx.xx]
    private static final Pattern ETHERNET_PATTERN = Pattern.compile("^\\[(dhcp\\.eth[0-9]\\." +
               "(dns1|dns2|dns3|dns4|domain|gateway|leasetime|mask|server|vendorInfo))\\]: " +
               "\\[(.+)\\]$");

    /**
     * Per-instance logger tag used for this source's errors and warnings.
     */
    private DPLogger log = new DPLogger("HardwareInfoLogSource");

    /**
     * Header line format.
     * Format is built with the name in a string.
     */
    private static final String HARDAWARE_COMPONENT_INFO_HEADER_FORMAT = "*********%s*********";

    // Variables needed for log file creation.
    /**
     * flag to indicate if the log file is still available; once it has been
     * consumed, getNextLogFile() returns null
     */
    private boolean mLogFileAvailable = true;
    private final Context mContext;

    /**
     * Constructor that takes a Context.
     */
    public HardwareInfoLogSource(Context context) {
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized LogFile getNextLogFile() {
        LogFile result = null;
        // Only one log is ever produced. The flag is cleared first, so a failed attempt is not
        // repeated.
        if (mLogFileAvailable) {
            mLogFileAvailable = false;
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(byteArrayOutStream);
            // Sections appear in this order. An IOException stops the remaining sections, but
            // whatever was already written is still returned.
            try {
                writeAudioInfo(writer);
                writeDeviceDetails(writer);
                writeRadioInfo(writer);
                writeEthernetInfo(writer);
            } catch (IOException e) {
                log.error("getNextLogFile", "IOException thrown generating HardwareInfo log", e);
            }
            writer.flush();
            if (byteArrayOutStream.size() > 0) {
                result = new LogFile(LogType.HARDWARE_INFO,
                        new ByteArrayInputStream(byteArrayOutStream.toByteArray()),
                        System.currentTimeMillis());
            }
        }
        return result;
    }

    /**
     * Write hardware details relating to the device board/hardware info.
     * @param writer PrintWriter writer where data is written to.
     * @throws IOException on failure to write to file
     */
    private void writeDeviceDetails(final PrintWriter writer) throws IOException {
        // Filled in by DeviceDetailsCollector. HashMap order means the keys are printed in no
        // fixed order.
        HashMap<String, String> deviceDetails = new HashMap<String, String>();
        DeviceDetailsCollector.collect(mContext, deviceDetails);
        dumpStringMap(writer, "DeviceDetails", deviceDetails);
    }

    /**
     * Write audio related information.
     * @param writer PrintWriter writer where data is written to.
     * @throws IOException on failure to write to file
     */
    private void writeAudioInfo(PrintWriter writer) throws IOException {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            // A missing service writes an error line in place of the section, so the output still
            // shows the section was attempted.
            writer.println("Error getting audio manager");
        } else {
            Map<String, String> data = new HashMap<String, String>();
            int systemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int systemMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            data.put("SystemVolume", Integer.toString(systemVolume));
            data.put("SystemMaxVolume", Integer.toString(systemMaxVolume));
            int musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int musicMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            data.put("MusicVolume", Integer.toString(musicVolume));
            data.put("MusicMaxVolume", Integer.toString(musicMaxVolume));
            dumpStringMap(writer, "AudioSettings", data);
        }
    }

    /**
     * Write radio related information.
     *
     * @param writer PrintWriter writer where data is written to.
     * @throws IOException on failure to write to file
     */
    private void writeRadioInfo(final PrintWriter writer) throws IOException {
      WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
      if (wifiManager == null) {
        writer.println("Error getting wifi manager");
      } else {
        Map<String, String> wifiMap = new HashMap<String, String>();
        int currentWifiState = wifiManager.getWifiState();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        wifiMap.put("WifiState", wifiStateToString(currentWifiState));
        // Without connection info, only WifiState is reported.
        if (wifiInfo != null) {
          wifiMap.put("RSSI", Integer.toString(wifiInfo.getRssi()));
          wifiMap.put("LinkSpeed", Integer.toString(wifiInfo.getLinkSpeed()));
          wifiMap.put("SupplicantState", wifiInfo.getSupplicantState().toString());
        }
        dumpStringMap(writer, "WifiData", wifiMap);
      }
    }

    /**
     * Write Ethernet related information.
     *
     * @param writer PrintWriter writer where data is written to.
     * @throws IOException on failure to write to file
     */
    private void writeEthernetInfo(final PrintWriter writer) throws IOException {
        Map<String, String> ethernetMap = new HashMap<String, String>();
        InputStream input = null;
        Process process = null;
        try {
            // Runs getprop and keeps only lines matching ETHERNET_PATTERN. matches() requires the
            // whole line to match, and only interfaces eth0 to eth9 qualify.
            process = Runtime.getRuntime().exec(GETPROP_COMMAND);
            input = process.getInputStream();
            BufferedReader configurationFileReader = new BufferedReader(new InputStreamReader(input), 2048);
            String line = null;
            while ((line = configurationFileReader.readLine()) != null) {
                Matcher matcher = ETHERNET_PATTERN.matcher(line);
                if (matcher.matches()) {
                    ethernetMap.put(matcher.group(ETHERNET_PATTERN_KEY_GROUP),
                        matcher.group(ETHERNET_PATTERN_VALUE_GROUP));
                }
            }

        } catch (Exception e) {
            // Any failure here is logged and swallowed. The EthernetData header is still written,
            // possibly with no entries or only the entries read so far.
            log.error("writeEthernetInfo",
                "Failed to  properly execute the command: getprop, for LogType: HardwareInfoLogSource", e);
        } finally {
            // The getprop output stream is closed on every path, and a failure while closing only
            // logs a warning. The process is then ended, which closes its other streams.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    log.warn("writeEthernetInfo", "Exception while closing getprop inputstream.",ex);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        dumpStringMap(writer, "EthernetData", ethernetMap);
    }

    /**
     * Dump a mapping of String keys to String values in a well-defined format.
     * @param writer Writer for writing output
     * @param name Name of the string map (used as a title)
     * @param dataSet The set of data to print
     */
    private static void dumpStringMap(PrintWriter writer, String name, Map<String, String> dataSet) throws IOException {
        // Each section starts with a header line such as "*********AudioSettings*********",
        // followed by one key=value line per entry.
        writer.println(String.format(HARDAWARE_COMPONENT_INFO_HEADER_FORMAT, name));
        for (Map.Entry<String, String> data : dataSet.entrySet()) {
            writer.println(String.format("%s=%s", data.getKey(), data.getValue()));
        }
    }

    /**
     * Convert the wifi state to string for output
     * @param wifiState the WifiManager wifi state
     * @return the string
     */
    private static String wifiStateToString(int wifiState) {
        String wifiStateString;
        switch (wifiState) {
        case WifiManager.WIFI_STATE_DISABLED:
            wifiStateString = "DISABLED";
            break;
        case WifiManager.WIFI_STATE_DISABLING:
            wifiStateString = "DISABLING";
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            wifiStateString = "ENABLED";
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            wifiStateString = "ENABLING";
            break;
        // Any state not listed here, including values added by newer platforms, is reported as
        // UNKNOWN.
        default:
            wifiStateString = "UNKNOWN";
            break;
        }

        return wifiStateString;
    }

    /**
     * Utility for converting int representations of IP addresses into readable from
     */
    private static String ipAddressToString(int ipAddress) {
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xFF),
                (ipAddress >> 8 & 0xFF),
                (ipAddress >> 16 & 0xFF),
                (ipAddress >> 24 & 0xFF));
    }

    @Override
    public LogType getLogType() {
        return LogType.HARDWARE_INFO;
    }

    @Override
    public String overrideUploadReason() {
        return null;
    }

}
