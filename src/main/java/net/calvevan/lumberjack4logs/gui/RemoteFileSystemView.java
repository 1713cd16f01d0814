/*
 * Lets a Swing file chooser browse local and remote files together. Each override checks whether
 * its file argument is a RemoteFileProxy. Remote files are answered by the proxy itself or by
 * FileSystemView's base implementation; all other files go to the platform's default view.
 * createFileObject(String) instead decides by the path text through RemoteHelper. getRoots lists
 * the load directory and its ancestors first, then the local and remote roots. Home and default
 * directories come from the local view.
 */
package net.calvevan.lumberjack4logs.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import net.calvevan.lumberjack4logs.io.RemoteFileProxy;
import net.calvevan.lumberjack4logs.io.RemoteHelper;

/**
 * File system view with a combination of local and remotely accessible files.
 */
public class RemoteFileSystemView extends FileSystemView {

    /**
     * The platform view that every non-remote request is delegated to.
     */
    private final FileSystemView localFileSystemView = FileSystemView.getFileSystemView();

    private String loadPath;

    /**
     * Resolved on the first getRoots call from loadPath and reused afterwards; it may be a local
     * File or a remote proxy.
     */
    private File loadDir;

    public RemoteFileSystemView(String path) {
        this.loadPath = prepareLoadPath(path);
    }

    /**
     * Null becomes ".", and "." is replaced by the canonical current directory. Any other path,
     * remote ones included, is kept as given. If canonicalization fails, the result stays ".".
     */
    private String prepareLoadPath(String path) {

        String out = (path != null) ? path : "."; //$NON-NLS-1$

        try {
            out = ".".equals(out) ? new File(out).getCanonicalPath() : out; //$NON-NLS-1$
        } catch (Exception e) {
            // ignore
        }

        return out;
    }

    public String getLoadPath() {
        return loadPath;
    }

    @Override
    public boolean isRoot(File f) {

        boolean out;

        if (f instanceof RemoteFileProxy) {
            out = ((RemoteFileProxy) f).isSystemRoot();
        } else {
            out = localFileSystemView.isRoot(f);
        }

        return out;
    }

    @Override
    public Boolean isTraversable(File f) {

        Boolean out;

        if (f instanceof RemoteFileProxy) {
            // A remote file is traversable exactly when it is a directory.
            out = f.isDirectory();
        } else {
            out = localFileSystemView.isTraversable(f);
        }

        return out;
    }

    @Override
    public String getSystemDisplayName(File f) {

        String out;

        if (f instanceof RemoteFileProxy) {
            out = ((RemoteFileProxy) f).getDisplayName();
        } else {
            out = localFileSystemView.getSystemDisplayName(f);
        }

        return out;
    }

    @Override
    public String getSystemTypeDescription(File f) {

        String out;

        if (f instanceof RemoteFileProxy) {
            // Remote files get the generic FileSystemView answer instead of the platform view's.
            out = super.getSystemTypeDescription(f);
        } else {
            out = localFileSystemView.getSystemTypeDescription(f);
        }

        return out;
    }

    @Override
    public Icon getSystemIcon(File f) {

        Icon out;

        if (f instanceof RemoteFileProxy) {
            out = super.getSystemIcon(f);
        } else {
            out = localFileSystemView.getSystemIcon(f);
        }

        return out;
    }

    @Override
    public boolean isParent(File folder, File file) {

        boolean out;

        if (folder instanceof RemoteFileProxy) {
            out = super.isParent(folder, file);
        } else {
            out = localFileSystemView.isParent(folder, file);
        }

        return out;
    }

    @Override
    public File getChild(File parent, String fileName) {

        File out;

        if (parent instanceof RemoteFileProxy) {
            // Remote children are resolved by the proxy's own getChild.
            out = ((RemoteFileProxy) parent).getChild(fileName);
        } else {
            out = localFileSystemView.getChild(parent, fileName);
        }

        return out;
    }

    @Override
    public boolean isFileSystem(File f) {

        boolean out;

        if (f instanceof RemoteFileProxy) {
            out = super.isFileSystem(f);
        } else {
            out = localFileSystemView.isFileSystem(f);
        }

        return out;
    }

    @Override
    public File createNewFolder(File containingDir) throws IOException {

        File out;

        if (containingDir instanceof RemoteFileProxy) {
            // Folder creation works only in local directories; for a remote one the chooser
            // receives this IOException.
            throw new IOException("NOT IMPLEMENTED");
        } else {
            out = localFileSystemView.createNewFolder(containingDir);
        }

        return out;
    }

    @Override
    public boolean isHiddenFile(File f) {

        boolean out;

        if (f instanceof RemoteFileProxy) {
            out = super.isHiddenFile(f);
        } else {
            out = localFileSystemView.isHiddenFile(f);
        }

        return out;
    }

    @Override
    public boolean isFileSystemRoot(File dir) {

        boolean out;

        if (dir instanceof RemoteFileProxy) {
            // Uses the same proxy check as isRoot, so a remote system root counts as both a root
            // and a file-system root.
            out = ((RemoteFileProxy) dir).isSystemRoot();
        } else {
            out = localFileSystemView.isFileSystemRoot(dir);
        }

        return out;
    }

    @Override
    public boolean isDrive(File dir) {

        boolean out;

        if (dir instanceof RemoteFileProxy) {
            out = super.isDrive(dir);
        } else {
            out = localFileSystemView.isDrive(dir);
        }

        return out;
    }

    @Override
    public boolean isFloppyDrive(File dir) {

        boolean out;

        if (dir instanceof RemoteFileProxy) {
            out = super.isFloppyDrive(dir);
        } else {
            out = localFileSystemView.isFloppyDrive(dir);
        }

        return out;
    }

    @Override
    public boolean isComputerNode(File dir) {

        boolean out;

        if (dir instanceof RemoteFileProxy) {
            out = super.isComputerNode(dir);
        } else {
            out = localFileSystemView.isComputerNode(dir);
        }

        return out;
    }

    @Override
    public File[] getRoots() {

        // get the load directory and its ancestors

        if (loadDir == null) {
            // createFileObject(String) picks remote or local by the path text, so the load
            // directory may be either kind.
            loadDir = createFileObject(loadPath);
        }

        List<File> list = new ArrayList<File>();
        File file = loadDir;

        // Walks up through getParentDirectory until it returns null. For example, the local load
        // path /home/u/logs collects logs, u, home and /, and the reverse turns that into /, home,
        // u, logs.
        while (file != null) {
            list.add(file);
            file = getParentDirectory(file);
        }

        Collections.reverse(list);

        // get system roots

        File[] localRoots = localFileSystemView.getRoots();
        File[] remoteRoots = RemoteHelper.getRoots();

        // Roots already in the list are skipped by the equals-based contains, so each appears
        // once; an example is / when it is also a local root.
        for (int i = 0; i < localRoots.length; i ++) {
            if (!list.contains(localRoots[i])) {
                list.add(localRoots[i]);
            }
        }

        for (int i = 0; i < remoteRoots.length; i ++) {
            if (!list.contains(remoteRoots[i])) {
                list.add(remoteRoots[i]);
            }
        }

        File [] out = new File[list.size()];
        return list.toArray(out);
    }

    @Override
    public File getHomeDirectory() {
        return localFileSystemView.getHomeDirectory();
    }

    @Override
    public File getDefaultDirectory() {
        return localFileSystemView.getDefaultDirectory();
    }

    @Override
    public File createFileObject(File dir, String filename) {

        File out;

        if (dir instanceof RemoteFileProxy) {
            out = ((RemoteFileProxy) dir).getChild(filename);
        } else {
            out = localFileSystemView.createFileObject(dir, filename);
        }

        return out;
    }

    @Override
    public File createFileObject(String path) {

        File out;

        if (RemoteHelper.isRemotePath(path)) {
            out = RemoteHelper.getFile(path);
        } else {
            out = localFileSystemView.createFileObject(path);
        }

        return out;
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {

        File[] out;

        if (dir instanceof RemoteFileProxy) {
            // Remote listings come straight from the proxy; the useFileHiding flag is not
            // consulted.
            out = dir.listFiles();
        } else {
            out = localFileSystemView.getFiles(dir, useFileHiding);
        }

        return out;
    }

    @Override
    public File getParentDirectory(File dir) {

        File out;

        if (dir instanceof RemoteFileProxy) {
            // Remote parents come from getParentFile, whose null at the top ends the ancestor walk
            // in getRoots.
            out = dir.getParentFile();
        } else {
            out = localFileSystemView.getParentDirectory(dir);
        }

        return out;
    }

}
