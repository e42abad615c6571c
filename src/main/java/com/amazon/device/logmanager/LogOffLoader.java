package com.amazon.device.logmanager;

import com.amazon.dp.logger.DPLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helper that offload the system logs.
 */
public class LogOffLoader {
	private static final DPLogger log = new DPLogger("LogService.LogOffLoader");
	
	/**
	 * The name prefix for the temporary zip file.
	 */
	private static final String TMP_FILE_PREFIX = "tmp_log_";
	
	/**
	 * The file extension for the temporary zip file.
	 */
	private static final String TMP_FILE_SUFFIX = ".tmp";

	/**
	 * The name prefix for the final archive file.
	 */
	private static final String LOG_FILE_PREFIX = "logs_";
    
	/**
	 * The name suffix for the final archive file.
	 */
	private static final String LOG_FILE_SUFFIX = ".zip";

	/**
	 * The size of the copy buffer.
	 */
	private static final int BUFFER_SIZE = 8096;

	/**
	 * The compressed size after which a new offloaded file is started
	 */
	private static final long MAX_FILE_SIZE = 1024 * 1024 * 9;
	
	/**
	 * Archive files are cleared while older than 1 week, or while their count or total size is above the limit.
	 */
	private static final long CLEAR_FILE_COUNT = 4;
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms. This is computed in int arithmetic and fits below the int
	 * maximum.
	 */
	private static final long CLEAR_AFTER_MS = 1000 * 60 * 60 * 24 * 7;
	/**
	 * 1024*1024*20 = 20,971,520 bytes.
	 */
	private static final long CLEAR_DU_BYTES = 1024 * 1024 * 20;
	
	/**
	 * formatter for the zip files.
	 */
    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd.HHmmss.SSS");

	/**
	 * log directory
	 */
	private final File mLogDirectory;
	
	/**
	 * Device serial number used in the archive file names.
	 */
	private final String mDeviceSerialNumber;

	/**
	 * Constructor for the log offloader
	 * @param fileLogDirectory
	 */
	public LogOffLoader(File fileLogDirectory,
			final String pDeviceSerialNumber) {
		mLogDirectory = fileLogDirectory;
		log.info("Offloading Logs to", "Directory", fileLogDirectory.getAbsolutePath());
		// A null or blank serial is replaced so archive names always carry a serial part.
		if(pDeviceSerialNumber == null || pDeviceSerialNumber.trim().isEmpty()) {
			mDeviceSerialNumber = "UNKNOWN_DSN";
		} else {
			mDeviceSerialNumber = pDeviceSerialNumber;
		}

	}

	/**
	 * offload all of the logs to the Log Directory.
	 */
    public Boolean offLoadLogs(final List<LogSource> pReaders) 
    throws IOException
    {
    	return offLoadLogs(pReaders, false);
    }

    public Boolean offLoadLogs(final List<LogSource> pReaders, boolean pClearOldLogs)
    throws IOException
    {
    	File file = null;

    	// Get the total no of logs to be offloaded
    	log.debug("offLoadLogs", "Total no of readers", pReaders.size());
    	ZipOutputStream zos = null;

    	if(pClearOldLogs == true)
    	{
    		try {
    			// Any exception from clearing is logged and the offload still runs.
    			clearOldArchives();
    		}catch(Exception ex) {
    			log.warn("offLoadLogs", "Could not clear old archives for offloading. Will try offload anyway.");
    		}
    	}
    	try {
        	long totalSize = 0;
        	
        	for(LogSource reader: pReaders) {
        		// Snapshot readers are never written into the archive.
        		if(!LogType.SNAPSHOT_LOGS.equals(reader.getLogType())) {
        			// Get the logfilename from LogtypeName
        			log.debug("offLoadLogs", "zipping logs of type", reader.getLogType().toString());
        			ZipEntry entry = null;
        			int index = 0;
        			final String logFileName = reader.getLogType().toString();

        			while(true){
        				final LogFile logFile = reader.getNextLogFile();
        				if(logFile == null) {
        					log.debug("offLoadLogs", "zipping completed for log type", reader.getLogType().toString());
        					break;
        				}

        				// The first archive is created lazily. If no reader yields a file, nothing
        				// is created, the finally block skips renaming, and the result is true.
        				if(file == null) {
        					file = createTempFile();
        					zos = getNextZipStream(file);
        				}

        				// Create a entry for the name based on the accept file type
        				final String entryName = logFileName + (++index);
        				entry = new ZipEntry(entryName);

        				zos.putNextEntry(entry);
        				byte[] buffer = new byte[BUFFER_SIZE];
        				int count;
        				while((count=logFile.getInputStream().read(buffer, 0, BUFFER_SIZE)) != -1)
        				{
        					zos.write(buffer, 0, count);
        				}

        				// close the zip entry
        				zos.closeEntry();

        				// Finish this file and get ready for the next file.
        				totalSize += entry.getCompressedSize();
        				// The compressed size is known only after closeEntry, so the check runs
        				// after the whole entry is written. An archive can pass 9 MiB (9,437,184
        				// bytes) by up to its last entry. The next archive is opened with the next
        				// log file, so no archive is left empty.
        				if(totalSize >= MAX_FILE_SIZE) {
        					totalSize = 0;
        					zos.close();
        					file = null;
        				}
        			}
        		}
        	}
        } catch(IOException ex) {
        	log.debug("offLoadLogs","Exception while writing to file", ex.getMessage());
        	throw ex;
        } finally {
        	// This runs even when an IOException is propagating. A false return here replaces that
        	// exception.
        	if(zos!= null) {
        		zos.close();
        		if(!renameFiles()) {
        			return false;
        		}
        	}
        }
        	
		return true;
    }

    /**
     * Creates the file for the next temporary archive.
     */
    private File createTempFile() {
    	final File logFile = new File(mLogDirectory,
                String.format("%s%s_%s%s",TMP_FILE_PREFIX,
                		mDeviceSerialNumber, DATE_FORMAT.format(new Date()),
                		TMP_FILE_SUFFIX));
    	log.debug("createTempFile", "Creating file", logFile.getAbsolutePath());
    	logFile.getParentFile().mkdirs();
    	return logFile;
    }

    private ZipOutputStream getNextZipStream(final File pTmpLogFile)
    throws IOException
    {
    	log.debug("getNextZipStream", "Creating stream for", pTmpLogFile.getAbsolutePath());
    	final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pTmpLogFile));
    	zos.setLevel(Deflater.BEST_COMPRESSION);
    	zos.setMethod(ZipOutputStream.DEFLATED);
    	return zos;
    }

    private boolean renameFiles()
    {
    	boolean blnReturn = false;
    	
    	// Every file starting with the temp prefix in the directory is renamed, including ones
    	// this call did not create. A null list makes the result false.
    	final List<File> listTmpFiles = getTmpFileList(mLogDirectory);
    	
    	if(listTmpFiles != null)
		{
    		int nCount = 0;
    		File fileTemp = null;
			for(File file: listTmpFiles)
			{
				final String strName = file.getName();
				nCount++;


                // For example, "tmp_log_X_time.tmp" as the first of 2 becomes
                // "logs_X_time_1_of_2.zip".
                final String filename = constructNewFileName(strName, nCount, listTmpFiles.size());

                fileTemp = new File(mLogDirectory, filename);

                fileTemp.getParentFile().mkdirs();
                
				if(file.renameTo(fileTemp))
				{
					// no op since every thing works
				}
				else
				{
					log.warn("RenameLogFile", "Unable to rename logfile", "OldFile",file.getAbsolutePath(), "NewFile", fileTemp.getAbsolutePath());
					// Renaming stops at the first failure. Files already renamed keep their new
					// names.
					return false;
				}
				
			}
    		blnReturn = true;
		}
        else{
        	log.warn("RenameLogFile", "No files fould in the " +  mLogDirectory.getPath() +  " directory");
		}
    	
    	return blnReturn;
    }

    private String constructNewFileName(String pStrTempFileName, int nCount, int pListSize)
    {
    	String strNewName = pStrTempFileName.replace(TMP_FILE_PREFIX, LOG_FILE_PREFIX);
		strNewName = strNewName.replace(
                TMP_FILE_SUFFIX, String.format("_%d_of_%d%s",nCount, pListSize, LOG_FILE_SUFFIX));
		return strNewName;
    }
    
    private List<File> getTmpFileList(File fileTmpLogsDir)
    {
    	LinkedList<File> lstFiles = null;
    	
    	if(fileTmpLogsDir != null)
    	{
    		final File[] arrFiles = fileTmpLogsDir.listFiles();
    	
    		// An empty or unlistable directory yields null rather than an empty list.
    		if(arrFiles == null || arrFiles.length == 0)
    		{
    			log.debug("getTmpFileList", "No log files fetched", "Directory", fileTmpLogsDir.getAbsolutePath());
    		}
    		else
    		{
    			lstFiles = new LinkedList<File>();
    			
    			for(File file:arrFiles)
    			{
                    log.debug("getTmpFileList", "File", file.getAbsolutePath());
    				// Found a log file
    				if(file.getName().startsWith(TMP_FILE_PREFIX)) {
    					// addFirst reverses the order returned by listFiles, and that order is
    					// itself unspecified.
    					lstFiles.addFirst(file);
    				}
    			}

    		}	
    	}
    	
    	return lstFiles;
    }

    private void clearOldArchives() {
		// Clear the oldest files while any file is too old or the size or count limit is exceeded.
		if(mLogDirectory.exists())
		{
			File[] filesInDirectory = mLogDirectory.listFiles(SnapshotLogSource.ZIP_FILE_EXTENSION_FILTER);

			// Make sure the files are sorted in date order as this forces pruning out the oldest
			// files first
			Arrays.sort(filesInDirectory, SnapshotLogSource.FILE_AGE_COMPARATOR_OLDEST_FIRST);

			int numLeft = filesInDirectory.length;
			int fileDU = 0;
			// Sizes are summed as int.
			for (File logFile : filesInDirectory) { fileDU = fileDU + (int)logFile.length(); }
			
			for (File logFile : filesInDirectory) {
			     	
				     // Files are oldest first, so the loop stops at the first file that is recent
				     // enough while size and count are both within limits. For example, six recent
				     // small archives lose the two oldest and leave four.
				     if (logFile.lastModified() < System.currentTimeMillis() - CLEAR_AFTER_MS ||
			    		fileDU > CLEAR_DU_BYTES ||
			    		numLeft > CLEAR_FILE_COUNT)
			     	{
			    		// The totals drop even when delete fails, so a failed delete still counts
			    		// toward the limits.
			    		fileDU = fileDU - (int)logFile.length();
			    		numLeft--;
			    		if (!logFile.delete())
			    		{
			    			log.warn("clearOldArchives", "Could not delete snapshot file", "Filename", logFile.getName());
			    		}
			     	}
			    	 else
			    	 {
			    		 // We have either reached enough files to process or enough space been reclaimed.
			    		 // This is because we have sorted the list of files in age order (starting with oldest first).
			    		 break;
			    	 }
			}
		}
	 }

}
