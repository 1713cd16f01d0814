/*
 * A one-shot thread that saves every LoggingStore entry accepted by a filter to a file, choosing
 * the format by the file name's extension. ".xml" uses ExtendedXMLLayout, ".txt" lets the user
 * pick or type a pattern for ExtendedPatternLayout, ".html" uses ExtendedHTMLLayout, and any other
 * name writes serialized objects. Both write paths show a ProgressMonitor that advances once per
 * stored entry, whether it matched or not. IO errors are logged and shown in an error dialog.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.AlwaysTrueFilter;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs.preferences.TimeResolutionHelper;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;

public class LogFileWriter extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(LogFileWriter.class);

	/**
	 * Dialog choice that, when picked, makes run ask for a pattern typed by the user.
	 */
	private static final String TEXT_LAYOUT_OTHER = "other ...";

	private static final String TEXT_LAYOUT0 = "%d{yyyy-MM-dd HH:mm:ss,SSS} ||| %t ||| %-5p ||| %c ||| %x ||| %m%n";
	private static final String TEXT_LAYOUT1 = "%d{yyyy-MM-dd HH:mm:ss,SSS} ||| %t ||| %-5p ||| %c ||| %C.%M(%F:%L) ||| %x ||| %m%n";

	/**
	 * Preset patterns shown in the format dialog; the first one is preselected.
	 */
	private static final Object[] TEXT_LAYOUTS =
	{
		LogFileWriter.TEXT_LAYOUT0,
		LogFileWriter.TEXT_LAYOUT1,

		"%d{ISO8601}; [%t]; %-5p; %c; [%x]; %m%n",
		"[%d]; %x; [%t]; %-5p; %c; - %m%n",

		"%d{ISO8601} [%10.10t] %-5p [%60.60c] %x - %m%n",
		"%d{ISO8601} [%10.10t] %-5p [%60.60c] - %m%n",
		"%d [%t] %-5p %c - %m%n",
		"%d %-5p %c - %m%n",
		"%m%n"
	};

	private final File file;
	private final LoggingFilter filter;

	public LogFileWriter(File file, LoggingFilter filter)
	{
		this.file = file;
		// With no filter given, every stored entry is written.
		this.filter = filter != null ? filter : new AlwaysTrueFilter();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (this.file != null)
		{
			// The check lower-cases the name, so "LOG.XML" also counts as XML.
			if (this.file.getName().toLowerCase(Locale.getDefault()).endsWith(".xml"))
			{
				this.writeXmlOrText(new ExtendedXMLLayout());
			}

			else if (this.file.getName().toLowerCase(Locale.getDefault()).endsWith(".txt"))
			{
				// Provide selection dialog for text file format

				List<Object> possibleValues = new ArrayList<Object>();
				// The choices are the presets, then the configured custom copy layout, then the
				// "other ..." entry.
				possibleValues.addAll(Arrays.asList(LogFileWriter.TEXT_LAYOUTS));
				possibleValues.add(ConfigHelper.getCustomCopyLayout());
				possibleValues.add(LogFileWriter.TEXT_LAYOUT_OTHER);

				final Object defaultValue = LogFileWriter.TEXT_LAYOUTS[0];

				// Closing or cancelling the dialog yields null, which leads to the error branch
				// below.
				String userInput = (String) JOptionPane.showInputDialog(null,
						"Choose a text format pattern", "Format",
						JOptionPane.INFORMATION_MESSAGE, null,
						possibleValues.toArray(), defaultValue);

				if (userInput != null && userInput.equals(LogFileWriter.TEXT_LAYOUT_OTHER))
					userInput = JOptionPane.showInputDialog("Please input a text format pattern");

				// A null or empty pattern writes nothing, and the file is not opened.
				if (userInput != null && userInput.length() > 0)
				{
					this.writeXmlOrText(new ExtendedPatternLayout(userInput));
				}
				else
				{
					String errorMessage = "No format pattern given for \"" + this.file.getPath() + "\".";
					LogFileWriter.LOGGER.error(errorMessage);
					JOptionPane.showMessageDialog(null, errorMessage, "Error Writing File", JOptionPane.ERROR_MESSAGE);
				}
			}

			else if (this.file.getName().toLowerCase(Locale.getDefault()).endsWith(".html"))
			{
				this.writeXmlOrText(new ExtendedHTMLLayout());
			}

			else
			{
				this.writeBinary();
			}
		}
		else
		{
			String errorMessage = "Error in output. File is null.";
			LogFileWriter.LOGGER.error(errorMessage);
			JOptionPane.showMessageDialog(null, errorMessage, "Error Writing File", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes the layout header, each matching entry and then the footer, in the charset from
	 * ConfigHelper, flushing after each part.
	 */
	@SuppressWarnings("unchecked")
	private void writeXmlOrText(Layout layout)
	{
		BufferedWriter writer = null;
		ProgressMonitor progressMonitor = null;
		final boolean ignoresThrowable = layout.ignoresThrowable();
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.file), ConfigHelper.getCharset()));
			LoggingStore loggingStore = LoggingStore.getInstance();
			Collection<LoggingEntry> entries = loggingStore.getLoggingEntries();
			progressMonitor = new ProgressMonitor(null, "Saving to File" + this.file.getPath(), null, 0, entries.size());
			layout.activateOptions();
			String header = layout.getHeader();
			if (header != null)
			{
				writer.write(header);
				writer.flush();
			}
			int i = 0;
			for (LoggingEntry entry : entries)
			{
				if (this.filter.matches(entry))
				{
					writer.write(layout.format(entry));
					// A layout that ignores throwables leaves stack traces out of format, so their
					// lines are written here, each followed by "\n".
					if (ignoresThrowable)
					{
						String[] throwableStrRep = entry.getThrowableStrRep();
						if (throwableStrRep != null)
						{
							for (String element : throwableStrRep)
							{
								writer.write(element);
								writer.write("\n");
							}
						}
					}
					writer.flush();
				}
				// Counted for every entry, not just those written, so progress reaches
				// entries.size() at the end.
				progressMonitor.setProgress(++i);
			}
			String footer = layout.getFooter();
			if (footer != null)
			{
				writer.write(footer);
				writer.flush();
			}
		}
		catch (IOException e)
		{
			String errorMessage = "Could not write File \"" + this.file.getPath() + "\".";
			LogFileWriter.LOGGER.error(errorMessage, e);
			JOptionPane.showMessageDialog(null, errorMessage, "Error Writing File", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
				if (progressMonitor != null)
					progressMonitor.close();
			}
			catch (IOException e)
			{
				LogFileWriter.LOGGER.warn("Error while closing output file.", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void writeBinary()
	{
		// With additional time digits configured, whole LoggingEntry objects are serialized;
		// otherwise each entry is converted with asLoggingEvent first.
		final boolean useEntries = TimeResolutionHelper.getNumberOfAdditionalTimeDigits() > 0;
		ObjectOutputStream writer = null;
		ProgressMonitor progressMonitor = null;
		try
		{
			writer = new ObjectOutputStream(new FileOutputStream(this.file));
			LoggingStore loggingStore = LoggingStore.getInstance();
			Collection<LoggingEntry> entries = loggingStore.getLoggingEntries();
			progressMonitor = new ProgressMonitor(null, "Saving to File" + this.file.getPath(), null, 0, entries.size());
			int i = 0;
			for (LoggingEntry entry : entries)
			{
				if (this.filter.matches(entry))
				{
					writer.writeObject(useEntries ?
							entry
						:
							entry.asLoggingEvent()
					);
					writer.flush();
				}
				progressMonitor.setProgress(++i);
			}
		}
		catch (IOException e)
		{
			String errorMessage = "Could not write File \"" + this.file.getPath() + "\".";
			LogFileWriter.LOGGER.error(errorMessage, e);
			JOptionPane.showMessageDialog(null, errorMessage, "Error Writing File", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
				if (progressMonitor != null)
					progressMonitor.close();
			}
			catch (IOException e)
			{
				LogFileWriter.LOGGER.warn("Error while closing output file.", e);
			}
		}
	}
}
