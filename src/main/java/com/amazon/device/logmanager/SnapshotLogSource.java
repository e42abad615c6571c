/*
 * Streams the entries of the zip archives in the app's private "SnapshotLogs" directory, one entry
 * per getNextLogFile call, taking archives from newest to oldest by modification time. The archive
 * list is read once, on the first call; zipFileIterator, currentZipFile and entries then hold the
 * position across calls, and currentUploadReason names the archive that is open. An archive that
 * cannot be opened is deleted and skipped, and an open archive is closed and deleted once its
 * entries run out or a read fails. Because closing a ZipFile closes the streams it handed out,
 * each returned stream has to be read before the next call that moves past its archive.
 */
package com.amazon.device.logmanager;

import android.content.Context;

import com.amazon.dp.logger.DPLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * This event log source collects logs from the snapshot log directory
 */
public class SnapshotLogSource implements LogSource {

    public static final String SNAPSHOT_PRIVATE_DIR = "SnapshotLogs";
    private final Context mContext ;
    /**
     * Created lazily and never reset, so archives added after the first listing are not seen by
     * this instance.
     */
    private Iterator<File> zipFileIterator;
    private File snapshotLogDir ;
    private Enumeration<? extends ZipEntry> entries;
    private DPLogger log = new DPLogger ("SnapshotLogSource");
    /**
     * Non-null only while an archive is open, so overrideUploadReason reports the archive that the
     * latest entry came from.
     */
    private String currentUploadReason = null;

    public SnapshotLogSource(Context context) {
        mContext = context;
        // getDir creates the private directory if it does not exist.
        snapshotLogDir = mContext.getDir(SNAPSHOT_PRIVATE_DIR,Context.MODE_PRIVATE);
    }

    @Override
    public String overrideUploadReason() {
        return currentUploadReason;
    }
    @Override
    public synchronized LogFile getNextLogFile() {
        LogFile retval ;
        ZipEntryHandle zeh = getNextZipEntry();
        if (zeh == null) {
            retval = null;
        } else {
            LogType type = null;
            ZipEntry ze = zeh.getEntry();
            // No break, so when an entry name contains several type names, the type that comes
            // last in LogType order wins; if none matches, the entry is labelled SNAPSHOT_LOGS.
            for (LogType t : LogType.values()) {
                if (ze.getName().toLowerCase().contains(t.toString()))
                    type = t;
            }

            if (type == null) {
                type = LogType.SNAPSHOT_LOGS;
            }

            // The entry's own timestamp is used as the log time.
            long logTime = ze.getTime();

            // The entry time is used for both time arguments; ZipEntry.getTime returns -1 when the
            // archive does not record one.
            retval = new LogFile(type, zeh.getInputStream(),logTime,logTime);
        }
        return retval;
    }

    @Override
    public LogType getLogType(){
        return LogType.SNAPSHOT_LOGS;
    }

    private ZipFileHandle getNextZipFile(){
        ZipFileHandle next = null;
        if (zipFileIterator == null){
            File[] filesInDirectory = snapshotLogDir.listFiles(ZIP_FILE_EXTENSION_FILTER);
            // Newest first, so the most recent snapshot is uploaded before older ones.
            Arrays.sort(filesInDirectory, FILE_AGE_COMPARATOR_NEWEST_FIRST);
            zipFileIterator = Arrays.asList(filesInDirectory).iterator();
        }
        while (zipFileIterator.hasNext()){
            File f = zipFileIterator.next();
            try {
                // Example: an archive last modified at 1700 ms gives "CS:SNAPSHOT:1700".
                currentUploadReason =  "CS:SNAPSHOT:" + f.lastModified();
                currentZipFile = new ZipFileHandle(f);
                next = currentZipFile;
                break;
            }catch (Exception e) {
                // Exceptions may occur if there's an issue with the zip file (ie
                // Interrupted snapshot generation, corrupt zipfile). Such a file
                // is skipped and deleted.
                log.error("SnapshotLogSource", "Invalid Zip File--skipping the file" +
                                                " and will queue for deletion.",e);
                // A file that cannot be opened as a zip is removed so it is not retried, and the
                // loop moves on to the next file.
                f.delete();
                currentUploadReason = null;
            }


        }
        return next;
    }

    private InputStream getZipEntryStream(ZipEntry ze) {
        InputStream zeis = null;
        if (currentZipFile != null && ze != null) {
            try {
                // On IOException the stream stays null, and the entry is still returned with a
                // null stream.
                zeis = currentZipFile.getInputStream(ze);
            } catch (IOException e) {
                log.error ("SnapshotLogSource", "Could not get zip entry stream", e);
            }
        }
        return zeis;
    }

    /**
     * Holds the archive that entries was taken from; null means the next loop pass opens a new
     * archive.
     */
    private ZipFileHandle currentZipFile;

    private synchronized  ZipEntryHandle getNextZipEntry(){
        ZipEntryHandle zeh = null;

        // Repeats until an entry is found or no archives are left, passing over empty archives and
        // archives that fail to read.
        while(zeh == null){
            if (currentZipFile == null){
                ZipFile zf = getNextZipFile();
                // A null result means every listed archive has been tried.
                if (zf == null) {
                    // This is the end of the ZipFiles.
                    closeCurrentZipFile();
                    zeh = null;
                    break;
                } else {
                    entries = zf.entries();
                }

            }

            try {
                if (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    InputStream zeis = getZipEntryStream(ze);
                    zeh = new ZipEntryHandle(ze, zeis);
                } else {
                    // An archive whose entries are used up is closed and deleted, and the next
                    // pass opens the following archive.
                    closeCurrentZipFile();
                }
            } catch (Exception ex) {

               // Closing the current zip file on a read error lets the loop
               // move on to the next file instead of retrying the same entries.

               log.error ("SnapshotLogSource",
                       "An error occurred while attempting to read the ZipFile Entry",
                       ex);
               // Closing here also clears entries, so the next pass starts on a new archive
               // instead of retrying the one that failed.
               closeCurrentZipFile();
            }
        }
        return zeh;
    }

   /**
    * This closes and deletes the current zipFile (if it exists).
    * It also consumes any remaining zipEntries at the time.
    */
    public void closeCurrentZipFile(){
        // The archive is closed before it is deleted; the fields are reset even if closing or
        // deleting throws.
        try{
            if (currentZipFile != null){
                currentZipFile.close();
                currentZipFile.getFileHandle().delete();
            }
        } catch (Exception e){
            log.error ("SnapshotLogSource", "Exception while closing Zip File", e);
        }
        currentZipFile = null;
        currentUploadReason = null;
        entries = null;
    }

    private class ZipEntryHandle {
        private final ZipEntry entry;
        private final InputStream bytes;

        public ZipEntryHandle(ZipEntry entry, InputStream bytes) {
            this.entry = entry;
            this.bytes = bytes;
        }

        public ZipEntry getEntry(){
            return entry;
        }

        public InputStream getInputStream() {
            return bytes;
        }
    }

    /**
     * Keeps the File alongside the open archive so that closeCurrentZipFile can delete it.
     */
    private class ZipFileHandle extends ZipFile {
        private final File file;

        public ZipFileHandle(File f) throws ZipException, IOException{
            super(f);
            file = f;
        }
        public File getFileHandle(){ return file ;}

    }

    /**
     * This compares the File's lastModified properties and can either
     * return the oldest first or the newest first.
     */
    private static class FileAgeComparator implements Comparator<File>{
        private final boolean oldestFirst;
        public FileAgeComparator(boolean oldestFirstFlag){
            oldestFirst = oldestFirstFlag;
        }
        @Override
        public int compare(File file1, File file2) {
            // For newest first the arguments are swapped: with times 200 and 100, compare(100,
            // 200) is negative, so the file at 200 sorts first.
            return oldestFirst?
            Long.compare(file1.lastModified(), file2.lastModified()):
            Long.compare(file2.lastModified(), file1.lastModified());
        }
    }
    public static final Comparator<File> FILE_AGE_COMPARATOR_NEWEST_FIRST = new
            FileAgeComparator(false);

    public static final Comparator<File> FILE_AGE_COMPARATOR_OLDEST_FIRST = new
            FileAgeComparator(true);

    public static final FilenameFilter ZIP_FILE_EXTENSION_FILTER =
            new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            // The match ignores case, so "a.ZIP" is accepted as well as "a.zip".
            return filename.toLowerCase().endsWith(".zip");
        }

    };

}
