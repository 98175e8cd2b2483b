package cmg.services.remotefs;

import java.io.File;

/**
 * A file of the manager's file system, as sent to a client: only its path travels, so the
 * client must not read it as a local file.
 */
public class RemoteFile extends File {

	private static final long serialVersionUID = -1816113497405046290L;

	public RemoteFile(String path) {
		super(path);
	}
}
