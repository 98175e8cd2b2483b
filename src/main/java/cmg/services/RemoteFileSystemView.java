/*
 * Declares a remote file-system view reached over RMI: browsing queries on File objects, folder
 * creation, and whole-file transfer as byte arrays. Arguments and results that are not remote
 * objects travel by serialization, so the Icon returned by getSystemIcon must be serializable to
 * reach the caller.
 */
package cmg.services;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.swing.Icon;

/**
 * Most method names and parameters match javax.swing.filechooser.FileSystemView, and each also
 * declares RemoteException as a Remote interface requires.
 */
public interface RemoteFileSystemView extends Remote {
	
	public int getPort() throws RemoteException;
	
	public boolean isRoot(File file) throws RemoteException;

	public Boolean isTraversable(File file) throws RemoteException;

	public String getSystemDisplayName(File f) throws RemoteException;

	public String getSystemTypeDescription(File f) throws RemoteException;

	public Icon getSystemIcon(File f) throws RemoteException;	
	
	public boolean isParent(File folder, File file) throws RemoteException;


	public File getChild(File parent, String fileName) throws RemoteException;

	public boolean isFileSystem(File f)  throws RemoteException;

	public File createNewFolder(File containingDir) throws IOException,RemoteException ;

	public boolean isHiddenFile(File f)  throws RemoteException;

	public boolean isFileSystemRoot(File dir) throws RemoteException;

	public boolean isDrive(File dir) throws RemoteException;

	public boolean isFloppyDrive(File dir) throws RemoteException;

	public boolean isComputerNode(File dir) throws RemoteException;

	public File[] getRoots() throws RemoteException;

	public File getHomeDirectory() throws RemoteException;

	public File getDefaultDirectory() throws RemoteException;
	
	public File createFileObject(File dir, String filename) throws RemoteException;

	public File createFileObject(String path) throws RemoteException;

	public File[] getFiles(File dir, boolean useFileHiding) throws RemoteException;

	public File getParentDirectory(File dir) throws RemoteException;
	
	
	/**
	 * getFileContent returns and storeFile takes the whole file as one byte array, so its full
	 * content is held in memory at once on each side.
	 */
	public byte[] getFileContent(String fileFullPath) throws RemoteException;
	
	public void storeFile(byte[] fileByte,  String thePath) throws RemoteException;


}
