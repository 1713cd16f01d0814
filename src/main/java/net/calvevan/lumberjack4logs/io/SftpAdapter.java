/*
 * Gives access to one remote host over SFTP using JSch. Each adapter opens one SSH session on
 * demand, and each listing, attribute lookup or file read opens its own SFTP channel on that
 * session. Listings and attributes are wrapped in SftpFileProxy objects, which call back into the
 * adapter for their children and parent. File reads return a stream that closes its channel when
 * the stream is closed. Passwords, passphrases and host-key questions are asked through Swing
 * dialogs, and JSch's log output goes to log4j.
 */
package net.calvevan.lumberjack4logs.io;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.calvevan.lumberjack4logs.util.StringHelper;
import net.calvevan.lumberjack4logs2.config.ConfigHelper;

public final class SftpAdapter {

    /**
     * Answers JSch's authentication callbacks with modal Swing dialogs; the password or passphrase
     * entered is kept in a field and handed to JSch through the getters.
     */
    private static class MyJSchUserInfo implements UserInfo {

        private String password;
        private String passphrase;

        /**
         * These fields are reused across prompts, so a later prompt shows the text typed before.
         */
        private final JTextField passwordField = new JPasswordField(20);
        private final JTextField passphraseField = new JPasswordField(20);

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public String getPassphrase() {
            return passphrase;
        }

        @Override
        public boolean promptPassword(final String message) {
            final Object[] ob = new Object[] {
                    passwordField
            };
            // Cancelling or closing the dialog returns false, which tells JSch the user declined
            // this way of authenticating.
            final int result = JOptionPane.showConfirmDialog(null, ob, message, JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                password = passwordField.getText();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean promptPassphrase(final String message) {
            final Object[] ob = new Object[] {
                    passphraseField
            };
            final int result = JOptionPane.showConfirmDialog(null, ob, message, JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                passphrase = passphraseField.getText();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean promptYesNo(final String message) {
            final Object[] options = {
                    "yes",
                    "no"
            };
            final int result = JOptionPane.showOptionDialog(
                    null,
                    message,
                    "Warning",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            // Only the "yes" button at index 0 counts as agreement; closing the dialog gives -1
            // and so counts as "no".
            return result == 0;
        }

        @Override
        public void showMessage(final String message) {
            JOptionPane.showMessageDialog(null, message);
        }
    }

    /**
     * A File view of one remote path, with attributes taken from the listing or lstat that
     * produced it; children and parent are fetched through the enclosing adapter.
     */
    private class SftpFileProxy extends RemoteFileProxy {

        private static final long serialVersionUID = -3677904873258152128L;
        /**
         * This is null for the three entries built by getRoots, which makes them directories of
         * length 0 and time 0.
         */
        private final SftpATTRS attrs;
        private File parent;
        /**
         * Filled by the most recent listing; getChild reuses it, while listFiles always lists
         * again and replaces it.
         */
        private Map<String, File> childrenMapCache;

        public SftpFileProxy(final URI uri, final SftpATTRS attrs, final SftpFileProxy parent) {
            super(uri);
            this.attrs = attrs;
            this.parent = parent;
        }

        @Override
        public File getChild(final String name) {
            // The first lookup lists the directory, and later lookups reuse that listing until
            // listFiles refreshes it. An unknown name gives null.
            return childrenMapCache != null ? childrenMapCache.get(name) : getChildrenMap().get(name);
        }

        @Override
        public boolean isDirectory() {
            return attrs == null || attrs.isDir();
        }

        @Override
        public File getParentFile() {
            if (parent == null) {
                // Resolved with an lstat of the parent URI and then kept. For the adapter's root
                // the result is null, so the lookup runs again on every call.
                parent = SftpAdapter.this.getParent(this);
            }
            return parent;
        }

        @Override
        public File[] listFiles() {
            final Collection<File> children = getChildrenMap().values();
            return children.toArray(new File[children.size()]);
        }

        private Map<String, File> getChildrenMap() {
            childrenMapCache = SftpAdapter.this.getChildren(this);
            return childrenMapCache;
        }

        @Override
        public long length() {
            return attrs == null ? 0 : attrs.getSize();
        }

        @Override
        public long lastModified() {
            // SFTP reports times in seconds but File expects milliseconds, so 1500 becomes
            // 1500000.
            return attrs == null ? 0 : attrs.getMTime() * 1000L;
        }

    }

    /**
     * Wraps a remote file stream so that closing the stream also disconnects the SFTP channel it
     * reads from.
     */
    private static class SftpInputStream extends InputStream {

        private final InputStream inpStream;
        private final ChannelSftp channel;

        private SftpInputStream(final InputStream inpStream, final ChannelSftp channel) {
            this.inpStream = inpStream;
            this.channel = channel;
        }

        @Override
        public int read() throws IOException {
            return inpStream.read();
        }

        @Override
        public int read(final byte[] b) throws IOException {
            return inpStream.read(b);
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            return inpStream.read(b, off, len);
        }

        @Override
        public long skip(final long len) throws IOException {
            // Callers position a read through the start offset of openStream instead of skipping.
            throw new IOException("NOT IMPLEMENTED");
        }

        @Override
        public int available() throws IOException {
            return inpStream.available();
        }

        @Override
        public void close() {
            try {
                inpStream.close();
            } catch (final Exception ex) {
                // do nothing
            } finally {
                // Runs even when closing the stream fails, so the channel is released in every
                // case.
                channel.disconnect();
            }
        }

    }

    /**
     * Passes JSch log messages to log4j at the matching level.
     */
    public static class MyJSchLogger implements Logger {

        private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(MyJSchLogger.class);

        @Override
        public boolean isEnabled(final int level) {
            if (level == Logger.DEBUG) {
                return LOGGER.isDebugEnabled();
            }
            if (level == Logger.INFO) {
                return LOGGER.isInfoEnabled();
            }
            // WARN, ERROR and FATAL are always passed on; only DEBUG and INFO follow the log4j
            // settings.
            return true;
        }

        @Override
        public void log(final int level, final String message) {
            if (level == Logger.DEBUG) {
                LOGGER.debug(message);
            }
            if (level == Logger.INFO) {
                LOGGER.info(message);
            }
            if (level == Logger.WARN) {
                LOGGER.warn(message);
            }
            if (level == Logger.ERROR) {
                LOGGER.error(message);
            }
            if (level == Logger.FATAL) {
                LOGGER.fatal(message);
            }
        }
    }

    /**
     * Shared by every adapter and created by the first one; the logger is set before the instance
     * is built.
     */
    private static JSch jSch;

    private Session session;
    private RemoteLocation location;

    public SftpAdapter(final RemoteLocation remoteLocation) {
        location = remoteLocation;
        init();
    }

    private void init() {
        if (jSch == null) {
            JSch.setLogger(new MyJSchLogger());
            jSch = new JSch();
        }
        // A key path that is blank or names no existing file is ignored, and no identity is added.
        if (StringHelper.isNotBlank(location.getOpenSSHPrivateKey()) && new File(location.getOpenSSHPrivateKey()).exists()) {
            try {
                // The key is registered on the shared JSch instance, so every adapter's sessions
                // offer it, not only this one's.
                jSch.addIdentity(location.getOpenSSHPrivateKey());
            } catch (final JSchException ex) {
                throw new RuntimeException("INTERNAL ERROR: Cannot enable public-key authentication.", ex);
            }
        }
    }

    public RemoteLocation getRemoteLocation() {
        return location;
    }

    public List<File> getRoots() {
        // These three entry points are built without a round trip to the server: root, /home and
        // the user's home, each with the previous one as its parent.
        final SftpFileProxy root = new SftpFileProxy(location.getRootUri(), null, null);
        final SftpFileProxy home = new SftpFileProxy(location.getHomeUri(), null, root);
        final SftpFileProxy user = new SftpFileProxy(location.getUserUri(), null, home);
        final List<File> roots = new ArrayList<>();
        roots.add(root);
        roots.add(home);
        roots.add(user);
        return roots;
    }

    public File getFile(final URI uri) {
        // Connects and runs lstat at once, so a missing path throws here rather than later when
        // the File is used.
        final SftpATTRS attrs = getAttrs(uri.getPath());
        return new SftpFileProxy(uri, attrs, null);
    }

    private File getParent(final SftpFileProxy file) {
        final URI parentUri = getParentUri(file.getUri());
        return parentUri != null ? getFile(parentUri) : null;
    }

    private URI getParentUri(final URI uri) {
        // The configured root is given no parent, even where the URI helper could derive one.
        if (location.getRootUri().equals(uri)) {
            return null;
        }
        return UriHelper.getParentUri(uri);
    }

    private Map<String, File> getChildren(final SftpFileProxy file) {
        final Map<String, File> children = new HashMap<>();
        for (final ChannelSftp.LsEntry lsEntry : getLsEntries(file)) {
            final File child = getChild(file, lsEntry);
            // Keyed by file name, so getChild finds entries by the names the server returned.
            children.put(lsEntry.getFilename(), child);
        }
        return children;
    }

    /**
     * Calls that open a channel are synchronised on the adapter, so they run one at a time on the
     * shared session.
     */
    private synchronized List<ChannelSftp.LsEntry> getLsEntries(final SftpFileProxy parent) {
        final List<ChannelSftp.LsEntry> entryList = new ArrayList<>();
        // A file, as opposed to a directory, gets an empty list without touching the network.
        if (parent.isDirectory()) {
            final ChannelSftp channel = getConnectedChannel();
            try {
                for (final Object o : channel.ls(parent.getPath())) {
                    final ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                    final String name = entry.getFilename();
                    // skip hidden entries as well as "." and ".."
                    if (!name.startsWith(".")) {
                        entryList.add(entry);
                    }
                }
            } catch (final SftpException ex) {
                throw new RuntimeException("INTERNAL ERROR: Cannot list files via SFTP.", ex);
            } finally {
                // Each listing opens and closes its own channel; only the session stays open
                // between calls.
                disconnectChannel(channel);
            }
        }
        return entryList;
    }

    private File getChild(final SftpFileProxy path, final ChannelSftp.LsEntry entry) {
        final URI childUri = UriHelper.getChildUri(path.getUri(), entry.getFilename());
        return new SftpFileProxy(childUri, entry.getAttrs(), path);
    }

    public long getFileLength(final String str) {
        // Throws the RuntimeException from getAttrs when the path cannot be read.
        return getAttrs(str).getSize();
    }

    private synchronized SftpATTRS getAttrs(final String str) {
        final ChannelSftp channel = getConnectedChannel();
        final SftpATTRS attrs;
        try {
            // lstat reports a symbolic link's own attributes, not those of its target.
            attrs = channel.lstat(str);
        } catch (final SftpException ex) {
            throw new RuntimeException("INTERNAL ERROR: Cannot connect file attributes via SFTP.", ex);
        } finally {
            disconnectChannel(channel);
        }
        return attrs;
    }

    public synchronized InputStream openStream(final String str, final long start) {
        final ChannelSftp channel = getConnectedChannel();
        try {
            // The null means no progress monitor, and start makes the transfer begin at that byte
            // offset. The channel stays open and belongs to the returned stream, which disconnects
            // it on close.
            return new SftpInputStream(channel.get(str, null, start), channel);
        } catch (final SftpException ex) {
            // On failure no stream owns the channel, so it is released here.
            disconnectChannel(channel);
            throw new RuntimeException("INTERNAL ERROR: Cannot open file input stream via SFTP.", ex);
        }
    }

    private synchronized void ensureJSchSessionIsConnected() {
        // The session is built once and configured before its first connect; after disconnect()
        // sets it to null, a fresh one is built.
        if (session == null) {
            try {
                session = jSch.getSession(location.getUserInfo(), location.getHost(), location.getPort());
            } catch (final JSchException ex) {
                throw new RuntimeException("INTERNAL ERROR: Cannot open SSH session.", ex);
            }
            if (!ConfigHelper.isStrictHostKeyChecking()) {
                final Properties config = new Properties();
                // When the configuration turns strict checking off, unknown or changed host keys
                // are accepted without asking.
                config.put("StrictHostKeyChecking", "no");
                session.setConfig(config);
            }
            final UserInfo ui = new MyJSchUserInfo();
            session.setUserInfo(ui);
        }
        // Covers both a new session and one whose connection has dropped, reconnecting it in
        // place.
        if (session != null && !session.isConnected()) {
            try {
                session.connect();
            } catch (final JSchException ex) {
                throw new RuntimeException("INTERNAL ERROR: Cannot connect SSH session.", ex);
            }
        }
    }

    public void disconnect() {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
        // Clearing the field makes the next channel request build and connect a new session.
        session = null;
    }

    /**
     * The caller owns the returned channel and must disconnect it.
     */
    private synchronized ChannelSftp getConnectedChannel() {
        ensureJSchSessionIsConnected();
        final ChannelSftp channel;
        try {
            channel = (ChannelSftp) session.openChannel("sftp");
        } catch (final JSchException ex) {
            throw new RuntimeException("INTERNAL ERROR: Cannot open SFTP channel.", ex);
        }
        try {
            channel.connect();
        } catch (final JSchException ex) {
            throw new RuntimeException("INTERNAL ERROR: Cannot connect SFTP channel.", ex);
        }
        return channel;
    }

    private void disconnectChannel(final ChannelSftp channel) {
        if (channel != null && channel.isConnected()) {
            channel.disconnect();
        }
    }

}
