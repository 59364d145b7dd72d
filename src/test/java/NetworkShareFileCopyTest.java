/*
 * Tests both branches of NetworkShareFileCopy. An SMB copy to a live share must succeed with the
 * right password and be refused with a wrong one. A local copy must create missing folders and
 * survive copying a file onto itself. Each file's text holds its own name, so reading it back
 * shows which file arrived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The share is the Samba share that run-tests.sh starts: SMB_SHARE names it as
 * \\host\share, SMB_SHARE_DIR is its folder, SMB_USER and SMB_PASS its user.
 */
public class NetworkShareFileCopyTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File newPackage(String name) throws Exception {
		File file = temp.newFile(name);
		Files.write(file.toPath(), ("package " + name).getBytes());
		return file;
	}

	@Test
	public void copiesToAWindowsShareOnlyWithTheRightPassword() throws Exception {
		String share = System.getenv("SMB_SHARE");
		File shareDir = new File(System.getenv("SMB_SHARE_DIR"));
		File file = newPackage("right.arcZIP");
		// The share's folder is read straight from the local disk to confirm the content arrived.
		assertTrue(new NetworkShareFileCopy(share, System.getenv("SMB_USER"), System.getenv("SMB_PASS")).copyFiles(file));
		assertEquals("package right.arcZIP", AgentLayout.read(new File(shareDir, file.getName())));

		File denied = newPackage("wrong.arcZIP");
		// A refused login must return false and leave no file on the share, not even an empty one.
		assertFalse(new NetworkShareFileCopy(share, System.getenv("SMB_USER"), "wrong").copyFiles(denied));
		assertFalse(new File(shareDir, denied.getName()).exists());
	}

	@Test
	public void copiesToANewLocalFolderAndOntoItself() throws Exception {
		File file = newPackage("local.arcZIP");
		File folder = new File(temp.getRoot(), "new/folder");
		// Null credentials work here because only the SMB branch uses them. The new/folder path
		// does not exist yet, so it must be created.
		assertTrue(new NetworkShareFileCopy(folder.getPath(), null, null).copyFiles(file));
		assertEquals("package local.arcZIP", AgentLayout.read(new File(folder, file.getName())));

		// The target is the file's own folder, so source and target are the same file. The call
		// must still return true, and the content must stay intact.
		assertTrue(new NetworkShareFileCopy(temp.getRoot().getPath(), null, null).copyFiles(file));
		assertEquals("package local.arcZIP", AgentLayout.read(file));
	}
}
