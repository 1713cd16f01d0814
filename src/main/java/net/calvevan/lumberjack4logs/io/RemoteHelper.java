/*
 * Keeps one SftpAdapter per configured remote root, keyed by the root URI string. File, length and
 * stream requests for sftp URIs go to the adapter whose root is a string prefix of the URI. The
 * map is filled from the stored configuration when the class loads, and every add or remove writes
 * the whole set back, sorted by root URI. A URI with no matching adapter first asks the user to
 * add a location. Any scheme other than sftp raises a RuntimeException.
 */
package net.calvevan.lumberjack4logs.io;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvevan.lumberjack4logs.gui.RemoteLocationDialog;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

public class RemoteHelper {

    private static final String SFTP = "sftp";

    private static final Map<String, SftpAdapter> sftpAdapters = new HashMap<>();

    static {
        // Runs on first use of the class; a stored location with a scheme other than sftp throws
        // here, so class initialisation fails.
        readConfig();
    }

    private RemoteHelper() {
    }

    public static SftpAdapter addRemoteLocation(final RemoteLocation remoteLocation) {
        if (remoteLocation == null) {
            return null;
        }
        final URI uri = remoteLocation.getRootUri();
        if (uri == null) {
            return null;
        }
        if (SFTP.equalsIgnoreCase(remoteLocation.getScheme())) {
            // An existing adapter for the same root is replaced, and its session is closed first
            // so it is not left connected.
            SftpAdapter sftpAdapter = sftpAdapters.remove(uri.toString());
            if (sftpAdapter != null) {
                sftpAdapter.disconnect();
            }
            sftpAdapter = new SftpAdapter(remoteLocation);
            sftpAdapters.put(uri.toString(), sftpAdapter);
            // Writes the configuration after the map changes, so the stored list matches the live
            // adapters.
            updateConfig();
            return sftpAdapter;
        }
        throw new RuntimeException("SCHEME NOT IMPLEMENTED: " + remoteLocation.getScheme());
    }

    public static void removeRemoteLocation(final RemoteLocation remoteLocation) {
        if (remoteLocation == null) {
            return;
        }
        final URI uri = remoteLocation.getRootUri();
        if (uri == null) {
            return;
        }
        if (SFTP.equalsIgnoreCase(remoteLocation.getScheme())) {
            final SftpAdapter sftpAdapter = sftpAdapters.remove(uri.toString());
            if (sftpAdapter != null) {
                sftpAdapter.disconnect();
            }
            updateConfig();
        } else {
            throw new RuntimeException("SCHEME NOT IMPLEMENTED: " + remoteLocation.getScheme());
        }
    }

    private static SftpAdapter getSftpAdapter(final URI uri) {
        final String uriStr = uri.toString();
        for (final String rootUriStr : sftpAdapters.keySet()) {
            if (uriStr.startsWith(rootUriStr)) {
                return sftpAdapters.get(rootUriStr);
            }
        }
        // no adapter for uri
        final RemoteLocation remoteLocation = new RemoteLocation(uri);
        if (RemoteLocationDialog.showDialog(null, "Add new remote location ...", remoteLocation, "Add")) {
            // Confirming the dialog registers, stores and returns a new adapter; cancelling falls
            // through to the exception.
            return addRemoteLocation(remoteLocation);
        }
        throw new RuntimeException("SFTP adapter not found for File " + uri);
    }

    public static File getFile(final String uri) {
        final URI u;
        try {
            u = new URI(uri);
        } catch (final URISyntaxException ex) {
            throw new RuntimeException("NOT AN URI: " + uri, ex);
        }
        return getFile(u);
    }

    public static File getFile(final URI uri) {
        if (SFTP.equalsIgnoreCase(uri.getScheme())) {
            return getSftpAdapter(uri).getFile(uri);
        }
        throw new RuntimeException("SCHEME NOT IMPLEMENTED: " + uri.getScheme());
    }

    public static long getFileLength(final URI uri) {
        if (SFTP.equalsIgnoreCase(uri.getScheme())) {
            return getSftpAdapter(uri).getFileLength(uri.getPath());
        } else {
            throw new RuntimeException("SCHEME NOT IMPLEMENTED: " + uri.getScheme());
        }
    }

    public static InputStream openStream(final URI uri, final long start) {
        if (SFTP.equalsIgnoreCase(uri.getScheme())) {
            return getSftpAdapter(uri).openStream(uri.getPath(), start);
        } else {
            throw new RuntimeException("SCHEME NOT IMPLEMENTED: " + uri.getScheme());
        }
    }

    public static RemoteLocation[] getRemoteLocations() {
        final List<RemoteLocation> remoteLocationList = new ArrayList<>();
        for (final SftpAdapter sftpAdapter : sftpAdapters.values()) {
            // The array holds the adapters' own RemoteLocation objects, not copies.
            remoteLocationList.add(sftpAdapter.getRemoteLocation());
        }
        return remoteLocationList.toArray(new RemoteLocation[remoteLocationList.size()]);
    }

    public static File[] getRoots() {
        final List<File> remoteLocationRootList = new ArrayList<>();
        for (final SftpAdapter sftpAdapter : sftpAdapters.values()) {
            // Each adapter contributes three entries in order: its root, /home and the user's home
            // directory.
            for (final File root : sftpAdapter.getRoots()) {
                remoteLocationRootList.add(root);
            }
        }
        return remoteLocationRootList.toArray(new File[remoteLocationRootList.size()]);
    }

    public static boolean isRemotePath(final String str) {
        try {
            // Any string that parses as a URI is judged by UriHelper; only a parse failure gives
            // false directly.
            return !UriHelper.isLocalFileScheme(new URI(str));
        } catch (final URISyntaxException ex) {
            // not an URI, so not a remote path
        }
        return false;
    }

    public static void disconnectAll() {
        for (final SftpAdapter sftpAdapter : sftpAdapters.values()) {
            // Sessions are closed but the adapters stay registered, so a later request builds and
            // connects a new session on demand.
            sftpAdapter.disconnect();
        }
    }

    private static void readConfig() {
        for (final RemoteLocation remoteLocation : ConfigHelper.getRemoteLocations()) {
            if (SFTP.equalsIgnoreCase(remoteLocation.getScheme())) {
                sftpAdapters.put(remoteLocation.getRootUriString(), new SftpAdapter(remoteLocation));
            } else {
                throw new RuntimeException("SCHEME NOT IMPLEMENTED: " + remoteLocation.getScheme());
            }
        }
    }

    private static void updateConfig() {
        final List<RemoteLocation> remoteLocations = new ArrayList<>();
        for (final SftpAdapter sftpAdapter : sftpAdapters.values()) {
            remoteLocations.add(sftpAdapter.getRemoteLocation());
        }
        // Sorting by root URI string gives the stored list an order that does not depend on
        // HashMap iteration.
        Collections.sort(remoteLocations, new Comparator<RemoteLocation>() {
            @Override
            public int compare(final RemoteLocation rl1, final RemoteLocation rl2) {
                return rl1.getRootUriString().compareTo(rl2.getRootUriString());
            }
        });
        ConfigHelper.updateRemoteLocations(remoteLocations);
    }

}
