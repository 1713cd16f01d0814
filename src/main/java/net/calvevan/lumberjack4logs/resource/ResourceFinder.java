package net.calvevan.lumberjack4logs.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * A class to provide "clean" interfaces for different types of resources.
 */
public class ResourceFinder
{
    private static final Logger LOGGER = Logger.getLogger(ResourceFinder.class);

    private static final String FILE_PREFIX = "file:";

    /**
     * @param pName the name of the icon needed
     * @return url of the icon determined by its relative path name
     */
    public URL getImageResource(String pName)
    {
        return getClass().getResource("image/" + pName);
    }

    /**
     * @param pName the name of the text resource needed
     * @return url of the text resource determined by its relative path name
     */
    public URL getTextResource(String pName)
    {
        return getClass().getResource("text/" + pName);
    }

    /**
     * @return the directory in which all information from the install process is
     *         available, or null if it cannot be determined.
     */
    public String getInstallPath()
    {
        Package pack = getClass().getPackage();
        if (pack == null)
        {
            return null;
        }
        // The resource path ends with the package path, which is cut off to reach the root
        // directory.
        String packagePath = pack.getName().replace('.', '/');

        URL textResource = getTextResource("");
        if (textResource == null)
        {
            return null;
        }

        String dir = textResource.getPath();
        int start = 0;
        // Index of the slash just before the package path within the resource path.
        int breakPos = dir.lastIndexOf(packagePath) - 1;

        // A jar URL's path starts with file: and the jar name precedes the package, so one more
        // path level is dropped.
        if (dir.startsWith(FILE_PREFIX))
        {
            start = FILE_PREFIX.length();
            breakPos = dir.lastIndexOf('/', breakPos - 1);
        }

        // Keeps everything up to and including the slash before the parent directory.
        breakPos = dir.lastIndexOf('/', breakPos - 1) + 1;
        dir = dir.substring(start, breakPos);

        try
        {
            // Decodes URL escapes such as %20 in the directory path.
            return new URI(dir).getPath();
        }
        catch (URISyntaxException ex)
        {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

} // end of ResourceFinder
