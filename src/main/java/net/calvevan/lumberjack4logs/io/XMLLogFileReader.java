/*
 * Reads log4j XML event files, which have no root element, by parsing a small wrapper document
 * that declares the file as an external entity named data. The entity resolver answers that entity
 * with the shared StoppableReader, so the file's text reaches XMLFileHandler through that reader,
 * and the handler feeds events through the filter into the LoggingStore. The reader is created on
 * the first read and reused by later reads, which only switch its file. tryToRead is a cheap check
 * that looks only at the first line.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLLogFileReader extends TypedLogFileReader {
	private StoppableReader reader;
	private long lastFileLength;
	private FileProgressListener progressListener;

	public XMLLogFileReader(FileProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public String getType() {
		return "xml";
	}

	@Override
	public void stopPlease() {
		// Does nothing until read has created the reader.
		if (reader != null) reader.stopPlease("<log4j:event");
	}

	@Override
	public void close() {
		try {
			if (reader != null) {
				// read created the reader with ignore-close switched on; it is switched off here
				// so this close takes effect.
				reader.setIgnoreClose(false);
				reader.close();
			}
		} catch (IOException e) {
		} finally {
			// Cleared even when close throws, so the next read builds a fresh reader.
			reader = null;
		}
	}

	@Override
	public boolean tryToRead(URI uri, int maxLines) {
		boolean matchesLogEventPrefix = false;
		BufferedReader logReader = null;
		
		try {
			logReader = new BufferedReader(new InputStreamReader(new LogInputStream(uri), ConfigHelper.getCharset()));
			
			String line = logReader.readLine();
			
			// Leading whitespace is allowed; an empty file (null line) or an IOException gives
			// false.
			matchesLogEventPrefix = line != null && line.matches("\\s*<log4j:event.*");
		} catch (IOException ioe) {
		} finally {
			if (logReader != null) {
				try { logReader.close(); } catch (IOException ioe) { }
			}
		}
		
		return matchesLogEventPrefix;
	}
	
	@Override
	public boolean read(URI uri, final LoggingFilter filter, int maxLines) {
		boolean fileIsValid = true;
		
		XMLFileHandler handler = null;
		
		StringBuffer xml = new StringBuffer();

		// The log file has no root element, so it is pulled in as an external entity of a wrapping document
		xml.append("<?xml version=\"1.0\" ?>\n");
		xml.append("<!DOCTYPE log4j:eventSet ");
		// The URI text ends the system id, which is what the resolver's endsWith test on that id
		// relies on.
		xml.append("[<!ENTITY data SYSTEM \"file:///" + uri.toString() + "\">]>\n");
		xml.append("<log4j:eventSet version=\"1.2\" ");
		xml.append("xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n");
		xml.append("&data;\n");
		xml.append("</log4j:eventSet>\n");
		
		InputSource src = new InputSource(new StringReader(xml.toString()));

		try {
			LoggingStore logStore = LoggingStore.getInstance();
			
			// The reader is kept between calls; later reads only point it at the new file.
			if (reader == null) {
				reader = new StoppableReader(uri);
				reader.setIgnoreClose(true);
			} else {
				reader.setFile(uri);
			}
			
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			
			xmlReader.setEntityResolver(getEntityResolver(uri));
			
			handler = new XMLFileHandler(logStore, filter, reader, progressListener);

			xmlReader.setContentHandler(handler);
			xmlReader.parse(src);

			// Stored only after a parse that completes without an exception.
			lastFileLength = handler.getLastFileLength();
			
		} catch (Exception ioe) {
			// Any exception, parse errors included, marks the file invalid; the handler's last
			// entry is passed only if the handler was already built.
			showErrorMessage((handler != null)?handler.getLastEntry():null, ioe);
			fileIsValid = false;
		} finally {
			// Each read ends by closing the file, but the reader object is kept for reuse.
			if (reader != null) reader.closeFile();
		}

		return fileIsValid;
	}
	
	private EntityResolver getEntityResolver(final URI uri) {
		return new EntityResolver() {
			@Override
			public InputSource resolveEntity (String pubId, String sysId) {
				// Only the data entity is served from the reader; any other entity returns null,
				// so the parser resolves it itself.
				if (sysId.endsWith(uri.toString())) {
					return new InputSource(reader);
				} else{
					return null; // use default behavior
				}
			}
		};
	}

	@Override
	public URI getURI() {
		// Null before the first read and after close.
		return (reader != null)?reader.getUri():null;
	}

	@Override
	public long getLastFileLength() {
		return lastFileLength;
	}

	@Override
	public boolean hasMore() {
		return (reader != null)?reader.hasMore():false;
	}

	@Override
	public void reset() {
		if (reader != null) {
			reader.resetFile();
			// When no reader exists, the stored length is left unchanged.
			lastFileLength = 0;
		}
	}
}
