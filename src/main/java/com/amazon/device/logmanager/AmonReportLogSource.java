package com.amazon.device.logmanager;

import android.util.Base64;

import com.amazon.dp.logger.DPLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A LogSource that runs the Amon service on the device to obtain amon logs, once
 *
 */
public class AmonReportLogSource extends AbstractCommandEventLogSource {
    private static final String TAG = "AmonReportLogSource";

    private static final DPLogger log = new DPLogger(TAG);

    /** File buffer */
    private static final int BUFFER_SIZE = 1024 * 8;

    /** The command that runs the amon service */
    private static final String[] AMON_COMMAND = {"/system/xbin/amon-service", "capture"};

    /** File Path for Amon-service */
    private static final String AMON_BINARY_PATH = "/system/xbin/amon-service";

    /** Hold listOfAmon Files */
    private List<File> mListFiles;

    /** Whether there are amon files left to return */
    private boolean mLogFileAvailable = true;

    /** Boolean value to mark initialization */
    private boolean mInitialize = false;

    /** Number of files read **/
    private int mFilesRead = 0;

    @Override
    public LogType getLogType() {
        return LogType.AMON_REPORT;
    }

    @Override
    protected String[] getCommand() {
        return AMON_COMMAND;
    }

    /**
     * Initialize Amon Logs and get the list of amon logs
     */
    private void generateAmonLogs() {
        // This runs once per instance. It either fills mListFiles or clears the availability flag.
        File fileAmonLogsDir = captureAmonLogsDir();
        if(fileAmonLogsDir != null && fileAmonLogsDir.exists()) {
            log.debug(TAG, "Amon Directory path", fileAmonLogsDir.getAbsolutePath());
            mListFiles = getAmonFileList(fileAmonLogsDir);

            // A null or an empty list clears the flag, so getNextLogFile never indexes into
            // mListFiles.
            if(mListFiles == null || mListFiles.isEmpty()) {
                log.debug(TAG, "No files found in the Amon directory", fileAmonLogsDir.getAbsolutePath());
                //if amon logs dir exists but there no files in there, then
                //make sure that mLogFileAvailable is marked false to avoid unnecessary processing
                mLogFileAvailable = false;
            }
        } else {
            log.debug(TAG, "Amon mDirectoryPath does not exist");
            mLogFileAvailable = false;
        }
    }

    /**
     * Capture the AMon trace files
     *
     * @return The Folder path in which the amon log files are stored
     */
    private File captureAmonLogsDir() {
        // Checking for the binary first keeps devices without it off the exec failure path.
        if(!amonServiceExists()) {
            log.debug(TAG, "Amon service does not exist, return");
            return null;
        }

        // This runs the inherited command and watchdog. The read below blocks until the process
        // closes its output.
        InputStream is = executeCommand();
        if(is == null) {
            log.debug(TAG, "InputStream is null, while executing the amon-service capture command");
            return null;
        }

        StringBuilder sb = new StringBuilder();

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so output spread over several lines becomes
                // one path string.
                sb.append(line);
            }
        } catch (IOException e) {
            log.error("AmonReportLogSource:getFilePath", "Exception fetching the path", e);
            return null;
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    log.error("AmonReportLogSource:getFilePath", "Exception closing the stream", e);
                }
            }
        }

        String str = sb.toString();
        // Any occurrence of "error", in any case, rejects the output.
        if(str == null || str.isEmpty() || str.toLowerCase().trim().contains("error")) {
            log.info(TAG, "AmonService either returned an error or blank string on stdout", "Error", str);
            return null;
        }

        log.debug(TAG, "onAmonCommandExecute", str);
        StringBuilder ssb = new StringBuilder();
        // A leading separator yields an empty first element, so the rebuilt path starts with one.
        // For example, "/data/amon/dump_1/a.bin" gives "/data/amon/dump_1/".
        String[] arr = str.split(File.separator);

        if(arr == null) {
            log.info(TAG, "Amon Service didnt return a proper path on stdout", "FilePath", ssb.toString());
            return null;
        }

        // Keep the path up to and including the first "dump_" or "live" folder
        boolean containsAmonFolders = false;
        for(String x: arr) {
            ssb.append(x + File.separator);
            // Matching is by substring, so any element containing "live" or "dump_" ends the path.
            if(x.contains("dump_") || x.contains("live")) {
                containsAmonFolders = true;
                break;
            }
        }

        if(!containsAmonFolders) {
            log.debug(TAG, "Amon Service didnt return a proper folder path on stdout", "Could not find a folder containing either dump or live", "FilePath", ssb.toString());
            return null;
        }

        return new File(ssb.toString());
    }

    /**
     * @return  boolean value denoting if amon service exists or not
     */
    private boolean amonServiceExists() {
        File amon = new File(AMON_BINARY_PATH);
        return amon.exists();
    }

    /**
     * Create and return the Amon File list
     *
     * @param fileAmonLogsDir The directory in which the amon log files are stored
     */
    private List<File> getAmonFileList(File fileAmonLogsDir) {
        List<File> lstFiles = null;

        if(fileAmonLogsDir != null) {
            // listFiles returns null when the path is not a directory or cannot be read.
            // Subdirectories are listed like files, and the order is not guaranteed.
            File[] arrFiles = fileAmonLogsDir.listFiles();
            if(arrFiles == null || arrFiles.length == 0) {
                log.debug(TAG, "No amon files fetched", "Directory", fileAmonLogsDir.getAbsolutePath());
                return null;
            }

            lstFiles = new ArrayList<File>();
            for(File file: arrFiles) {
                log.debug(TAG, "File", file.getAbsolutePath());
                lstFiles.add(file);
            }
        }

        return lstFiles;
    }

    /**
     * Return the next amon file, Base64 encoded, as a LogFile.
     *
     * If there are multiple files to be communicated, it would return them one at a time.
     *
     * @return LogFile of type LogType.AMON_REPORT
     */
    @Override
    public synchronized LogFile getNextLogFile() {
        LogFile file = null;

        InputStream encodedInputStream;

        // The capture command runs on the first request only, not at construction.
        if(!mInitialize) {
            log.debug(TAG, "Initializing AmonLogSource");
            generateAmonLogs();
            mInitialize = true;
        }

        // This reads this class's own mLogFileAvailable, which hides the inherited one. When it is
        // true, the list is non-empty and mFilesRead is within bounds.
        if (mLogFileAvailable) {
            try {
                FileInputStream fis = new FileInputStream(mListFiles.get(mFilesRead));
                encodedInputStream = getBase64EncodedStream(fis);
                if(encodedInputStream == null) {
                    log.debug("AmonReportLogSource:getNextLogFile", "No encoded stream returned");
                    // A file that cannot be read is stepped past, as is one that cannot be opened
                    // (a subdirectory, say), and the next file is returned.
                    mLogFileAvailable = ++mFilesRead < mListFiles.size();
                    return getNextLogFile();
                }
            } catch (FileNotFoundException e) {
                log.error("AmonReportLogSource:getNextLogFile", "FileNotFound", e);
                mLogFileAvailable = ++mFilesRead < mListFiles.size();
                return getNextLogFile();
            }
            log.debug(TAG, "fetching Amon file", "filename", mListFiles.get(mFilesRead).getName());
            mFilesRead++;
            // For example, with 3 files, calls 1 to 3 return files and the 4th returns null.
            if(mFilesRead >= mListFiles.size()) {
                mLogFileAvailable = false;
            }
            file = new LogFile(LogType.AMON_REPORT, encodedInputStream, System.currentTimeMillis());
        }
        return file;

    }

    /**
     * Read the amon logs and return the Base64 encoded stream
     *
     *  @param  fis FileInputStream
     */
    private InputStream getBase64EncodedStream(FileInputStream fis) {
        ByteArrayInputStream stream = null;

        if(fis != null) {
            ByteArrayOutputStream outputStream = null;

            int countRead;
            byte[] buffer = new byte[BUFFER_SIZE];

            try {
                outputStream = new ByteArrayOutputStream();
                // The whole file is held in memory, along with its Base64 copy, which is about 4/3
                // the size. A 3 MB file gives roughly 4 MB encoded.
                while ((countRead = fis.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, countRead);
                }

                // Base64.DEFAULT wraps the output with line breaks. An IOException leaves the
                // stream null, and the caller treats that as no file.
                stream = new ByteArrayInputStream(Base64.encode(outputStream.toByteArray(), Base64.DEFAULT));
            } catch (IOException e) {
                log.error("AmonReportLogSource:getBase64EncodedStream", "Error Reading Amon files and encoding them to Base64", e);
            } finally {
                try {
                    if (fis != null) {
                        // This method closes the caller's FileInputStream.
                        fis.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {}
            }
        }

        return stream;
    }
}
