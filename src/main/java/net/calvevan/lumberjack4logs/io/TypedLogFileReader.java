package net.calvevan.lumberjack4logs.io;

import java.net.URI;

import javax.swing.JOptionPane;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Logger;

/**
 * This abstract class specifies a reader for a certain
 * file type. {@link #tryToRead(URI, int)} serves as a check
 * prior to reading the whole file.
 */
public abstract class TypedLogFileReader {

	private boolean enabled = true;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * @return the type of this reader
	 */
	public abstract String getType();

	
	public abstract boolean tryToRead(URI uri, int maxLines);

	public abstract boolean read(final URI uri, final LoggingFilter filter, final int maxLines);
	
	public boolean readMore(final LoggingFilter filter) {
		// A maxLines of 0 skips the line-by-line first step, so the whole remaining input goes
		// through the parser.
		return read(getURI(), filter, 0); // maxLines = 0 means infinity
	}
	
	/**
	 * Used to indicate that this reader should stop, no matter what.
	 */
	public abstract void stopPlease();
	
	/**
	 * Closes any open file resources.
	 */
	public abstract void close();
	
	/**
	 * @return null or the last URI being read.
	 */
	public abstract URI getURI();
	
	/**
	 * @return the byte length of the last file being read.
	 */
	public abstract long getLastFileLength();
	
	/**
	 * @return true if there is any more content available
	 */
	public abstract boolean hasMore();
	
	/**
	 * If there is any hint found for a reset, this will reset the reader 
	 * in order to restart reading from the beginning of the file.
	 */
	public abstract void reset();

	/**
	 * Check whether a reset is required - that happens if the file
	 * got shorter than half of the length last read.
	 */
	public void checkForReset() {
		// A reset happens only when the file has shrunk below half of the length last read. For
		// example, 1000 bytes last time and 400 now triggers a reset. A current length of 0 never
		// does.
		URI uri = getURI();
		long lastBytes = getLastFileLength();
		if(uri != null && lastBytes > 0) {
			long currBytes = UriHelper.getFileLength(uri);		
			if(currBytes > 0 && currBytes < lastBytes / 2) {
				reset();
			}
		}
	}
	
	/**
	 * The error is reported three ways: as an entry in the logging store, in the log, and in a
	 * modal dialog.
	 */
	protected void showErrorMessage(LoggingEntry lastEntry, Exception ex) {
		URI uri = getURI();
		String filename = uri != null ? uri.toString() : "<unknown>";
		String readerType = getType() != null ? getType() : "<unknown>";
		String msg = "Error in input of type \""+readerType+"\". URI \""+filename+"\" could not be read.";
		appendFatalMessageToLoggingStore(lastEntry, msg, ex);
		Logger.getLogger(this.getClass()).error(msg, ex);
		JOptionPane.showMessageDialog(null, msg, "Error Reading URI", JOptionPane.ERROR_MESSAGE);
	}

	private void appendFatalMessageToLoggingStore(LoggingEntry lastEntry, String msg, Exception ex) {
		URI uri = getURI();
		String filename = uri != null ? uri.toString() : "<unknown>";
		
		// Using the last entry's time stamp places the error entry next to where reading failed;
		// if there is none, the current time is used.
		TimeStamp ts = lastEntry != null ? lastEntry.getExtendedTimeStamp() : new TimeStamp();
        LoggingEntry entry = LogEntryCreator.createLogEntry(ts, "FATAL",
                                                "LumberJack."+getClass().getName(), 
                                                "LumberJack."+Thread.currentThread().getName(), 
                                                "LumberJack", 
                                                "LumberJack - FATAL ERROR:\n\t"+msg,
                                                exception2StringArray(ex));
        entry.setInputFilename(filename);
        LoggingStore.getInstance().appendLoggingEntry(entry);
	}
		
	private String [] exception2StringArray(Exception ex) {
		if(ex == null) {
			return null;
		}
		
		StackTraceElement [] elems = ex.getStackTrace();
		String [] out = new String[elems.length];
		for(int i = 0; i<elems.length; ++i) {
			out[i] = elems[i].toString();
		}
		return out;
	}

}
