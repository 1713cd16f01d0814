/*
 * Builds a single, lazily created list of PlainTextParser instances. It scans the plugin folder
 * under the install path for loose .class files and for .jar or .zip archives, and loads each
 * class through one URLClassLoader per folder or archive. It keeps the public, non-abstract
 * classes that directly implement PlainTextParser or PlainTextParser2, and creates them through
 * their no-argument constructors. It then appends the Log4j parsers from the configuration and an
 * internal one. The collections fill in order: classDirsAndNames, then loadedClasses, then
 * plainTextParserClasses, then plainTextParsers.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.calvevan.lumberjack4logs.resource.ResourceFinder;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

import org.apache.log4j.Logger;

public class PluginLoader {

    private static final Logger LOGGER = Logger.getLogger(PluginLoader.class);

    /**
     * The trailing slash makes the prefix cut in inspectDirectory drop the separator before the
     * relative class path, and it makes the URL built in loadClasses end in a slash.
     */
    private static final String PLUGIN_DIR =  "plugin/";

    private static PluginLoader thePluginLoader;

    private String pluginPath;
    /**
     * Maps a class path root (the plugin folder or an archive name) to the fully qualified class
     * names found under it; loadClasses creates one loader per key.
     */
    private final Map<String,List<String>> classDirsAndNames = new HashMap<String,List<String>>();
    /**
     * Every class that loaded; only logInfo reads this list.
     */
    private final List<Class<?>>           loadedClasses = new ArrayList<Class<?>>();
    /**
     * A class is added once for each matching interface found along its superclass chain, so it
     * can appear more than once.
     */
    private final List<Class<PlainTextParser>> plainTextParserClasses = new ArrayList<Class<PlainTextParser>>();
    /**
     * Holds plugin instances first, then configured Log4j parsers, then the internal parser,
     * because getInstance adds them in that order.
     */
    private final List<PlainTextParser>  plainTextParsers = new ArrayList<PlainTextParser>();
    private final List<URLClassLoader> classLoaders = new ArrayList<URLClassLoader>();

    /**
     * The first call creates and fills the instance; later calls return the same object unchanged.
     */
    public static PluginLoader getInstance()
    {
        if(thePluginLoader == null)
        {
            thePluginLoader = new PluginLoader();
            thePluginLoader.loadPlugins();
            thePluginLoader.addPluginsFromConfig();
            thePluginLoader.addOwnLog4jPlugin();
        }

        return thePluginLoader;
    }


    private void addOwnLog4jPlugin()
    {
        plainTextParsers.add(new Log4jTextParser("Own Log4j-Parser (internal)", ConfigHelper.ownLog4jPatternLayout()));
    }



    private void addPluginsFromConfig()
    {
        for(Object parser : ConfigHelper.getLog4jParsers())
        {
            // Each configured element must be a Log4jTextParser, or the ClassCastException leaves
            // getInstance with the instance already assigned but only partly filled.
            plainTextParsers.add((Log4jTextParser) parser);
        }
    }




    public List<PlainTextParser> getPlugins()
    {
        // Returns the internal list itself, so a caller's changes show up in later calls.
        return plainTextParsers;
    }


    public String getPluginsAbout()
    {
        // Builds one line per parser as "title version\n", e.g. title "X" and version "1.0" give
        // "X 1.0\n"; an empty list gives "".
        StringBuffer sb = new StringBuffer();

        for(final PlainTextParser plugin : plainTextParsers)
        {
            sb.append(plugin.getTitle());
            sb.append(' ');
            sb.append(plugin.getVersion());
            sb.append('\n');
        }

        return sb.toString();
    }


    private PluginLoader()
    {
    }


    /**
     * Each step reads what the step before it filled in, so this order is required; logInfo comes
     * last so that it can report every collection.
     */
    private void loadPlugins()
    {
        findPluginPath();
        findClassNames();
        loadClasses();
        createInstances();
        closeClassLoaders();
        logInfo();
    }



    private void loadClasses()
    {
        // Each root gets its own loader, so classes from different archives or from the folder
        // resolve through separate loaders.
        Iterator<String> ips = classDirsAndNames.keySet().iterator();

        while(ips.hasNext())
        {
            final String path = ips.next();

            try
            {
                // URLClassLoader treats a URL ending in '/' as a directory and any other URL as a
                // JAR, so the plugin folder and the archives are each read correctly.
                final URL url = new URL("file", null, path);
                LOGGER.info("URL: " + url);
                final URLClassLoader urlLoader = new URLClassLoader(new URL[]{url});
                classLoaders.add(urlLoader);

                for(final String name : classDirsAndNames.get(path))
                {
                    Class<?> clazz = null;

                    try
                    {
                        clazz = urlLoader.loadClass(name);
                        loadedClasses.add(clazz);
                    }

                    catch(final ClassNotFoundException e)
                    {
                        LOGGER.error(e.getMessage(), e);
                        // A class that fails to load is logged and skipped; the other names under
                        // the same root are still tried.
                        continue;
                    }

                    // The walk checks only the interfaces declared directly on each class in the
                    // chain, so an interface that merely extends PlainTextParser is not
                    // recognised.
                    Class<?> superclazz = clazz;

                    // interfaces have no superclass, so the walk may end in null
                    while(superclazz != null && superclazz != java.lang.Object.class)
                    {
                        final Class<?>[] interfaces = superclazz.getInterfaces();

                        for(final Class<?> interf : interfaces)
                        {
                            if((interf == PlainTextParser2.class) || (interf == PlainTextParser.class))
                            {
                                // The modifiers are those of the loaded class, not of the
                                // superclass that declared the interface, so a public concrete
                                // subclass of an abstract parser qualifies.
                                final int classModifier = clazz.getModifiers();

                                if(!Modifier.isAbstract(classModifier) && Modifier.isPublic(classModifier))
                                {
                                    plainTextParserClasses.add((Class<PlainTextParser>) clazz);
                                }
                            }
                        }

                        superclazz = superclazz.getSuperclass();
                    }
                }
            }
            catch (final MalformedURLException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }



    private void closeClassLoaders()
    {
        classLoaders.clear();
    }



    private void createInstances()
    {
        for(final Class<PlainTextParser> clazz : plainTextParserClasses)
        {
            try
            {
                // This needs an accessible no-argument constructor; classes that fail are logged
                // and left out of the list.
                plainTextParsers.add(clazz.newInstance());
            }
            catch (final InstantiationException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            catch (final IllegalAccessException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }



    private void logInfo()
    {
        LOGGER.info("Plugin Directory: " + pluginPath);

        final Iterator<String> ips = classDirsAndNames.keySet().iterator();
        while(ips.hasNext())
        {
            final String path = ips.next();
            LOGGER.info("Class Path: " + path);

            for(final String name : classDirsAndNames.get(path))
            {
                LOGGER.info("Class Name: " + name);
            }
        }

        for(final Class<?> clazz : loadedClasses)
        {
            LOGGER.info("Loaded Class: " + clazz.getName());
        }

        for(final Class<PlainTextParser> clazz : plainTextParserClasses)
        {
            LOGGER.info("PlainTextParser Class: " + clazz.getName());
        }
    }




    private void findPluginPath()
    {
        final ResourceFinder resfin = new ResourceFinder();
        // For example, an install path "/app/" gives "/app/plugin/".
        pluginPath = resfin.getInstallPath() + PLUGIN_DIR;
    }


    private void findClassNames()
    {
        final File plugDir = new File(pluginPath);

        // A missing plugin folder leaves every collection empty, so only the configured and
        // internal parsers are added later.
        if(plugDir.exists()) {
            inspectDirectory(plugDir);
        }
    }


    private void inspectDirectory(final File dir)
    {
        for(final String child : dir.list())
        {
            final File objchild = new File(dir, child);

            if(objchild.isDirectory())
            {
                // Subfolders are searched recursively; their loose classes still use pluginPath as
                // the root, so the subfolder path becomes the package.
                inspectDirectory(objchild);
            }

            else if((child.endsWith(".class")) && (child.indexOf('$') < 0))
            {
                // Names containing '$' (nested classes) were skipped by the test above.
                String cn = objchild.getPath();
                // Cuts the plugin path off, e.g. pluginPath "/app/plugin/" and
                // "/app/plugin/a/B.class" give "a/B.class", so the class name is "a.B".
                cn = cn.substring(pluginPath.length());
                cn = convertPathToClassName(cn);
                // All loose classes share the plugin folder as a single key, and so share one
                // loader.
                addClassName(pluginPath, cn);
            }

            else if(child.endsWith(".jar") || child.endsWith(".zip"))
            {
                // An archive found at any depth becomes its own class path root.
                inspectZipFile(objchild);
            }
        }
    }


    private void inspectZipFile(final File file)
    {
        ZipFile zipfile = null;

        try
        {
            zipfile = new ZipFile(file);
            // The archive's path is both the map key and the file URL that loadClasses builds
            // later.
            final String jar = zipfile.getName();
            final Enumeration<? extends ZipEntry> enu = zipfile.entries();

            while(enu.hasMoreElements())
            {
                final ZipEntry entry = enu.nextElement();
                final String name = entry.getName();

                // Entry names use '/', so "com/x/P.class" becomes "com.x.P"; folder entries and
                // '$' names are skipped.
                if(name.endsWith(".class") && (name.indexOf('$') < 0))
                {
                    final String cn = convertPathToClassName(name);
                    addClassName(jar, cn);
                }
            }
        }

        catch(final ZipException e)
        {
            LOGGER.error(e.getMessage(), e);
        }

        catch(final IOException e)
        {
            LOGGER.error(e.getMessage(), e);
        }

        finally
        {
            try
            {
                // The archive is closed on both the success and the error path, and a failure to
                // close is ignored.
                if(zipfile != null)
                {
                    zipfile.close();
                }
            }

            catch(final IOException e)
            {
            }
        }
    }


    private void addClassName(final String path, final String name)
    {
        // The list for a root is created on its first class name; repeated names are kept as they
        // come.
        if(!classDirsAndNames.containsKey(path))
        {
            classDirsAndNames.put(path, new ArrayList<String>());
        }

        classDirsAndNames.get(path).add(name);
    }


    private static String convertPathToClassName(final String path)
    {
        // Callers pass only names ending in ".class"; both separators are converted, e.g.
        // "a\\B.class" and "a/B.class" both give "a.B".
        return path.substring(0, path.lastIndexOf(".class")).replace('/', '.').replace('\\', '.');
    }
}
