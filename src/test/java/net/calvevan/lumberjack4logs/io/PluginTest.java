/*
 * Compiles two parser sources at test time with the system Java compiler into the plugin folder
 * under the install path. It then checks that PluginLoader lists both by title and version. It
 * also checks that LogFileReader reads one file by its kv extension and another, named .txt, by
 * probing. The sources are written to plugin/src. They are compiled against the code sources of
 * PlainTextParser, log4j's Level and scala.Serializable. The classes land in the plugin folder
 * under their package path.
 */
package net.calvevan.lumberjack4logs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import net.calvevan.lumberjack4logs.GuiTestSupport;
import net.calvevan.lumberjack4logs.entry.LoggingEntry;
import net.calvevan.lumberjack4logs.loggingstore.LoggingStore;
import net.calvevan.lumberjack4logs.resource.ResourceFinder;
import net.calvevan.lumberjack4logs2.time.TimeStamp;

import org.apache.log4j.Level;
import org.junit.Test;

public class PluginTest {

	/** A parser as in the README, in a package folder, with a class beside it that is no parser. */
	private static final String[] SOURCES = {
		"package acme;",
		"import net.calvevan.lumberjack4logs.entry.LoggingEntry;",
		"import net.calvevan.lumberjack4logs.io.LogEntryCreator;",
		"import net.calvevan.lumberjack4logs.io.PlainTextParser2;",
		"import net.calvevan.lumberjack4logs2.time.TimeStamp;",
		"public class KvParser implements PlainTextParser2 {",
		"  private LoggingEntry entry;",
		"  public String getTitle() { return \"KV parser\"; }",
		"  public String getAuthor() { return \"test\"; }",
		"  public String getVersion() { return \"1.0\"; }",
		"  public String getDescription() { return \"\"; }",
		"  public String getReleaseNotes() { return \"\"; }",
		"  public String getFileExtension() { return \"kv\"; }",
		"  public int getMaxLinesToSkip() { return 0; }",
		"  public void reset(String inputFilename) { entry = null; }",
		"  public boolean isFirstLineAppropriate(String line) { return line.startsWith(\"kv \"); }",
		"  public boolean addLine(String line) {",
		"    if (line == null || line.trim().isEmpty()) return true;",
		"    String[] p = line.split(\" \", 4);",
		"    entry = LogEntryCreator.createLogEntry(new TimeStamp(Long.parseLong(p[1])), p[2], \"kv\", \"main\", null, p[3], null);",
		"    return true;",
		"  }",
		"  public LoggingEntry getEntry() { LoggingEntry e = entry; entry = null; return e; }",
		"}",
		"class NotAParser { }" };

	/** A parser with no file extension, which is found by probing only. */
	private static final String[] NO_EXTENSION_SOURCES = {
		"package acme;",
		"public class NoExtensionParser extends KvParser {",
		"  public String getTitle() { return \"No extension parser\"; }",
		"  public String getFileExtension() { return null; }",
		"}" };

	@Test
	public void aParserInThePluginFolderIsListedAndReadsItsFilesAndProbedOnes() throws Exception {
		GuiTestSupport.deleteConfigFiles();
		// Sources go to plugin/src and compiled classes to plugin itself, both under the install
		// path from ResourceFinder.
		File pluginDir = new File(new ResourceFinder().getInstallPath(), "plugin");
		File source = write(new File(pluginDir, "src/KvParser.java"), SOURCES);
		File noExtensionSource = write(new File(pluginDir, "src/NoExtensionParser.java"), NO_EXTENSION_SOURCES);
		// The class path holds only the code locations of these three classes, joined with the
		// platform's path separator.
		String classPath = location(PlainTextParser.class) + File.pathSeparator + location(Level.class)
				+ File.pathSeparator + location(scala.Serializable.class);
		// Both sources are compiled in one run because NoExtensionParser extends KvParser; run
		// returns 0 on success, and with null streams the compiler writes its messages to the
		// standard streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", classPath, "-d", pluginDir.getPath(), source.getPath(), noExtensionSource.getPath()));

		// NoExtensionParser inherits getVersion, so it must be listed with version 1.0 as well.
		assertTrue(PluginLoader.getInstance().getPluginsAbout().contains("KV parser 1.0"));
		assertTrue(PluginLoader.getInstance().getPluginsAbout().contains("No extension parser 1.0"));

		// KvParser splits a line on spaces into at most four parts: kv, time in milliseconds,
		// level and message, so kv 1000 WARN by extension gives time 1000, level WARN and message
		// by extension.
		File byExtension = GuiTestSupport.write("a.kv", "kv 1000 WARN by extension");
		// b.txt lacks the kv extension, so it has to be matched by probing its first line, which
		// starts with kv as isFirstLineAppropriate requires.
		File byProbing = GuiTestSupport.write("b.txt", "kv 2000 ERROR by probing");
		LogFileReader.getInstance().triggerTask(new URI[] { byExtension.toURI(), byProbing.toURI() }, null, null);
		GuiTestSupport.waitForEntries(2);
		List<LoggingEntry> entries = new ArrayList<LoggingEntry>(LoggingStore.getInstance().getLoggingEntries());
		assertEquals("by extension", entries.get(0).getRenderedMessage());
		assertEquals("by probing", entries.get(1).getRenderedMessage());
		// compare gives 0 for equal stamps, so the probed entry keeps the time 2000 read from its
		// line.
		assertEquals(0, new TimeStamp(2000).compare(entries.get(1).getExtendedTimeStamp()));
	}

	private static File write(File source, String[] lines) throws Exception {
		// Creates plugin/src first, since PrintWriter cannot create a file in a missing folder.
		source.getParentFile().mkdirs();
		PrintWriter out = new PrintWriter(source, "UTF-8");
		for (String line : lines) {
			out.println(line);
		}
		out.close();
		return source;
	}

	private static String location(Class<?> clazz) throws Exception {
		// The code source location is the jar or class folder the class was loaded from; going
		// through toURI and File turns URL escapes such as %20 into a plain path.
		return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
