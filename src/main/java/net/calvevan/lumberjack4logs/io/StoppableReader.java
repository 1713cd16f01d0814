package net.calvevan.lumberjack4logs.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;

import net.calvevan.lumberjack4logs2.config.ConfigHelper;

/**
 * The StoppableReader delegates to a underlying {@link LogInputStream}.
 * It can be told to stop when a certain char array was encountered.
 */
public class StoppableReader extends Reader {
	private URI uri;
	private LogInputStream logInStream;
	private BufferedReader buffReader;
	private volatile boolean stopFlag;
	private boolean stopped;
	private char [] startSample;
	private StringBuilder moreBuffer = new StringBuilder();
	private StringReader moreReader;
	private boolean ignoreClose;
	
	/**
	 * Constructs a StoppableReader on an URI. Creates a underlying
	 * LogInputStream in order to read from the specified URI.
	 * 
	 * @param uri the URI to read from.
	 * @throws IOException if the specified URI cannot be read.
	 */
	public StoppableReader(final URI uri) throws IOException {
		initialize(uri, false);
	}
	
	/**
	 * Clears the previous content of the StoppableReader
	 * and instead starts reading the new URI specified
	 * as a parameters. 
	 * 
	 * @param uri the URI to read from.
	 * @throws IOException if the specified URI cannot be read.
	 */
	public void setFile(final URI uri) throws IOException {
		// Passing the same URI keeps the open stream and only re-points it; a different URI, or a
		// closed reader, opens a new stream and reader. this.uri must already be set, which the
		// constructor guarantees.
		initialize(uri, this.uri.equals(uri) && logInStream != null);
	}

	private void initialize(final URI uri, final boolean useOldInputStream) throws IOException {
		this.uri = uri;
		this.stopFlag = false;		
		this.stopped = false;
		startSample = null;
		
		// When the old stream is reused, the BufferedReader and anything it already buffered from
		// that stream are kept as well.
		if(useOldInputStream) {
			logInStream.setUri(uri);
		} else {
			logInStream = new LogInputStream(uri);
			buffReader = new BufferedReader(
				new InputStreamReader(logInStream, ConfigHelper.getCharset()));
		}
		
		// chars held back by the last stop are delivered first
		moreReader = new StringReader(moreBuffer.toString());
		moreBuffer.setLength(0);
	}

	/**
	 * In case setIgnoreClose(true) was called, the
	 * {@link #close()} will be ignored until
	 * setIgnoreClose(false) is called.
	 * 
	 * @param ignoreClose if true, {@link #close()} calls will be ignored.
	 */
	public void setIgnoreClose(boolean ignoreClose) {
		this.ignoreClose  = ignoreClose;
	}
	
	/**
	 * Closes the file of the underlying input stream.
	 */
	public void closeFile() {
		if(logInStream != null) {
			logInStream.closeFile();
		}
	}
	
	/**
	 * Sets the markup to stop reading before the next event.
	 * 
	 * @param startTag if not null, the char sequence specified here
	 * enforces a stop before reading to the end of file. If
	 * null, we will read till the end of file.
	 */
	public void stopPlease(String startTag) {
		// A null tag disables stop checking, so read() then only ends at end of input. The sample
		// is set first, so a reading thread that sees the flag also sees its sample.
		this.startSample = startTag != null ? startTag.toCharArray() : null;
		this.stopFlag = startTag != null;
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Once stopped, the reader keeps returning -1 until initialize runs again through setFile.
		if(stopped) {
			return -1; // immediate stop - this stream is invalid now.
		}
		
		// read more
		int mRead = Math.max(0, moreReader.read(cbuf, off, len));
		int bRead = buffReader.read(cbuf, (off+mRead), (len-mRead));
		// If both sources are empty, bRead is passed through, so the caller sees -1 at end of
		// input rather than 0.
		int tRead = mRead > 0 ? (bRead > 0 ? (mRead+bRead) : mRead) : bRead;
		
		// check if we have to stop
		return (tRead - (this.stopFlag && tRead > 0 ? checkStop(cbuf, off, tRead) : 0));
	}

	/**
	 * Searches the read chars backwards for the stop sample. On a hit
	 * the reader is marked as stopped and the chars from the hit on
	 * are held back for the next file.
	 * 
	 * @param cbuf the buffer holding the read chars
	 * @param off the offset of the read chars in the buffer
	 * @param bRead the number of read chars
	 * 
	 * @return the number of chars held back
	 */
	private int checkStop(final char[] cbuf, final int off, final int bRead) {
		// multiple iterations to check for the stop tag
		for (int i = bRead-startSample.length; i >= 0 ; --i) {
			// check if the current start index if a hit or not
			stopped = true;		
			for(int j = 0; j < startSample.length; ++j) {
				if(startSample[j] != cbuf[off + i + j]) {
					stopped = false;
					break;
				}
			}
			
			// if we stopped here
			if(stopped) {
				for(int j = i; j < bRead; ++j) {
					this.moreBuffer.append(cbuf[off + j]);
				}				
				break; // stop search here
			}
		}
		
		// This returns the whole buffer length, not just the chars appended here; it is 0 when
		// there was no hit because initialize empties the buffer.
		return this.moreBuffer.length();
	}

	@Override
	public void close() throws IOException {
		// While ignoreClose is set, close() leaves the stream and reader untouched.
		if(ignoreClose) {
			return; // ignore for now
		}
		
		if(buffReader != null) {
			buffReader.close();
		}
		buffReader = null;
		logInStream = null;
	}

	
	public URI getUri() {
		return logInStream !=  null ? logInStream.getUri() : null;
	}
	
	/**
	 * Used for the progress monitor. 
	 * 
	 * @return the count of the underlying input stream, or 0 if there is none.
	 */
    public long getCount() {
    	return logInStream == null ? 0 : logInStream.getCount();
    }
    
    public boolean hasMore() {
    	return logInStream != null ? logInStream.hasMore() : false;
    }

	public void resetFile() {
		if(logInStream != null) {
			try {
				logInStream.resetFile();
			} catch (IOException e) {
				// ignore here
			}
		}
	}

}
