package com.amazon.device.logmanager;

import android.content.SharedPreferences;
import android.os.DropBoxManager;

import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieves log files from Dropbox (which were inserted by the native Log Writer binary).
 */
public class LogcatLogSource extends AbstractDropBoxLogSource {

	private static final String HEADER_TIME = "HEADER_TIME";
	private static final DPLogger log = new DPLogger("LogcatLogSource");
	protected static final int MAX_CHARACTERS_PER_TIMESTAMP = 80;

	/**
	 * Constructs a Log Source that captures the writes of the log reader binary to dropbox.
	 * @param logType the type of log to capture.
	 * @param dropBoxManager the dropbox manager to use to capture the logs.
	 * @param logDetPreferences the preferences to use to store the dropbox time index.
	 */
	public LogcatLogSource(final LogType logType, final DropBoxManager dropBoxManager,
			final SharedPreferences logDetPreferences, final boolean onlyNewLogs) {
		super(logType, dropBoxManager, logDetPreferences, onlyNewLogs, "Log.");
	}

	/**
	 * Returns the next non-empty log entry from dropbox, with its start and end timestamps parsed from the entry's
	 * header, or null if there is none.
	 */
	@Override
	public synchronized LogFile getNextLogFile() {

		try {
			final String dropBoxTag = getDropBoxTag();
			while (true) {
				DropBoxManager.Entry entry = mDropBoxManager.getNextEntry(dropBoxTag, mDropBoxTimeIndex);
				if (entry == null) {
					return null;
				} else if ((entry.getFlags() & DropBoxManager.IS_EMPTY) != 0 ) {
					mDropBoxTimeIndex = entry.getTimeMillis();
					entry.close();
					continue;
				} else {
					final InputStream inputStream = entry.getInputStream();
					mDropBoxTimeIndex = entry.getTimeMillis();
					log.debug("getNextLogFile", "Fetched " + dropBoxTag + " entry. DropBoxTimeIndex is "
							+ mDropBoxTimeIndex);
					long earliestTimestamp;
					long latestTimestamp;
					try {
						earliestTimestamp = parseTimeStamp(inputStream);
						latestTimestamp = parseTimeStamp(inputStream);
						if (isFileEmpty(inputStream)) {
							log.debug("getNextLogFile",
									"There was an empty file added to dropbox", "DropBoxTag", getDropBoxTag(),
									"dropboxTimeIndex", mDropBoxTimeIndex);
							entry.close();
							continue;
						}
					} catch (IOException e) {
						log.error("getNextLogFile",
								"Error parsing the log file InputStream", e);
						entry.close();
						return null;
					}
					if (earliestTimestamp < 0) {
						earliestTimestamp = System.currentTimeMillis();
					}
					if (latestTimestamp < earliestTimestamp) {
						latestTimestamp = earliestTimestamp;
					}
					final LogFile output =
							new LogFile(mLogType, inputStream, earliestTimestamp, latestTimestamp);
					saveLastReadTime(mDropBoxTimeIndex);
					return output;
				}
			}					
		} catch (IOException e) {
			log.error("getNextLogFile", "Failed to get DropBox Entry InputStream");
		}
		return null;
	}
	
	private boolean isFileEmpty(InputStream inputStream) throws IOException {
		return inputStream.available() <= 0;
	}


	@Override
	protected String getDropBoxTag() {
		return mDropBoxPrefix + mLogType;
	}

	/**
	 * Reads the timestamp line from the InputStream and parses it into a long. The timestamp
	 * should be format:
	 * HEADER_TIME:{timestamp in milliseconds since epoch}.
	 * @param inputStream the stream to read the timestamp line from.
	 * @return the parsed timestamp, or -1 if the line is not a valid timestamp.
	 * @throws IOException
	 */
	protected long parseTimeStamp(InputStream inputStream) throws IOException {
		long timestamp = -1;
		StringBuilder timestampSb = new StringBuilder(MAX_CHARACTERS_PER_TIMESTAMP);
		int numToRead = 0;
		while (true) {
			int readByte = inputStream.read();
			if (readByte == '\n' || readByte == -1) {
				String input = timestampSb.toString();
				if (!input.startsWith(HEADER_TIME)) {
					log.error("parseTimeStamp",
							"Input stream did not start with a timestamp: " + timestampSb.toString());
					break;
				}
				String[] timestampLine = input.split(":");
				if (timestampLine.length != 2) {
					log.error("parseTimeStamp", "Timestamp missing: " + timestampSb.toString());
					break;
				}
				try {
					timestamp = Long.parseLong(timestampLine[1]);
					break;
				} catch (NumberFormatException nfe) {
					log.error("parseTimeStamp", "Timestamp in log file was not well formed.", nfe);
					break;
				}
			}
			timestampSb.append((char) readByte);

			numToRead++;
			if (numToRead > MAX_CHARACTERS_PER_TIMESTAMP) {
				log.error("parseTimeStamp",
						"Input stream did not start with a timestamp: " + timestampSb.toString());
				break;
			}
		}
		return timestamp;
	}
}
