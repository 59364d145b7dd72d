/*
 * Copies one file, under its own name, into a target location built with a user name and password.
 * A target that starts with two backslashes is written over SMB through jcifs with NTLM
 * credentials, and any other target is treated as a local folder. Either branch reports an
 * IOException as a logged false instead of throwing it.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

public class NetworkShareFileCopy {
	private String remoteShare;
	private String userName;
	private String userPwd;

	public NetworkShareFileCopy(String remoteShare, String userName, String userPwd) {
		this.remoteShare = remoteShare;
		this.userName = userName;
		this.userPwd = userPwd;
	}

	/*
	 * Copies the file into remoteShare: a Windows share (\\host\share\folder)
	 * over SMB with the user's name and password, else a local folder.
	 */
	public boolean copyFiles(File file) {
		try {
			// The Java literal is two backslashes, the UNC prefix, so a target such as C:\out or
			// /tmp/out takes the local branch.
			if (remoteShare.startsWith("\\\\")) {
				CIFSContext context = SingletonContext.getInstance().withCredentials(new NtlmPasswordAuthenticator(userName, userPwd));
				SmbFile target = new SmbFile("smb:" + remoteShare.replace('\\', '/') + "/" + file.getName(), context);
				OutputStream os = target.getOutputStream();
				Files.copy(file.toPath(), os);
				os.close();
			} else {
				File folder = new File(remoteShare);
				// The result of mkdirs is ignored. A folder that still can't be made shows up as
				// the copy's IOException.
				folder.mkdirs();
				// When the folder is the file's own folder, source and target are the same file,
				// so the copy leaves the file as it is and the method still returns true.
				Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			BaseOperation.LOGGER.log(Level.SEVERE, "Failed to copy " + file + " to " + remoteShare + ". " + e);
		}
		return false;
	}
}
