/*
 * Static helpers that turn files into URIs and back, measure and open the data behind a URI, and
 * derive related URIs. Each file-level operation first asks isLocalFileScheme and then either
 * works with java.io.File or hands the URI to RemoteHelper. The derived URIs (root, home, user,
 * parent, child) keep the scheme, user info, host and port of the input, replace only the path,
 * and drop any query or fragment. Failures while building URIs or opening streams are rethrown as
 * unchecked RuntimeExceptions, so callers need no checked-exception handling.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for URIs.
 *
 * @see URI
 */
public class UriHelper {
	private static final String LOCAL_FILE_SCHEME = "file";

	private UriHelper(){}

	/**
	 * A null array gives null, and null elements are skipped, so the result can be shorter than
	 * the input.
	 */
	public static URI[] filesToUris(File [] files) {
		if(files == null) {
			return null;
		}
		List<URI> list = new ArrayList<URI>();
		for(File f : files) {
			if(f != null) {
				list.add(f.toURI());
			}
		}
		return list.toArray(new URI[list.size()]);
	}

	/**
	 * Null and non-local URIs are dropped, so only local paths come back as Files.
	 */
	public static File [] urisToLocalFiles(URI [] uris) {
		if(uris == null) {
			return null;
		}
		List<File> list = new ArrayList<File>();
		for(URI uri : uris) {
			if(uri != null && isLocalFileScheme(uri)) {
				list.add(new File(uri.getPath()));
			}
		}
		return list.toArray(new File[list.size()]);
	}

    /**
     * Unlike urisToLocalFiles, non-local URIs are kept and resolved through RemoteHelper.getFile,
     * so one entry is added for each non-null URI.
     */
    public static File[] urisToFiles(URI [] uris){
        if(uris == null) {
            return null;
        }
        List<File> list = new ArrayList<File>();
        for(URI uri : uris) {
            if(uri != null) {
                list.add(isLocalFileScheme(uri)
                        ? new File(uri.getPath())
                        : RemoteHelper.getFile(uri));
            }
        }
        return list.toArray(new File[list.size()]);
    }

	public static long getFileLength(final URI uri) {
		return isLocalFileScheme(uri)
			? getLocalFileLength(uri)
			: RemoteHelper.getFileLength(uri);
	}

	/**
	 * A missing or empty scheme counts as local, so a relative URI such as "logs/app.log" is
	 * treated as a local file; uri itself must not be null.
	 */
	public static boolean isLocalFileScheme(final URI uri) {
		String scheme = uri.getScheme();
		return scheme == null || scheme.isEmpty() || LOCAL_FILE_SCHEME.equals(scheme);
	}

	private static long getLocalFileLength(final URI uri) {
		File file = new File(uri.getPath());
		return file.length();
	}

	/**
	 * Absolute here means the URI has a scheme, so "logs/app.log" gives false and
	 * "file:/var/log/app.log" gives true.
	 */
	public static boolean isURL(URI uri) {
		return uri.isAbsolute();
	}

	public static URL toURL(URI uri) {
		try {
			return uri.toURL();
		} catch (Exception ex) {
			throw new RuntimeException("INTERNAL ERROR: URI "+uri+" is not a valid URL.", ex);
		}
	}

	/**
	 * fileLength is used as a start offset: for local files the stream is advanced past that many
	 * bytes before it is returned.
	 */
	public static InputStream openStream(URI uri, long fileLength) {
		return isLocalFileScheme(uri) ? openLocalStream(uri, fileLength) : RemoteHelper.openStream(uri, fileLength);
	}

	private static InputStream openLocalStream(URI uri, long fileLength) {
		try {
			InputStream is = toURL(uri).openStream();
			is.skip(fileLength);
			return is;
		} catch(IOException ex) {
			throw new RuntimeException("INTERNAL ERROR: Could not open an input stream on URI "+uri+".", ex);
		}
	}

	/**
	 * For "/var/log/app.log" the last slash is at 8, giving "app.log"; a path ending in "/" or
	 * containing no slash is returned whole.
	 */
	public static String getName(URI uri) {
		String path = uri.getPath();
		int i = path.lastIndexOf('/');
		return i >= 0 && i < path.length()-1 ? path.substring(i+1) : path;
	}

	public static URI getRootUri(URI path) {
		return path == null
			? null
			: createUri(path.getScheme(), path.getUserInfo(), path.getHost(), path.getPort(), "/");
	}

	public static URI getHomeUri(URI path) {
		return path == null
			? null
			: createUri(path.getScheme(), path.getUserInfo(), path.getHost(), path.getPort(), "/home");
	}

	public static URI getUserUri(URI path) {
		return path == null
			? null
			: createUri(path.getScheme(), path.getUserInfo(), path.getHost(), path.getPort(), "/home/"+path.getUserInfo());
	}

	public static URI createUri(String scheme, String userInfo, String host, int port, String path){
		try {
			return new URI(scheme, userInfo, host, port, path, null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException("INTERNAL ERROR: Cannot create new URI.", e);
		}
	}

	public static URI getParentUri(URI uri) {
		if(uri == null) {
			return null;
		}

		String path = getParentPath(uri.getPath());
		if(path == null) {
			return null;
		}

		try {
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException("INTERNAL ERROR: Cannot create new URI.", e);
		}
	}

	/**
	 * Trailing slashes are stripped first: "/var/log/" becomes "/var/log", the last slash is at 4,
	 * giving "/var"; "/var" gives "/", while "/" and a slash-free "app.log" give null.
	 */
	private static String getParentPath(String path) {
		if("/".equals(path)) {
			return null; // no parent
		}

		String left = path;
		while(left.endsWith("/")) {
			left = left.substring(0, left.length()-1);
		}

		int i = left.lastIndexOf('/');
		if(i == -1) {
			return null; // no parent
		}

		return (i == 0) ? "/" : left.substring(0, i);
	}

	public static URI getChildUri(URI parent, String childName) {
		try {
			return new URI(parent.getScheme(), parent.getUserInfo(),
					parent.getHost(), parent.getPort(),
					getChildPath(parent.getPath(), childName), null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException("INTERNAL ERROR: Cannot create new URI.", e);
		}
	}

	/**
	 * A separator is added only when missing: "/var/log" and "a.log" give "/var/log/a.log", as
	 * does "/var/log/".
	 */
	private static String getChildPath(String path, String childName) {
		return path + (path.endsWith("/") ? "" : "/") + childName;
	}

	public static void disconnectAll() {
		RemoteHelper.disconnectAll();
	}

}
