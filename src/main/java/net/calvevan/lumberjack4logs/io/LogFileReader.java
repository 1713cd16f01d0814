/*
 * A single daemon worker thread, created and started by the first getInstance call, loads log
 * files and later reads newly appended data from files already loaded. triggerTask stores the
 * URIs, filter and progress listener and raises hasWork. run polls that flag every 250 ms and
 * calls doWork, which either opens the given URIs (loadNew, then cleanupReaders to merge the
 * result into lastReaders) or, when the URIs are null, asks each enabled reader in lastReaders for
 * more (loadMore). A reader is chosen for each URI by its extension first, then by probing binary,
 * XML and every text parser with a growing count of skipped lines. stopPlease, called from another
 * thread, sets stopFlag and reaches the reader held in currentReader.
 */
package net.calvevan.lumberjack4logs.io;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;

import net.calvevan.lumberjack4logs.filter.AlwaysTrueFilter;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;

import org.apache.log4j.Logger;

public class LogFileReader extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(LogFileReader.class);

	/**
	 * Default limit on leading lines a text parser may skip while probing; parsers that implement
	 * PlainTextParser2 supply their own limit.
	 */
	static final int MAX_LINES_TO_SKIP = 5;

	/**
	 * Shared empty array, so lastReaders is never null and loops over it need no null check.
	 */
	private static final TypedLogFileReader[] EMPTY_READERS = new TypedLogFileReader[] {};

	/**
	 * Parsers kept in plugin order, which is the order readFile probes them in when the extension
	 * gives no match.
	 */
	private static List<PlainTextParser> textParsers;
	private static Map<String, PlainTextParser> textParserExtensions;
	static
	{
		initializeTextParsers();
	}

	/**
	 * Created on the first getInstance call; there is no other way to obtain an instance.
	 */
	private static LogFileReader instance;

	/**
	 * Readers kept from earlier loads; loadMore continues them, and the public state methods let
	 * callers enable, disable or drop them by URI string.
	 */
	private TypedLogFileReader[] lastReaders;
	/**
	 * Reader being created or read from; provideReader reuses it when the type matches, and
	 * stopPlease forwards to it.
	 */
	private TypedLogFileReader currentReader;

	/**
	 * Null means the pending task is "read more from lastReaders" rather than "open these URIs".
	 */
	private URI[] currentUris;
	private LoggingFilter currentFilter;

	private FileProgressListener progressListener;
	/**
	 * Both flags are volatile because callers set them on their own thread while the worker thread
	 * reads and clears them.
	 */
	private volatile boolean stopFlag;
	private volatile boolean hasWork;

	/**
	 * Extensions are trimmed and lower-cased, as readFile looks them up by a lower-cased suffix.
	 * A parser without an extension is only found by probing.
	 */
	private static void initializeTextParsers()
	{
		textParsers = new ArrayList<PlainTextParser>();
		textParserExtensions = new HashMap<String, PlainTextParser>();
		for (PlainTextParser parser : PluginLoader.getInstance().getPlugins())
			textParsers.add(parser);
		for (PlainTextParser parser : textParsers)
		{
			String s = parser.getFileExtension();
			if (s != null && s.trim().length() > 0)
				textParserExtensions.put(s.trim().toLowerCase(Locale.ROOT), parser);
		}
	}

	{
		// Instance initializer, run before the constructor body.
		lastReaders = EMPTY_READERS;
	}

	public List<String> getReaderFiles()
	{
		List<String> list = new ArrayList<String>();
		for (TypedLogFileReader reader : lastReaders)
			list.add(reader.getURI().toString());

		return list;
	}

	/**
	 * A LinkedHashMap keeps entries in lastReaders order; equal URI strings collapse into one
	 * entry.
	 */
	public Map<String, Boolean> getReaderStates()
	{
		Map<String, Boolean> map = new LinkedHashMap<String, Boolean>();
		for (TypedLogFileReader reader : lastReaders)
			map.put(reader.getURI().toString(), reader.isEnabled());

		return map;
	}

	/**
	 * Readers whose URI string is not a key in the map keep their current enabled state.
	 */
	public void setReaderStates(Map<String, Boolean> map)
	{
		for (TypedLogFileReader reader : lastReaders)
		{
			String s = reader.getURI().toString();
			if (map.containsKey(s))
				reader.setEnabled(map.get(s));
		}
	}

	/**
	 * Closes and drops every reader whose URI string is in the list, then compacts the array. With
	 * three readers and one match, resultSize ends at 2 and the two survivors keep their order; if
	 * none survive, the shared empty array is used.
	 */
	public void forgetReaders(List<String> docsToBeRemoved)
	{
		int resultSize = lastReaders.length;
		for (int i = 0; i < lastReaders.length; i++)
		{
			if (docsToBeRemoved.contains(lastReaders[i].getURI().toString()))
			{
				lastReaders[i].close();
				lastReaders[i] = null;
				resultSize--;
			}
		}

		if (resultSize > 0)
		{
			TypedLogFileReader[] result = new TypedLogFileReader[resultSize];

			int j = 0;
			for (int i = 0; i < lastReaders.length; i++)
			{
				if (lastReaders[i] != null)
				{
					result[j] = lastReaders[i];
					j++;
				}
			}
			lastReaders = result;
		}

		else
		{
			lastReaders = EMPTY_READERS;
		}
	}

	/**
	 * Closes every reader, then empties the list.
	 */
	public void forgetReaders()
	{
		for (int i = 0; i < lastReaders.length; i++)
		{
			lastReaders[i].close();
		}

		lastReaders = EMPTY_READERS;
	}

	public static LogFileReader getInstance()
	{
		if (instance == null)
		{
			instance = new LogFileReader();
			instance.start();
		}
		return instance;
	}

	private LogFileReader()
	{
		// A daemon thread does not keep the JVM alive, which matters because run never returns.
		this.setDaemon(true);
	}

	/**
	 * Ignored while a task is pending or running, so a second call does not replace the first.
	 * Null URIs ask for more data from the existing readers, and a null filter is replaced by one
	 * that accepts every entry.
	 */
	public void triggerTask(URI[] uris, LoggingFilter filter, FileProgressListener progListener)
	{
		if (!this.hasWork)
		{
			this.currentReader = null;
			this.currentUris = uris;
			this.currentFilter = filter == null ? new AlwaysTrueFilter() : filter;
			this.progressListener = progListener;
			this.stopFlag = false;
			this.hasWork = true;
		}
	}

	public boolean isBusy()
	{
		return this.hasWork;
	}

	@Override
	public void run()
	{
		while (true)
		{
			if (this.hasWork)
			{
				this.doWork();
				// hasWork is cleared only after doWork returns, so isBusy stays true for the whole
				// task.
				this.hasWork = false;
			}
			try
			{
				sleep(250L);
			}
			catch (InterruptedException e)
			{
				// cant help, sorry
			}
		}
	}

	private void doWork()
	{
		if (this.currentUris != null)
			this.cleanupReaders(this.loadNew());
		else
			this.loadMore();
	}

	/**
	 * readFile leaves currentReader set when a file was read and null when it failed. Clearing it
	 * after each success makes provideReader create a fresh reader for the next URI instead of
	 * reusing this one. On stop, the readers opened so far are returned.
	 */
	private TypedLogFileReader[] loadNew()
	{
		List<TypedLogFileReader> result = new ArrayList<TypedLogFileReader>();
		for (int i = 0; i < this.currentUris.length; i++)
		{
			this.readFile(this.currentUris[i], this.currentFilter);
			if (this.currentReader != null)
			{
				this.currentReader.setEnabled(true);
				result.add(this.currentReader);
				this.currentReader = null;
			}

			if (this.stopFlag)
				return result.toArray(new TypedLogFileReader[result.size()]);
		}

		return result.toArray(new TypedLogFileReader[result.size()]);
	}

	/**
	 * Only enabled readers are asked; checkForReset runs before hasMore, as in hasMore below. On
	 * stop, currentReader is left set and the loop returns at once.
	 */
	private void loadMore()
	{
		for (int i = 0; i < this.lastReaders.length; i++)
		{
			this.currentReader = this.lastReaders[i];
			if (this.currentReader.isEnabled())
			{
				this.currentReader.checkForReset();
				if (this.currentReader.hasMore())
					this.readMore(this.currentFilter);
			}

			if (this.stopFlag)
				return;

			this.currentReader = null;
		}
	}

	/**
	 * Old readers whose URI is not being reloaded are kept first, then the new ones are appended.
	 * For example, last [a, b] and new [b] give [a, b(new)], and the old b is closed. Both input
	 * arrays are emptied.
	 */
	private void cleanupReaders(TypedLogFileReader[] newReaders)
	{
		List<TypedLogFileReader> result = new ArrayList<TypedLogFileReader>();

		// Find lastReaders that are still "in duty":
		for (int i = 0; i < this.lastReaders.length; i++)
		{
			if (this.lastReaders[i] != null && this.lastReaders[i].getURI() != null)
			{
				String uriStr = this.lastReaders[i].getURI().toString();
				boolean inDuty = true;
				for (TypedLogFileReader reader : newReaders)
				{
					if (reader != null && reader.getURI() != null && uriStr.equals(reader.getURI().toString()))
					{
						inDuty = false;
						break;
					}
				}
				if (inDuty)
				{
					result.add(this.lastReaders[i]);
				}
				else
				{	// the last reader of this label has just been overwritten by a newer reader of the same file. Dispose it.
					this.lastReaders[i].close();
				}
			}
			this.lastReaders[i] = null;
		}

		// Add the new readers:
		for (int i = 0; i < newReaders.length; i++)
		{
			if (newReaders[i] != null && newReaders[i].getURI() != null)
			{
				result.add(newReaders[i]);
			}
			newReaders[i] = null;
		}

		this.lastReaders = result.isEmpty() ? EMPTY_READERS : result.toArray(new TypedLogFileReader[result.size()]);
	}

	/**
	 * stopFlag is only checked between files, so the reader in use is also asked to stop.
	 */
	public void stopPlease()
	{
		this.stopFlag = true;
		if (this.currentReader != null)
			this.currentReader.stopPlease();
	}

	private void closeCurrentReader()
	{
		if (this.currentReader != null)
			this.currentReader.close();
		this.currentReader = null;
	}

	/**
	 * Counts enabled readers with a URI, without checking whether any data remains.
	 */
	public boolean isMoreEnabled()
	{
		// check for any enabled, but not anonymous reader...
		for (TypedLogFileReader reader : this.lastReaders)
			if (reader.isEnabled() && reader.getURI() != null)
				return true;
		return false;
	}

	/**
	 * Runs on the caller's thread. checkForReset is called before hasMore on each enabled reader,
	 * and the first one with data returns true.
	 */
	public boolean hasMore()
	{
		for (TypedLogFileReader reader : this.lastReaders)
		{
			if (reader.isEnabled())
			{
				reader.checkForReset();
				if (reader.hasMore())
					return true;
			}
		}
		return false;
	}

	private void readFile(URI uri, LoggingFilter filter)
	{
		// === check input ===

		if (uri == null)
		{
			showErrorMessage("Error in input. URI is null.");
			return;
		}

		// === read file ===

		boolean success = false;
		LOGGER.info("Reading " + uri.toString() + " ...");
		try
		{
			// First of all, try to parse on base of filename extension:

			String lowerPath = uri.getPath().toLowerCase(Locale.ROOT);
			String suffix = "";
			int k = lowerPath.lastIndexOf('.');
			if (k >= 0 && k < lowerPath.length() - 1)
				suffix = lowerPath.substring(k + 1);

			if (suffix.length() > 0)
			{
				// A "bin" or "xml" suffix also needs a passing content probe. If that probe fails,
				// the suffix is looked up among the text parser extensions instead.
				if ("bin".equals(suffix) && this.isBinaryFile(uri))
				{
					success = this.readBinaryFile(uri, filter);
				}
				else if ("xml".equals(suffix) && this.isXMLFile(uri))
				{
					success = this.readXMLFile(uri, filter);
				}
				else
				{
					PlainTextParser parser = textParserExtensions.get(suffix);
					if (parser != null && this.isTextFile(uri, parser, 0))
						success = this.readTextFile(uri, filter, parser, 0);
				}
			}

			// If there is still no success, try to automatically detect the file type:

			if (!success)
			{
				if (isBinaryFile(uri))
				{
					success = readBinaryFile(uri, filter);
				}
				else if (isXMLFile(uri))
				{
					success = readXMLFile(uri, filter);
				}
				else
				{
					// Each round tries every parser with the same linesToSkip, starting at 0, and
					// a parser is only tried while linesToSkip is within its own limit. resume
					// stays true while any limit is still above the count. With limits 5 and 2,
					// rounds 0 to 5 run, and the second parser is only tried in rounds 0 to 2. The
					// first parser whose probe passes is read; if that read fails, the next round
					// starts.
					boolean resume = true;
					int maxLinesToSkip = 0;
					int linesToSkip = 0;
					while (!success && resume)
					{
						resume = false;
						for (PlainTextParser parser : textParsers)
						{
							maxLinesToSkip = parser instanceof PlainTextParser2 ?
									((PlainTextParser2) parser).getMaxLinesToSkip()
								:
									MAX_LINES_TO_SKIP;
							resume = resume || (maxLinesToSkip > linesToSkip);
							if ((linesToSkip <= maxLinesToSkip) && this.isTextFile(uri, parser, linesToSkip))
							{
								success = readTextFile(uri, filter, parser, linesToSkip);
								break;
							}
						}
						linesToSkip++;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged here and then handled as a failure below.
			LOGGER.error("Exception while reading File \"" + uri + "\".", e);
		}

		if (success)
			LOGGER.info("... done");
		else
		{
			showErrorMessage("Could not read/parse File \"" + uri + "\".");
			// Closing and clearing currentReader on failure is what tells loadNew to skip this
			// URI.
			closeCurrentReader();
		}
	}

	private void readMore(LoggingFilter filter)
	{
		boolean success = false;

		URI uri = this.currentReader.getURI();
		LOGGER.info("Reading more from " + uri + " ...");
		try
		{
			// A thrown exception is handled the same way as a false result.
			success = this.currentReader.readMore(filter);
		}
		catch (Exception e)
		{
			LOGGER.error("Exception while reading more from \"" + uri + "\".", e);
		}

		if (success)
			LOGGER.info("... done");
		else
		{
			showErrorMessage("Could not read/parse File \"" + uri + "\".");
			closeCurrentReader();
		}
	}

	private void showErrorMessage(String message)
	{
		LOGGER.error(message);
		JOptionPane.showMessageDialog(null, message, "Error Reading File", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Each probe builds a new reader of the candidate kind just to call tryToRead on it, and keeps
	 * no reference to it afterwards.
	 */
	private boolean isBinaryFile(URI uri)
	{
		Runtime.getRuntime().gc();
		return new BinaryLogFileReader(this.progressListener).tryToRead(uri, 0);
	}

	private boolean isXMLFile(URI uri)
	{
		Runtime.getRuntime().gc();
		return new XMLLogFileReader(this.progressListener).tryToRead(uri, 0);
	}

	private boolean isTextFile(URI uri, PlainTextParser parser, int linesToSkip)
	{
		Runtime.getRuntime().gc();
		return new TextLogFileReader(parser, this.progressListener).tryToRead(uri, linesToSkip);
	}

	private boolean readBinaryFile(URI uri, LoggingFilter filter)
	{
		Runtime.getRuntime().gc();
		this.provideReader("bin", null);
		return this.currentReader.read(uri, filter, 0);
	}

	private boolean readXMLFile(URI uri, LoggingFilter filter)
	{
		Runtime.getRuntime().gc();
		this.provideReader("xml", null);
		return this.currentReader.read(uri, filter, 0);
	}

	private boolean readTextFile(URI uri, LoggingFilter filter, PlainTextParser parser, int linesToSkip)
	{
		Runtime.getRuntime().gc();
		// The parser title is part of the type, so switching to another text parser makes
		// provideReader replace the reader.
		this.provideReader("txt-" + (parser != null ? parser.getTitle() : "<unknown>"), parser);
		return this.currentReader.read(uri, filter, linesToSkip);
	}

	/**
	 * The current reader is reused only if its getType equals the requested type; otherwise it is
	 * closed first. Any type other than "bin" or "xml" gets a TextLogFileReader.
	 */
	private void provideReader(String type, PlainTextParser parser)
	{
		LOGGER.info("type = " + type);
		if (this.currentReader != null && !type.equals(this.currentReader.getType()))
		{
			this.currentReader.close();
			this.currentReader = null;
		}
		if (this.currentReader == null)
		{
			// provide a new reader of the given type signature:

			if ("bin".equals(type))
				this.currentReader = new BinaryLogFileReader(this.progressListener);

			else if ("xml".equals(type))
				this.currentReader = new XMLLogFileReader(this.progressListener);

			else
				this.currentReader = new TextLogFileReader(parser, this.progressListener);
		}
	}
}
