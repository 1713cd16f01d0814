/*
 * Holds the connection settings of one remote host: scheme, host, port, user info and the path of
 * an OpenSSH private key file. From these it builds the root, /home and user-home URIs. Each URI
 * is built when first asked for and then cached. Every setter that feeds a URI clears all three
 * caches, so they are rebuilt from the new values.
 */
package net.calvevan.lumberjack4logs.io;

import java.net.URI;
import java.net.URISyntaxException;

import net.calvevan.lumberjack4logs.util.StringHelper;

public class RemoteLocation {

    private String scheme;
    private String host;
    private int port;
    private String userInfo;
    private String openSSHPrivateKey;

    /**
     * These are filled on demand; null means not yet built, or building failed.
     */
    private URI rootUri;
    private URI homeUri;
    private URI userUri;

    public RemoteLocation() {
    }

    /**
     * createURI turns an unparseable string into an unchecked RuntimeException.
     */
    public RemoteLocation(final String uri) {
        this(createURI(uri));
    }

    public RemoteLocation(final String uri, final String openSSHPrivateKey) {
        this(createURI(uri), openSSHPrivateKey);
    }

    private static URI createURI(final String uri) {
        try {
            return new URI(uri);
        } catch (final URISyntaxException ex) {
            throw new RuntimeException("INTERNAL ERROR: Cannot convert string to URI.", ex);
        }
    }

    public RemoteLocation(final URI uri) {
        this(uri, null);
    }

    public RemoteLocation(final URI uri, final String openSSHPrivateKey) {
        // Only scheme, host, port and user info are taken; the URI's path, query and fragment are
        // dropped. A URI without a port gives -1 here.
        this(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getUserInfo(), openSSHPrivateKey);
    }

    public RemoteLocation(final String scheme, final String host, final int port, final String userInfo, final String openSSHPrivateKey) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.userInfo = userInfo;
        this.openSSHPrivateKey = openSSHPrivateKey;
    }

    public RemoteLocation(final RemoteLocation remoteLocation) {
        copyFrom(remoteLocation);
    }

    public void copyFrom(final RemoteLocation remoteLocation) {
        scheme = remoteLocation.scheme;
        host = remoteLocation.host;
        port = remoteLocation.port;
        userInfo = remoteLocation.userInfo;
        openSSHPrivateKey = remoteLocation.openSSHPrivateKey;
        // The cached URIs were built from the old values, so they are dropped.
        clearUris();
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(final String scheme) {
        this.scheme = scheme;
        clearUris();
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
        clearUris();
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
        clearUris();
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(final String userInfo) {
        this.userInfo = userInfo;
        clearUris();
    }

    private void clearUris() {
        rootUri = null;
        homeUri = null;
        userUri = null;
    }

    public String getOpenSSHPrivateKey() {
        return openSSHPrivateKey;
    }

    public void setOpenSSHPrivateKey(final String openSSHPrivateKey) {
        // The key file is not part of any URI, so the caches are left as they are.
        this.openSSHPrivateKey = openSSHPrivateKey;
    }

    public boolean isValid() {
        return isComplete() && getRootUri() != null;
    }

    public boolean isComplete() {
        // Only port 0 counts as missing; any other value, including -1, counts as set.
        return StringHelper.isNotBlank(scheme) && StringHelper.isNotBlank(host) && port != 0 && StringHelper.isNotBlank(userInfo);
    }

    public String getRootUriString() {
        final URI u = getRootUri();
        return u != null ? u.toString() : null;
    }

    public URI getRootUri() {
        if (rootUri == null) {
            try {
                rootUri = new URI(scheme, userInfo, host, port, "/", null, null);
            } catch (final URISyntaxException ex) {
                rootUri = null;
            }
        }
        return rootUri;
    }

    public URI getHomeUri() {
        if (homeUri == null) {
            try {
                homeUri = new URI(scheme, userInfo, host, port, "/home", null, null);
            } catch (final URISyntaxException ex) {
                homeUri = null;
            }
        }
        return homeUri;
    }

    public URI getUserUri() {
        if (userUri == null) {
            try {
                // The user's directory is taken to be /home followed by the user info, for example
                // "/home/user".
                userUri = new URI(scheme, userInfo, host, port, "/home/" + userInfo, null, null);
            } catch (final URISyntaxException ex) {
                userUri = null;
            }
        }
        return userUri;
    }

}
