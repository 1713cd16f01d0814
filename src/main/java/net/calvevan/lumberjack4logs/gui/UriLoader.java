package net.calvevan.lumberjack4logs.gui;

import java.awt.Cursor;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.filter.LoggingFilter;
import net.calvevan.lumberjack4logs.filter.LoggingFilterListener;
import net.calvevan.lumberjack4logs.io.FileProgressListener;
import net.calvevan.lumberjack4logs.io.LogFileReader;
import net.calvevan.lumberjack4logs.io.RemoteHelper;
import net.calvevan.lumberjack4logs.io.RemoteLocation;
import net.calvevan.lumberjack4logs.io.UriHelper;
import net.calvevan.lumberjack4logs.loggingstore.FilteredLoggingStore;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;
import net.calvevan.lumberjack4logs2.filter.EntryFilter;
import net.calvevan.lumberjack4logs2.filter.EntryFilterFactory;

/**
* This helper class loads log files and follows log files, either remote or local.
* It contains the stop and recent menu commands.
* Results will be added to a LoggingStore which may be filtered.
*/
public abstract class UriLoader
{

/**
* @return the masterJFrame which is the parent of all dialogs.
*/
public abstract JFrame getParent();

/**
* @return the title that will be used for navigation related dialogs.
*/
public abstract String getTitle();

/**
* @return the master logging filter which may be used to filter the loading events.
*/
public abstract LoggingFilter getLoggingFilter();

/**
* @return the progress listener for file loading.
*/
public abstract FileProgressListener getProgressListener();

/**
* This method is called just before loading begins, so modify the GUI if necessary.
* @param uris the URI's to load, null when only following.
*/
public abstract void loadingInProgress(URI[] uris);

/**
* This method is called after loading is finished, so reset GUI modifications made in loadingInProgress().
*/
public abstract void loadingFinished();

/**
* @return the masterLoggingStore which is the filtered store to load the logging events into.
*/
public abstract FilteredLoggingStore getFilteredLoggingStore();

/**
* List files from a JFileChooser and load them into the master store.
* @param once true => load the selected files once, false => keep following them.
*/
public void showLoadDialog(boolean once)
{
	// Loading and stopping never overlap; a request made while a runner thread is alive is
	// ignored.
	if (isIdle())
	{
		try
		{
			// The first try uses the saved directory and selection. If anything in that path
			// throws, the dialog is opened again without them, so bad saved settings cannot block
			// loading. An exception in the second try is not caught.
			doShowLoadDialog(once, true);
		}
		catch (Exception e)
		{
			// try again without the last used directory
			doShowLoadDialog(once, false);
		}
	}
}

private void doShowLoadDialog(boolean once, boolean loadLastUsedDir)
{
	getParent().setCursor(new Cursor(Cursor.WAIT_CURSOR));
	final String initialDir = loadLastUsedDir ? getLoadPath() : null;
	// Saved files are reselected only when a saved directory could be read.
	final File[] initialFilesSelection = initialDir != null ? getLoadFiles() : null;
	getParent().setCursor(Cursor.getDefaultCursor());
	
	final RemoteFileSystemView remoteFsv = new RemoteFileSystemView(initialDir);

	final JFileChooser chooser = new JFileChooser(remoteFsv.getLoadPath(), remoteFsv);
	chooser.setDialogTitle(getTitle() + " - Select one ore more log files to load");
	chooser.setMultiSelectionEnabled(true);
	if (initialFilesSelection != null && initialFilesSelection.length > 0)
	{
		chooser.setSelectedFiles(initialFilesSelection);
		// Scrolls to the last saved file so at least part of the old selection is visible.
		chooser.ensureFileIsVisible(initialFilesSelection[initialFilesSelection.length - 1]);
	}
	chooser.setPreferredSize(ConfigHelper.getLoadDialogSize());
	final int rc = chooser.showOpenDialog(getParent());
	// The size is saved even when the dialog is cancelled.
	ConfigHelper.updateLoadDialogSize(chooser.getSize());
	if (rc == JFileChooser.APPROVE_OPTION)
	{
		final URI[] uris = UriHelper.filesToUris(chooser.getSelectedFiles());
		ConfigHelper.updateLoadPath(chooser.getCurrentDirectory().toURI());
		ConfigHelper.updateLoadFiles(Arrays.asList(uris));
		load(once, uris);
	}
}

private String getLoadPath()
{
	final String recentLoadPath = ConfigHelper.getLoadPath();
	try
	{
		final URI loadPathUri = new URI(recentLoadPath);
		// Local file URIs become plain paths for the chooser, while remote URIs keep their full
		// form.
		return UriHelper.isLocalFileScheme(loadPathUri) ? loadPathUri.getPath() : loadPathUri.toString();
	}
	catch (URISyntaxException e)
	{
		// A malformed saved path gives null, so the chooser starts without an initial directory.
		return null;
	}
}

private File[] getLoadFiles()
{
	final List recentLoadUris = ConfigHelper.getLoadFiles();
	if (recentLoadUris == null || recentLoadUris.isEmpty())
	{
		return new File[0];
	}
	final List validFileUris = new ArrayList();
	for (Iterator iter = recentLoadUris.iterator(); iter.hasNext(); )
	{
		final String uriStr = (String) iter.next();
		try
		{
			validFileUris.add(new URI(uriStr));
		}
		catch (URISyntaxException e)
		{
			// Stored entries that are not valid URIs are skipped instead of failing the whole
			// list.
			continue;
		}
	}
	
	return UriHelper.urisToFiles(((URI[]) validFileUris.toArray(new URI[validFileUris.size()])));
}

/**
* Loads the files into the logging store.
* @param once true => load the files once, false => keep following them.
*/
public void load(boolean once, URI[] uris)
{
	if (isIdle() && uris != null && uris.length > 0)
	{
		// The field holds the running thread so isIdle() and stop() can find it later.
		loadRunner = new LoadRunner(once, uris);
		loadRunner.start();
	}
}

/**
* Follows the files already known to the log file reader.
* @param once true => read the new data once, false => keep following
*/
public void follow(boolean once)
{
	// Following needs files that the reader already knows; with none enabled, no thread is
	// started.
	if (isIdle() && LogFileReader.getInstance().isMoreEnabled())
	{
		loadRunner = new LoadRunner(once);
		loadRunner.start();
	}
}

/**
* Stops the current load operation.
*/
public void stop()
{
	// Clearing finished threads first lets a new StopRunner start after an earlier one has ended.
	reset();
	if (stopRunner == null)
	{
		stopRunner = new StopRunner();
		stopRunner.start();
	}
}

private boolean isIdle()
{
	reset();
	// reset() drops finished threads, so only a live runner counts as busy.
	return loadRunner == null && stopRunner == null;
}

private void reset()
{
	if (loadRunner != null && !loadRunner.isAlive())
	{
		loadRunner = null;
	}
	if (stopRunner != null && !stopRunner.isAlive())
	{
		stopRunner = null;
	}
}

/**
* The thread that loads the files into the logging store
*/
private class LoadRunner extends Thread
{

private LogFileReader logFileReader;
private final boolean once;
private final URI[] uris;
private volatile boolean stopFlag;

/**
* Constructs a new load runner that follows the already known files.
* @param once true => run a single pass, false => keep following
*/
private LoadRunner(boolean once)
{
	this(once, null);
}

/**
* Constructs a new load runner.
* @param once true => run a single pass, false => keep following
* @param uris if not null the uris to load in the first pass
*/
private LoadRunner(boolean once, URI[] uris)
{
	super("LoadRunner");
	this.once = once;
	this.uris = uris;
	// Daemon threads do not keep the JVM alive when the window is closed during loading.
	setDaemon(true);
}

/**
* Load (and follow) thread
*/
public void run()
{
	try
	{
		loadingInProgress(uris);
		logFileReader = LogFileReader.getInstance();
		boolean firstRun = true;
		int maxCheckCount = 0;
		while (!stopFlag)
		{
			// without new data a read is still forced after about 40 idle rounds
			if (firstRun || logFileReader.hasMore() || maxCheckCount++ > 40)
			{
				// The URIs are passed only on the first pass; later passes read again the files
				// the reader already holds.
				logFileReader.triggerTask(
					firstRun ? uris : null,
					UriLoader.this.getLoggingFilter(),
					getProgressListener()
				);
				firstRun = false;
				while (logFileReader.isBusy())
				{
					// Stopping is passed on while the reader is busy so a long read can end early.
					if (stopFlag)
					{
						logFileReader.stopPlease();
					}
					try
					{
						Thread.sleep(250L);
					}
					catch (InterruptedException e)
					{
						// ignored
					}
				}
				maxCheckCount = 0;
			}
			// In once mode the loop always ends after its first pass.
			if (once)
			{
				stopFlag = true;
			}
			if (stopFlag == false)
			{
				try
				{
					Thread.sleep(250L);
				}
				catch (InterruptedException e)
				{
					// ignored
				}
			}
		}
	}
	finally
	{
		logFileReader = null;
		// Runs even if reading throws, so the GUI changes made by loadingInProgress are always
		// undone.
		loadingFinished();
	}
}

/**
* Terminate thread
*/
public void stopPlease()
{
	// The flag is read by the loop on its next 250 ms check. The reader is also told to stop in
	// case it is busy right now.
	stopFlag = true;
	if (logFileReader != null)
	{
		logFileReader.stopPlease();
	}
}

}

/**
* Makes sure that STOP also interrupt the waiting of the LoadRunner
*/
private class StopRunner extends Thread
{

/**
* Constructs a new stop runner.
*/
private StopRunner()
{
	super("StopRunner");
	setDaemon(true);
}

/**
* Stop thread
*/
public void run()
{
	// Runs on its own thread so the caller does not wait for the stop request.
	if (loadRunner != null)
	{
		loadRunner.stopPlease();
	}
}

}

private LoadRunner loadRunner;
private StopRunner stopRunner;

/**
* Allows the user to select a directory as the default for the load dialog.
* Selection should be a ancestor file of one (or more) of the recent file uri's.
*/
public void showSelectRecentDirectoryDialog()
{
	final List rootUris = new ArrayList();
	for (String fileUri : ConfigHelper.getRecentFiles())
	{
		URI uri;
		try
		{
			uri = new URI(fileUri);
		}
		catch (URISyntaxException e)
		{
			// A recent entry that is not a valid URI is taken as a plain file path.
			uri = new File(fileUri).toURI();
		}
		uri = UriHelper.getParentUri(uri);
		// Only parent directories that still exist on the local file system are offered.
		if ("file".equals(uri.getScheme()) && new File(uri).exists())
		{
			rootUris.add(uri.toString());
		}
	}
	
	final List rootUriSelection = 
		FileSelectionDialog.showDialog(
			getParent(),
			"Please select a directory as default for the next load action", 
			rootUris, 
			"Select", 
			false
		);
	
	if (rootUriSelection != null && !rootUriSelection.isEmpty())
	{
		final String rootUriStr = (String) rootUriSelection.get(0);
		try
		{
			final URI rootUri = new URI(rootUriStr);
			ConfigHelper.updateLoadPath(rootUri);
			// The saved file selection is cleared so the next load dialog does not reselect files
			// from another directory.
			ConfigHelper.updateLoadFiles(Collections.emptyList());
		}
		catch (URISyntaxException e)
		{
			throw new RuntimeException("NOT AN URI: " + rootUriStr, e);
		}
	}
}

/**
* Allows the user to load recently loaded files into the current logging store.
* @param keepFollowingLoadedLoggingFiles true => keep following these files. false => load them once
*/
public void showLoadRecentDialog(boolean keepFollowingLoadedLoggingFiles)
{
	final List loadableFileNames = 
		FileSelectionDialog.showDialog(
			getParent(),
			"Please select the files to load " + (keepFollowingLoadedLoggingFiles ? "and follow " : "") + "...", 
			ConfigHelper.getRecentFiles(), 
			"Load" + (keepFollowingLoadedLoggingFiles ? " & Follow " : ""), 
			true
		);
	
	if (loadableFileNames != null)
	{
		final List loadableFileUris = new ArrayList();
		for (Iterator iter = loadableFileNames.iterator(); iter.hasNext(); )
		{
			final String fileUri = (String) iter.next();
			try
			{
				loadableFileUris.add(new URI(fileUri));
			}
			catch (URISyntaxException e)
			{
				loadableFileUris.add(new File(fileUri).toURI());
			}
		}
		
		if (!loadableFileUris.isEmpty() && isIdle())
		{
			// Following is the inverse of once, so "keep following" sends once=false.
			load(keepFollowingLoadedLoggingFiles == false, (URI[]) loadableFileUris.toArray(new URI[loadableFileUris.size()]));
		}
	}
}

/**
* Allows the user to select a recently loaded file name and remove the name from the recent list.
*/
public void showRemoveRecentDialog()
{
	final List removableFileNames = 
		FileSelectionDialog.showDialog(
			getParent(),
			"Please select the files to remove from list ...", 
			ConfigHelper.getRecentFiles(), 
			"Remove from list", 
			true
		);
	
	if (removableFileNames != null && !removableFileNames.isEmpty())
	{
		ConfigHelper.reduceRecentFiles(removableFileNames);
	}
}

/**
* Allows the user to remove the selected logging files from logging store.
* @param removeFromFollowing true => remove the files from the following list
*/
public void showUnloadFileDialog(boolean removeFromFollowing)
{
	final List unloadableFiles = 
		FileSelectionDialog.showDialog(
			getParent(), 
			"Please select the files to unload " + (removeFromFollowing ? "and forget " : "") + "...",
			LogFileReader.getInstance().getReaderFiles(),
			"Unload" + (removeFromFollowing ? " & Forget " : ""),
			true
		);
	
	if (unloadableFiles != null)
	{
		// creates a filter matching all selected files
		EntryFilter removeFileFilter = EntryFilterFactory.alwaysFalse();
		for (String fileToUnload : (List<String>) unloadableFiles)
		{
			removeFileFilter = EntryFilterFactory.or(
				removeFileFilter, 
				EntryFilterFactory.inFile(fileToUnload, false, true, false)
			);
		}
		final EntryFilter finalRemoveFileFilter = removeFileFilter;
		
		final FilteredLoggingStore filteredLoggingStore = getFilteredLoggingStore();
		if (filteredLoggingStore != null)
		{
			filteredLoggingStore.removeEventsInFilter(new LoggingFilter()
			{
				public boolean matches(LoggingEntry entry)
				{
					return finalRemoveFileFilter.apply(entry);
				}
				public void addLoggingFilterListener(LoggingFilterListener listener) {}
				public void removeLoggingFilterListener(LoggingFilterListener listener) {}
			});
			if (removeFromFollowing)
			{
				// Readers are forgotten only when a store was present and its entries were
				// removed.
				LogFileReader.getInstance().forgetReaders(unloadableFiles);
			}
		}
	}
}

/**
* Allows the user to select which loaded logging files are followed.
*/
public void showFilesToFollowDialog()
{
	final Map newReaderStates = 
		FileSelectionDialog.showDialog(
			getParent(), 
			"Please select the files to follow ...",
			LogFileReader.getInstance().getReaderStates(),
			"Ok",
			true
		);
	
	if (newReaderStates != null)
	{
		LogFileReader.getInstance().setReaderStates(newReaderStates);
	}
}

/////////////////////////////////
// master remote file operations
/////////////////////////////////

/**
* Shows a remote location dialog to add a new remote location.
*/
public void showAddRemoteLocationDialog()
{
	final RemoteLocation remoteLocation = new RemoteLocation();
	if (RemoteLocationDialog.showDialog(getParent(), "Add new remote location ...", remoteLocation, "Add"))
	{
		RemoteHelper.addRemoteLocation(remoteLocation);
	}
}

/**
* Allows to remove remote locations.
*/
public void showRemoveRemoteLocationDialog()
{
	final RemoteLocation[] remoteLocations = RemoteHelper.getRemoteLocations();
	// The TreeMap sorts the offered URIs and keeps only the last location for each duplicate root
	// URI.
	final Map remoteMsgMap = new TreeMap();
	for (RemoteLocation remoteLocation : remoteLocations)
	{
		remoteMsgMap.put(remoteLocation.getRootUriString(), remoteLocation);
	}
	final List removableRemoteUris = 
		FileSelectionDialog.showDialog(
			getParent(), 
			"Please select the remote locations to remove ...",
			new ArrayList(remoteMsgMap.keySet()),
			"Remove",
			true
		);
	if (removableRemoteUris != null)
	{
		for (String removableRemoteUri : (List<String>) removableRemoteUris)
		{
			final RemoteLocation remoteLocation = (RemoteLocation) remoteMsgMap.get(removableRemoteUri);
			RemoteHelper.removeRemoteLocation(remoteLocation);
		}
	}
}

}
