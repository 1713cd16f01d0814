package net.calvevan.lumberjack4logs.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

/**
 * This reader reads log4j files that do not have any 
 * special XML or other structure but rather are organized
 * in a plain text format.
 */
public class TextLogFileReader extends TypedLogFileReader {

	/**
	 * trialParser is a separate instance, so that probing a file in tryToRead does not disturb the
	 * state of the parser used for reading.
	 */
	private PlainTextParser trialParser;
	private PlainTextParser parser;
	
	private volatile boolean stopFlag;
	
	private LogInputStream logInStream;
	private BufferedReader buffReader;

	private FileProgressListener progressListener;
	private long lastFileLength;

	public TextLogFileReader(PlainTextParser parser, FileProgressListener progressListener) {
		this.parser = parser;
		this.progressListener = progressListener;
	}

	/**
	 * @return the parser type for this reader
	 */
	@Override
	public String getType() {
		return "txt-"+(parser != null ? parser.getTitle() : "???");
	}

	@Override
	public void stopPlease() {
		stopFlag = true;
	}

	@Override
	public void close() {
		try {
			if(buffReader != null) {
				buffReader.close();
			}
		} catch (IOException ex) {
			// ignore here
		} finally {
			buffReader = null;
			logInStream = null;
		}	
	}

	@Override
	public boolean tryToRead(URI uri, int maxLines) {
		BufferedReader sr = null;
		boolean result = false;
		// The trial parser is reset on every probe so that lines from an earlier probe do not
		// count toward this one.
		PlainTextParser trialParser = getTrialParser();
		trialParser.reset(uri.toString());
		
		try {
			// open reader
			LogInputStream lis = new LogInputStream(uri);
			// The probe decodes with the same charset as read().
			sr = new BufferedReader(new InputStreamReader(lis, ConfigHelper.getCharset()));
			
			// skip lines
			int j = 0;
			String line = sr.readLine();
			while(line != null && j < maxLines) {
				line = sr.readLine();
				++j;
			}
			
			// search for non-empty line for checking
			while(line != null && line.trim().isEmpty()) {
				line = sr.readLine();
			}
			
			// check if found
			if(line != null && !line.trim().isEmpty()) {
				result = trialParser.isFirstLineAppropriate(line);
			}			
		} catch (IOException ex) {
			// IO error = unusable
			result = false; 
		} finally {
			if(sr != null) {
				try {
					sr.close();
				} catch (IOException ex) {
					// ignore here
				}
			}
		}
		
		return result;
	}

	private PlainTextParser getTrialParser() {
		if(trialParser == null) {
			try {
				trialParser = (PlainTextParser) parser.getClass().newInstance();
			} catch (Exception ex) {
				// ignore here: if this goes wrong we use the original parser
			}
		}
		
		// If a fresh instance cannot be made, the main parser is used for probing. close() then
		// drops the open stream, so the next read() resets the parser and starts again.
		if(trialParser == null) {
			close(); // reopen reader.
			return parser;
		}
		
		return trialParser;
	}

	@Override
	public boolean read(final URI uri, final LoggingFilter filter, final int maxLines) {
		stopFlag = false;
		boolean isOK = true;	
		LoggingEntry entry = null;
		
		try {			
			// file open? reset parser
			final String pathname = uri.toString();
			
			// The parser is reset only when a new stream is opened. On a continued read, the
			// parser keeps its partial state and the stream is only re-pointed.
			if(buffReader == null || logInStream == null){
				parser.reset(pathname);
				logInStream = new LogInputStream(uri);
				buffReader = new BufferedReader(new InputStreamReader(logInStream, ConfigHelper.getCharset()));
			} else {
				logInStream.setUri(uri);
			}
			final LoggingStore store = LoggingStore.getInstance();
			
			// step 1: skip empty lines in the beginning as they do not provide any information
			boolean skipEmptyLines = true;
			boolean keepGoing = true;
			
			// In step 1, each of the first maxLines lines becomes its own entry without going
			// through the parser. With maxLines 0, this loop is skipped.
			for(int i = 0; !stopFlag && keepGoing && i < maxLines; ++i) {
				// create entry
				String line = buffReader.readLine();
				if(skipEmptyLines && line != null && line.trim().isEmpty()) {
					continue; // read another one
				}
				// At end of input there is no line, and no entry is made.
				if(line == null) {
					keepGoing = false;
					break;
				}
				entry = LogEntryCreator.createLogEntry(line);
				entry.setInputFilename(pathname);
				
				// append entry
				if(filter.matches(entry)) {
					store.appendLoggingEntry(entry);
				}
			}

			// step 2: parse till the end
			this.lastFileLength = 0;
            while(!stopFlag && keepGoing) {
            	String line = buffReader.readLine();
            	if(skipEmptyLines && line != null && line.trim().isEmpty()) {
            		continue; // read another one
            	}
            	// After the first non-empty line, empty lines are passed to the parser, because
            	// they can belong to a multi-line entry.
            	skipEmptyLines = false;
            	// A null line at end of input is still given to the parser so it can release its
            	// last pending entry.
            	isOK = parser.addLine(line);
            	entry = parser.getEntry();
            	
            	// is there an entry ready for appending?
	        	while(entry != null) {
	        		// update entry
	        		entry.setInputFilename(pathname);	        	
		            long count = logInStream.getCount();
		            if(count > this.lastFileLength) {
		            	// The length is looked up again only when the read position passes the
		            	// last known length, which covers files that keep growing.
		            	this.lastFileLength = Math.max(count, UriHelper.getFileLength(uri));
		            }
		            updateProgressListener(this.lastFileLength, count, entry);
		        		
					if(filter.matches(entry)) {
	            		store.appendLoggingEntry(entry);
	            	}
					entry = parser.getEntry();
	        	}
	        	
	        	// next iteration
	        	keepGoing = line != null;
            }
            
		} catch (IOException ex) {
			showErrorMessage(entry, ex);
			isOK = false;
		} finally {
			// Only the file is closed; the reader objects stay in place so a later call can
			// continue from the same stream.
			if(logInStream != null) {
				logInStream.closeFile();
			}
		}

		return isOK;
	}
	
	private void updateProgressListener(long fileSize, long pos, LoggingEntry entry) {
		if(progressListener != null) {
			// The progress is in tenths of a percent: position 500 of 2000 bytes gives 250.
			progressListener.update((int)(1000.0 * pos / fileSize), entry.getExtendedTimeStamp());
		}
	}

	@Override
	public URI getURI() {
		return logInStream !=  null ? logInStream.getUri() : null;
	}

	@Override
	public long getLastFileLength() {
		return lastFileLength;
	}

	@Override
	public boolean hasMore() {
		return logInStream !=  null ? logInStream.hasMore() : false;
	}

	@Override
	public void reset() {
		if(logInStream != null) {
			try {
				logInStream.resetFile();
				this.lastFileLength = 0;
			} catch (IOException ex) {
				// ignore here
			}
		}
		
	}

}
