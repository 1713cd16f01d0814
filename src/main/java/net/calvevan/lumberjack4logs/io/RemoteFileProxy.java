/*
 * Presents a remote resource named by a URI as a java.io.File, so file-oriented code can browse
 * it. The URI path and a display name are derived once in the constructor, and every path query
 * returns that path. Equality, hashing, ordering and toString all go by the URI. Subclasses supply
 * directory status, children, parent, size and modification time.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.File;
import java.net.URI;

public abstract class RemoteFileProxy extends File {

    private static final long serialVersionUID = 1374456229214166386L;
    private final URI uri;
    private final String path;
    private final String name;

    public RemoteFileProxy(final URI uri) {
        // The inherited File path stays empty; every path-returning method is overridden to use
        // the URI path instead.
        super("");
        this.uri = uri;
        final String str = uri.getPath();
        // A trailing slash is dropped except on "/" itself, so "/var/log/" becomes "/var/log" and
        // its name becomes "log".
        path = "/".equals(str) || !str.endsWith("/") ? str : str.substring(0, str.length() - 1);
        if ("/".equals(path)) {
            // The root has no last segment, so the host stands in: host "h" gives "h/<root>".
            name = uri.getHost() + "/<root>";
        } else {
            final int pos = path.lastIndexOf("/");
            name = pos != -1 ? path.substring(pos + 1) : path;
        }
    }

    public URI getUri() {
        return uri;
    }

    public String getDisplayName() {
        return name;
    }

    public final boolean isRoot() {
        // Matches a directory path of zero, one or two segments, such as "/", "/home" and
        // "/home/user", but not "/home/user/logs".
        return isDirectory() && path.matches("/(:?[^/]+(:?/[^/]+)?)?");
    }

    public abstract File getChild(final String name);

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public abstract boolean isDirectory();

    @Override
    public boolean isAbsolute() {
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public File getAbsoluteFile() {
        return this;
    }

    @Override
    public File getCanonicalFile() {
        return this;
    }

    @Override
    public abstract File getParentFile();

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof RemoteFileProxy && uri.equals(((RemoteFileProxy) obj).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int compareTo(final File pathname) {
        // Proxies are ordered by URI; any other File falls back to File's own path comparison.
        return pathname instanceof RemoteFileProxy ? uri.compareTo(((RemoteFileProxy) pathname).uri) : super.compareTo(pathname);
    }

    @Override
    public abstract File[] listFiles();

    @Override
    public URI toURI() {
        return uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    @Override
    public boolean isHidden() {
        // A lone "." is not counted as hidden, but ".profile" is.
        return name.length() > 1 && name.charAt(0) == '.';
    }
    
    public final boolean isSystemRoot() {
        return "/".equals(path);
    }

    @Override
    public abstract long length();

    // return 0, if anything goes wrong
    @Override
    public abstract long lastModified();

}
