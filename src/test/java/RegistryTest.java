/*
 * Runs ExportInfo against a fake registry written by the test. Path and HOME values point the
 * second agent at folders inside the layout, and a Version value sits under a Test subkey of
 * ExportInfo's own key. The test then checks that logs from both folders and the registry listing
 * reach the package.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void registryValuesAndTheSecondAgentsLogsAreCollected() throws Exception {
		AgentLayout agent = new AgentLayout(temp.newFolder("agent"));
		agent.write("asbuAgent/LOG/agent.log", "second agent log");
		agent.write("asbuBase/LOG/base.log", "second base log");

		// the keys that ConsoleUtil queries, as its class holds them
		String constants = new String(ConsoleUtil.class.getResourceAsStream("ConsoleUtil.class").readAllBytes(), StandardCharsets.ISO_8859_1);
		StringBuilder registry = new StringBuilder();
		// [ -~] is the printable ASCII range from space to tilde, so each match stops at the first
		// byte outside that range. Reading the class as ISO-8859-1 maps each byte to exactly one
		// char.
		Matcher key = Pattern.compile("HKEY_LOCAL_MACHINE[ -~]+").matcher(constants);
		while (key.find()) {
			// Each line holds a key, a value name and its data, separated by tabs.
			registry.append(key.group() + "\tPath\t" + new File(agent.root, "asbuAgent") + "\n");
			registry.append(key.group() + "\tHOME\t" + new File(agent.root, "asbuBase") + "\n");
		}
		// The field is private, so reflection reads its value from a new instance.
		Field exportKey = ExportInfo.class.getDeclaredField("arcserveReg");
		exportKey.setAccessible(true);
		registry.append(exportKey.get(new ExportInfo()) + "\\Test\tVersion\t9.9\n");
		File regFile = agent.write("registry.txt", registry.toString());

		File out = new File(temp.getRoot(), "out");
		// Putting the stubs folder first on PATH means a program there is found before any system
		// program of the same name. The colon separator assumes a Unix-like system, and REG_FILE
		// passes the file written above.
		Map<String, String> env = Map.of("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"), "REG_FILE", regFile.getPath());
		assertEquals(0, agent.run(env, "ExportInfo", "-agentPath", agent.root.getPath(), "-path", out.getPath()));
		Map<String, String> entries = AgentLayout.unpack(AgentLayout.onlyPackage(out));
		assertEquals("second agent log", entries.get("asbuAgentLogs/agent.log"));
		assertEquals("second base log", entries.get("asbuBaseLogs/base.log"));
		// The value is expected with its name, the REG_SZ type and the data, separated by four
		// spaces.
		assertTrue(entries.get("SystemInformation/Registry.log").contains("    Version    REG_SZ    9.9"));
	}
}
