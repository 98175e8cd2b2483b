/*
 * Serves the local file system over RMI. Each query goes to the platform's default Swing
 * FileSystemView, and any File it returns is rebuilt as a RemoteFile from the same path. Two
 * further methods move whole file contents as byte arrays through FileLoader. The port is fixed at
 * construction, from WELL_KNOWN_PORT or from the two-argument constructor.
 */
package cmg.services;

import cmg.services.remotefs.RemoteFile;
import cmg.services.security.SecureRemoteObject;

import ericsson.services.mms.pips.sdk.modulerunner.util.FileLoader;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Implementation of the RemoteFileSystemView
 * 
 */
public class RemoteFileSystemViewImpl extends SecureRemoteObject implements
		RemoteFileSystemView {

	/**
	 * {@value}
	 */
	final static private int WELL_KNOWN_PORT = 2027;

	/**
	 * Only the two-argument constructor changes this value; afterwards getPort just reports it.
	 */
	private int port = WELL_KNOWN_PORT;

	/**
	 * Used only by the file transfer methods to record load and save failures at severe level.
	 */
	private Logger myLogger;

	/**
	 * @return the port on which to locate the remote interface
	 */
	public int getPort() throws RemoteException {
		return port;
	}

	/**
	 * If this constructor is used the WELL_KNOWN_PORT will be used
	 * 
	 * @param toLog
	 * @throws RemoteException
	 */
	public RemoteFileSystemViewImpl(Logger toLog) throws RemoteException {
		super();
		this.myLogger = toLog;
	}

	/**
	 * 
	 * @param newPort
	 *            port to use for listening to interface requests
	 * @param toLog
	 *            used to log any uncovered exceptions
	 * @throws RemoteException
	 */
	public RemoteFileSystemViewImpl(int newPort, Logger toLog)
			throws RemoteException {
		super();
		this.myLogger = toLog;
		port = newPort;
	}

	/**
	 * Boolean queries return the view's answer unchanged, because no File object crosses back to
	 * the caller.
	 */
	@Override
	public boolean isRoot(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().isRoot(f);
	}

	@Override
	public Boolean isTraversable(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().isTraversable(f);
	}

	@Override
	public String getSystemDisplayName(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().getSystemDisplayName(f);
	}

	@Override
	public String getSystemTypeDescription(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().getSystemTypeDescription(f);
	}

	@Override
	public Icon getSystemIcon(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().getSystemIcon(f);
	}

	@Override
	public boolean isParent(File folder, File file) throws RemoteException {
		return FileSystemView.getFileSystemView().isParent(folder, file);
	}

	@Override
	public File getChild(File parent, String fileName) throws RemoteException {
		// The view's answer passes through makeRemoteFile, so a null result stays null instead of
		// failing.
		return makeRemoteFile(FileSystemView.getFileSystemView().getChild(
				parent, fileName));
	}

	@Override
	public boolean isFileSystem(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().isFileSystem(f);
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException,
			RemoteException {
		return makeRemoteFile(FileSystemView.getFileSystemView()
				.createNewFolder(containingDir));
	}

	@Override
	public boolean isHiddenFile(File f) throws RemoteException {
		return FileSystemView.getFileSystemView().isHiddenFile(f);
	}

	@Override
	public boolean isFileSystemRoot(File dir) throws RemoteException {
		return FileSystemView.getFileSystemView().isFileSystemRoot(dir);
	}

	@Override
	public boolean isDrive(File dir) throws RemoteException {
		return FileSystemView.getFileSystemView().isDrive(dir);
	}

	@Override
	public boolean isFloppyDrive(File dir) throws RemoteException {
		return FileSystemView.getFileSystemView().isFloppyDrive(dir);
	}

	@Override
	public boolean isComputerNode(File dir) throws RemoteException {
		return FileSystemView.getFileSystemView().isComputerNode(dir);
	}

	@Override
	public File[] getRoots() throws RemoteException {
		return makeRemoteFiles(FileSystemView.getFileSystemView().getRoots());
	}

	@Override
	public File getHomeDirectory() throws RemoteException {
		return makeRemoteFile(FileSystemView.getFileSystemView()
				.getHomeDirectory());
	}

	@Override
	public File getDefaultDirectory() throws RemoteException {
		return makeRemoteFile(FileSystemView.getFileSystemView()
				.getDefaultDirectory());
	}

	@Override
	public File createFileObject(File dir, String filename)
			throws RemoteException {
		return makeRemoteFile(FileSystemView.getFileSystemView()
				.createFileObject(dir, filename));
	}

	@Override
	public File createFileObject(String path) throws RemoteException {
		return makeRemoteFile(FileSystemView.getFileSystemView()
				.createFileObject(path));
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding)
			throws RemoteException {
		File[] files = FileSystemView.getFileSystemView().getFiles(dir,
				useFileHiding);
		return makeRemoteFiles(files);
	}

	/**
	 * A null input gives a null result, so "nothing found" reaches the caller unchanged. Only the
	 * path is copied, so any extra state held by the platform's File subclass is dropped.
	 */
	private File makeRemoteFile(File file) {
		if (file == null) {
			return null; // e.g. the parent of a root
		}
		return new RemoteFile(file.getPath());
	}

	/**
	 * Unlike makeRemoteFile there is no null check here, so a null array or null element throws
	 * NullPointerException. The array's runtime type is RemoteFile[], so, for example, three roots
	 * yield a RemoteFile[3].
	 */
	private File[] makeRemoteFiles(File[] files) {
		File[] remoteFiles = new RemoteFile[files.length];
		for (int i = 0; i < files.length; i++) {
			remoteFiles[i] = new RemoteFile(files[i].getPath());
		}
		return remoteFiles;
	}

	@Override
	public File getParentDirectory(File dir) throws RemoteException {
		return makeRemoteFile(FileSystemView.getFileSystemView()
				.getParentDirectory(dir));
	}

	@Override
	public byte[] getFileContent(String path) throws RemoteException {
		// Stays null if loading fails, so the caller gets null rather than an exception for an
		// unreadable path.
		byte content[] = null;
		try {
			content = FileLoader.loadFile(path).getBytes();
		} catch (IOException e) {
			myLogger.severe("Could not load file: " + path);
		}
		return content;
	}

	@Override
	public void storeFile(byte[] content, String path) throws RemoteException {
		try {
			// Catching Exception also covers runtime failures from FileLoader, so every save
			// failure is reported the same way.
			FileLoader.saveFile(content, path);
		} catch (Exception e) {
			myLogger.severe("Could not save file: " + path);
			// Unlike getFileContent, a failed save is rethrown with its cause, so the remote
			// caller learns it did not happen.
			throw new RemoteException("Could not save file: " + path, e);
		}
	}

}
