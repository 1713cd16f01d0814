/*
 * Reads a log file of Java-serialized objects, either LoggingEntry objects or log4j LoggingEvents
 * converted through LogEntryCreator, tags each entry with its source URI and appends the entries
 * the filter accepts to the shared LoggingStore. tryToRead checks the first object on a throwaway
 * stream, while read keeps its pair of streams across calls and closes only the file at the end,
 * so hasMore, getURI and reset still work afterwards. stopPlease ends a running read at the next
 * object, and close drops both streams so the next read rebuilds them.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;

import org.apache.log4j.spi.LoggingEvent;

public class BinaryLogFileReader extends TypedLogFileReader {

    /**
     * Volatile so a stop request from another thread is seen by the read loop; read clears it on
     * entry, so a request made before read starts is lost.
     */
    private volatile boolean stopFlag = false;
    private LogInputStream logInStream;
    private ObjectInputStream objInStream;
    private FileProgressListener progressListener = null;
    /**
     * Denominator of the progress value; zeroed at the start of each read and by a successful
     * reset.
     */
    private long lastFileLength;
        
    public BinaryLogFileReader(FileProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public String getType() {
        return "bin";
    }

    @Override
    public void stopPlease() {
        stopFlag = true;
    }

    @Override
    public void close() {
        try {
            if (objInStream != null) {
                objInStream.close();
            }
        } catch (IOException ex) {
            // ignore
        } finally {
            objInStream = null;
            logInStream = null;
        }
    }

    @Override
    public boolean tryToRead(URI uri, int maxLines) {
        boolean result = false;
        ObjectInputStream probeStream = null;
        try {
            // A separate stream leaves the reader's own streams untouched; any failure while
            // opening or deserializing, such as a file that is not serialized data, falls to the
            // catch and gives false.
            probeStream = Slurper.createObjectInputStream(new LogInputStream(uri));
            Object obj = probeStream.readObject();
            result = obj instanceof LoggingEntry || obj instanceof LoggingEvent;
        } catch (Exception ex) {
            // ignore
        } finally {
            if (probeStream != null) {
                try {
                    probeStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        return result;
    }

    @Override
    public boolean read(URI uri, LoggingFilter filter, int maxLines) {
        stopFlag = false;
        boolean result = true;
        LoggingEntry entry = null; 
        try {
            LoggingStore store = LoggingStore.getInstance();
            // The first read builds both streams; later reads reuse the object stream and only
            // point the existing LogInputStream at the new URI through setUri.
            if (objInStream == null || logInStream == null) {
                logInStream = new LogInputStream(uri);
                objInStream = Slurper.createObjectInputStream(logInStream);
            } else {
                logInStream.setUri(uri);
            }
            String filePrefix = uri.toString();
            boolean first = true;
            boolean bin4LogFormat = false;
            long fileCount;
            lastFileLength = 0;
            while (!stopFlag) {
                Object obj = objInStream.readObject();
                // Only the first object sets the format; a later object of the other type fails
                // its cast, which the general catch reports, and read returns false.
                if (first) {
                    bin4LogFormat = obj instanceof LoggingEntry;
                    first = false;
                }
                if (bin4LogFormat) {
                    entry = (LoggingEntry) obj;
                    TimeResolutionHelper.adjustTimeResolution(entry.getExtendedTimeStamp());
                } else {
                    entry = LogEntryCreator.createLogEntry((LoggingEvent) obj);
                }
                entry.setInputFilename(filePrefix);
                // Bytes consumed so far; the file length is queried again only once the count
                // passes the known length, and the max keeps the denominator at or above the
                // count, e.g. count 5000 with known length 4000 and file length 8000 gives 8000.
                fileCount = logInStream.getCount();
                if (fileCount > lastFileLength) {
                    lastFileLength = Math.max(fileCount, UriHelper.getFileLength(uri));
                }
                updateProgressListener(lastFileLength, fileCount, entry);
                if (filter.matches(entry)) {
                    store.appendLoggingEntry(entry);
                }
            }
        } catch (EOFException ex) {
            // end of file reached
        } catch (Exception ex) {
            // entry is still null when the failure comes before the first object is read.
            showErrorMessage(entry, ex);
            result = false;
        } finally {
           if (logInStream != null) {
               logInStream.closeFile();
           }
        }
      return result;
 }
        
    private void updateProgressListener(long fileSize, long fileCount, LoggingEntry entry) {
        if (progressListener != null) {
            // Thousandths of the file read: 250 of 1000 bytes gives 250.
            progressListener.update((int) (1000.0 * fileCount / fileSize), entry.getExtendedTimeStamp());
        }
    }
    
    @Override
    public URI getURI() {
        return (logInStream != null) ? logInStream.getUri() : null;
    }

    @Override
    public long getLastFileLength() {
        return lastFileLength;
    }

    @Override
    public boolean hasMore() {
        return (logInStream != null) ? logInStream.hasMore() : false;
    }
    
    @Override
    public void reset() {
        if (logInStream != null) {
            try {
                // lastFileLength is zeroed only when the rewind succeeds.
                logInStream.resetFile();
                lastFileLength = 0;
            } catch (IOException ex) {
                // ignore this exception
            }
        }
    }
}
