/*
 * Checks, through real ExportInfo runs and through direct INIHelper calls, how configuration is
 * handled. XML copied into a package has its password text masked, and XML that does not parse
 * must not carry its password into the package. An XML settings file can name the export folder,
 * and a missing settings file is tolerated. INI keys that are added or changed are written to disk
 * and can be compared against expected values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFilesTest {
	/**
	 * The masked copy is written back by the XML transformer, so the expected text starts with
	 * this declaration and has no line breaks.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void passwordsAreMaskedAndABrokenFileIsLeftOut() throws Exception {
		AgentLayout agent = new AgentLayout(temp.newFolder("agent"));
		agent.write("Configuration/BackupConfiguration.xml", XML + "<backup><user>admin</user><password>secret</password></backup>");
		File out = new File(temp.getRoot(), "out");
		// Only the password element's text changes, to six asterisks, while the user element keeps
		// its value.
		assertEquals(0, agent.run(Map.of(), "ExportInfo", "-agentPath", agent.root.getPath(), "-path", out.getPath()));
		assertEquals(XML + "<backup><user>admin</user><password>******</password></backup>",
				AgentLayout.unpack(AgentLayout.onlyPackage(out)).get("agentConfig/BackupConfiguration.xml"));

		// Each unclosed file is tried on its own, with a fresh output folder, and is deleted
		// afterwards. The second name puts the broken file in a subfolder of Configuration.
		for (String broken : new String[] { "ArchiveConfiguration.xml", "AFJobQueue/1-failover-job.xml" }) {
			File file = agent.write("Configuration/" + broken, "<job><password>secret</password>");
			File out2 = temp.newFolder();
			assertEquals(0, agent.run(Map.of(), "ExportInfo", "-agentPath", agent.root.getPath(), "-path", out2.getPath()));
			assertFalse(broken, AgentLayout.unpack(AgentLayout.onlyPackage(out2)).toString().contains("secret"));
			file.delete();
		}
	}

	@Test
	public void xmlConfigSetsTheExportPath() throws Exception {
		AgentLayout agent = new AgentLayout(temp.newFolder("agent"));
		File out = new File(temp.getRoot(), "out");
		// The spaces around the path check that the value is trimmed. Without -path, this file is
		// the only source of the export folder.
		File settings = agent.write("settings.xml", "<settings><exportPath> " + out + " </exportPath></settings>");
		assertEquals(0, agent.run(Map.of(), "ExportInfo", "-agentPath", agent.root.getPath(), "-xmlConfig", settings.getPath()));
		AgentLayout.onlyPackage(out);

		AgentLayout other = new AgentLayout(temp.newFolder("other"));
		// The missing.xml name resolves against the tool folder and does not exist there. The run
		// still succeeds, and the package lands in the working folder.
		assertEquals(0, other.run(Map.of(), "ExportInfo", "-agentPath", other.root.getPath(), "-xmlConfig", "missing.xml"));
		AgentLayout.onlyPackage(other.tool);
	}

	@Test
	public void iniHelperStoresKeysAndValidatesThem() throws Exception {
		File ini = temp.newFile("test.ini");
		Files.write(ini.toPath(), "[section]\nkept=1\nchanged=2\n".getBytes());
		INIHelper helper = new INIHelper(ini.getPath());
		// addKey and setINIKeyValue each save to the file, which the second helper proves by
		// reading the file afresh.
		helper.addKey("section", "added", "3");
		helper.setINIKeyValue("section", "changed", "4");

		INIHelper reread = new INIHelper(ini.getPath());
		assertEquals("3", reread.getINIKeyValue("section", "added"));
		assertEquals("4", reread.getINIKeyValue("section", "changed"));
		Hashtable<String, String> expected = new Hashtable<>(Map.of("kept", "1", "changed", "4"));
		// A null result means every expected key matched. The key added is in the file but not in
		// expected, and it is ignored.
		assertNull(reread.validateINISettings(expected, "section"));
		expected.put("kept", "5");
		// A mismatch returns text that names both values, here the expected 5 against the stored
		// 1.
		assertTrue(reread.validateINISettings(expected, "section").contains("Expected: 5 and Actual: 1"));
	}
}
