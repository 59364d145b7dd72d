/*
 * Runs ExportInfo and ImportInfo as separate processes over an AgentLayout to check the full round
 * trip. Logs come back under agentLogs and tomcatLogs, inside a folder named after the package.
 * Only .log files are taken, the plain zip is kept only with -keepFile, and package entries that
 * climb out of the import folder are skipped. Bad arguments print usage and produce no output
 * files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportImportTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void exportedLogsComeBackFromTheImport() throws Exception {
		AgentLayout agent = new AgentLayout(temp.newFolder("agent"));
		agent.write("logs/a.log", "agent log");
		agent.write("logs/sub/b.log", "sub folder log");
		agent.write("logs/notes.txt", "no log");
		agent.write("TOMCAT/logs/t.log", "tomcat log");
		File out = new File(temp.getRoot(), "out");
		assertEquals(0, agent.run(Map.of(), "ExportInfo", "-agentPath", agent.root.getPath(), "-path", out.getPath()));
		// DBGFILE names the plain zip in the tool folder. After a default run it must be gone, and
		// the last step shows it stays when -keepFile is given.
		File plainZip = new File(agent.tool, new ExportInfo().DBGFILE);
		assertFalse(plainZip.exists());

		File arcZip = AgentLayout.onlyPackage(out);
		File in = new File(temp.getRoot(), "in");
		// The package path is the last argument, and -path names the parent of the folder that the
		// import creates.
		assertEquals(0, agent.run(Map.of(), "ImportInfo", "-path", in.getPath(), arcZip.getPath()));
		// ImportInfo joins the target folder the Windows way
		File target = new File(in.getPath() + "\\" + arcZip.getName().replace(".arcZIP", ""));
		assertEquals("agent log", AgentLayout.read(new File(target, "agentLogs/a.log")));
		assertEquals("sub folder log", AgentLayout.read(new File(target, "agentLogs/sub/b.log")));
		assertEquals("tomcat log", AgentLayout.read(new File(target, "tomcatLogs/t.log")));
		// notes.txt is missing from the result while sub/b.log is present, so subfolders are
		// searched but only .log files are collected.
		assertFalse(new File(target, "agentLogs/notes.txt").exists());

		// without config.properties on the class path, the one in the working folder is read
		File built = new File(ImportInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Copying only the .class files gives a class folder without config.properties. The child
		// then has to fall back to the file in its working folder.
		File classes = temp.newFolder("classes");
		for (File file : built.listFiles((dir, name) -> name.endsWith(".class"))) {
			Files.copy(file.toPath(), new File(classes, file.getName()).toPath());
		}
		// The test checks only that the import still restores the logs when this file is read.
		agent.write("BIN/Support/config.properties", "advancedLogCollection=0");
		// surefire's class path ends with an empty entry, which would be the working folder
		String classPath = System.getProperty("java.class.path").replace(built.getPath(), classes.getPath()).replaceAll(File.pathSeparator + "$", "");
		// The suffix 2 sends this import to a fresh folder, so it can't pass by finding files from
		// the first import.
		assertEquals(0, agent.run(Map.of("CLASSPATH", classPath), "ImportInfo", "-path", in.getPath() + "2", arcZip.getPath()));
		assertEquals("agent log", AgentLayout.read(new File(target.getPath().replace(in.getPath(), in.getPath() + "2"), "agentLogs/a.log")));

		// Without -path the package goes to the working folder, where -keepFile also leaves the
		// plain zip.
		assertEquals(0, agent.run(Map.of(), "ExportInfo", "-agentPath", agent.root.getPath(), "-keepFile"));
		assertTrue(plainZip.exists());
	}

	@Test
	public void importSkipsEntriesOutsideItsFolder() throws Exception {
		AgentLayout agent = new AgentLayout(temp.newFolder("agent"));
		File arcZip = new File(temp.getRoot(), "crafted.arcZIP");
		// The crafted package is encrypted with ExportInfo's cipher so that ImportInfo decrypts it
		// like a real one.
		try (ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(new FileOutputStream(arcZip), new ExportInfo().getCipher()))) {
			// Resolved against in\crafted, this name would land in the temp root, which the last
			// assertion checks is still free of evil.log.
			zip.putNextEntry(new ZipEntry("../evil.log"));
			zip.write("evil".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("ok.log"));
			zip.write("ok".getBytes(StandardCharsets.UTF_8));
		}
		File in = new File(temp.getRoot(), "in");
		assertEquals(0, agent.run(Map.of(), "ImportInfo", "-path", in.getPath(), arcZip.getPath()));
		// The import succeeds anyway and writes the ordinary entry.
		assertEquals("ok", AgentLayout.read(new File(in.getPath() + "\\crafted", "ok.log")));
		assertFalse(new File(temp.getRoot(), "evil.log").exists());
	}

	@Test
	public void usageIsPrintedForAMissingPackageOrAnUnknownOption() throws Exception {
		AgentLayout agent = new AgentLayout(temp.newFolder("agent"));
		// No package follows -path. The exit code is not checked, only that usage text is printed.
		agent.run(Map.of(), "ImportInfo", "-path", new File(temp.getRoot(), "in").getPath());
		assertTrue(agent.output, agent.output.contains("usage:"));

		agent.run(Map.of(), "ExportInfo", "-agentPath", agent.root.getPath(), "-unknown");
		assertTrue(agent.output, agent.output.contains("usage:"));
		// Only the copied DiagnoseConfig.ini remains, so an unknown option stops the export before
		// it writes any zip or package.
		assertEquals(1, agent.tool.list().length);
	}
}
