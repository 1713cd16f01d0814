/*
 * SAX callbacks that gather the fields of log4j XML events and turn each closing event element
 * into a LoggingEntry, appended to the store only when the filter matches. startElement clears the
 * shared text buffer and, for an event, reads its attributes; characters collects text; endElement
 * moves the buffered text into the NDC, message or throwable field, or, at an event's end, builds
 * the entry and clears the fields. Progress is reported once per event from the reader's byte
 * count. The reader must have an open stream when the handler is built, since its URI is read in
 * the constructor.
 */
package net.calvevan.lumberjack4logs.io;

import java.util.StringTokenizer;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to handle the I/O in a SAX-fashion (as opposed to DOM)
 */
class XMLFileHandler extends DefaultHandler {
	private static final String TAG_EVENT = "log4j:event";
	private static final String TAG_MESSAGE = "log4j:message";
	private static final String TAG_NDC = "log4j:NDC";
	private static final String TAG_THROWABLE = "log4j:throwable";

	private final LoggingStore mStore;
	private long            mTimeStamp;
	private int             mPicoSeconds;
	private String          mLevel;
	private String          mCategoryName;
	private String          mNDC;
	private String          mThreadName;
	private String          mMessage;
	private String []       mThrowableStrRep;
	/**
	 * Cleared at every start tag, so at an end tag it holds only the text read since the most
	 * recent start tag.
	 */
	private final StringBuffer mBuf = new StringBuffer();
	private LoggingFilter	mFilter;
	private LoggingEntry	mEntry;
	private StoppableReader mReader;
	private FileProgressListener mProgressListener;
	private long lastFileLength;
	private String inputFilename;

	XMLFileHandler(final LoggingStore store, final LoggingFilter filter, final StoppableReader reader, final FileProgressListener progressListener) {
		mStore = store;
		mFilter = filter;
		mEntry = null;
		mReader = reader;
		mProgressListener = progressListener;
		lastFileLength = 0;
		this.inputFilename = mReader.getUri().toString();
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void characters(char buf [], int offset, int len) {
		mBuf.append(buf, offset, len);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {   
		if(TAG_EVENT.equals(qName)) {
			addEvent();
		} else if (TAG_NDC.equals(qName)) {
			mNDC = mBuf.toString();
		} else if (TAG_MESSAGE.equals(qName)) {
			mMessage = mBuf.toString();
		} else if (TAG_THROWABLE.equals(qName)) {
			// Newlines and tabs both split tokens and empty tokens are skipped; "java.lang.X\n\tat
			// a.B" becomes "java.lang.X" and "\tat a.B", with a tab put back before every token
			// after the first.
			StringTokenizer st = new StringTokenizer(mBuf.toString(), "\n\t");
			mThrowableStrRep = new String[st.countTokens()];
			if (mThrowableStrRep.length > 0) {
				mThrowableStrRep[0] = st.nextToken();
				for (int i = 1; i < mThrowableStrRep.length; i++) {
					mThrowableStrRep[i] = "\t" + st.nextToken();
				}
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
		mBuf.setLength(0);
		if (TAG_EVENT.equals(qName)){           
			mThreadName  = attributes.getValue("thread");
			// The timestamp attribute is required: a missing or non-numeric value throws
			// NumberFormatException, while a missing picos attribute defaults to 0.
			mTimeStamp   = Long.parseLong(attributes.getValue("timestamp"));
			String picos = attributes.getValue("picos");
			mPicoSeconds = picos != null ? Integer.parseInt(picos) : 0;
			mCategoryName= attributes.getValue("logger");
			mLevel       = attributes.getValue("level");
		}
	}

	private void addEvent() {
		TimeStamp tStamp = new TimeStamp(mTimeStamp, mPicoSeconds);
		TimeResolutionHelper.adjustTimeResolution(tStamp);
		mEntry = LogEntryCreator.createLogEntry(tStamp, mLevel, mCategoryName, mThreadName,
									   mNDC, mMessage, mThrowableStrRep);
		mEntry.setInputFilename(inputFilename);
		
		// update the file size progress
		long pos = mReader.getCount();
        // The file length is re-read only once the position passes the known length; with pos 500
        // and a known length of 400 it becomes the larger of 500 and the current size, and the
        // listener gets per mille, so 250 of 1000 reports 250.
        if(pos > this.lastFileLength) {
        	this.lastFileLength = Math.max(pos, UriHelper.getFileLength(mReader.getUri()));
        }
        updateProgressListener(this.lastFileLength, pos, mEntry);
		
		if(mFilter.matches(mEntry)) {
			mStore.appendLoggingEntry(mEntry);
		}
		// Clearing the fields keeps an event without an NDC or throwable from inheriting the
		// previous event's values; mEntry is kept for getLastEntry.
		resetData();
	}

	private void updateProgressListener(long fileSize, long pos, LoggingEntry entry) {
		if(mProgressListener != null) {
			mProgressListener.update((int)(1000.0 * pos / fileSize), entry.getExtendedTimeStamp());
		}
	}

	private void resetData(){
		mTimeStamp = 0L;
		mPicoSeconds = 0;
		mLevel = null;
		mCategoryName = null;
		mNDC = null;
		mThreadName = null;
		mMessage = null;
		mThrowableStrRep = null;
	}

	/**
	 * The entry most recently built, whether or not the filter let it into the store.
	 */
	public LoggingEntry getLastEntry(){
		return mEntry;
	}
	
	public long getLastFileLength() {
		return this.lastFileLength;
	}

}
