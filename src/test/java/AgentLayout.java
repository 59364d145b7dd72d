/*
 * Tests create one layout per agent root, write files into it, call run, and then read the result
 * through onlyPackage and unpack. The output field and the exit code of run describe only the most
 * recent child process.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

/*
 * A made-up agent install (Logs/, logs/, TOMCAT/logs/, Configuration/, BIN/Support/)
 * in which the programs run as a user starts them: a child java process whose
 * working folder is the tool folder BIN/Support.
 */
public class AgentLayout {
	final File root;
	final File tool;
	String output;

	AgentLayout(File root) throws IOException {
		this.root = root;
		tool = new File(root, "BIN/Support");
		tool.mkdirs();
		new File(root, "Logs").mkdirs();
		// The source path is relative to the test's own working folder, so the tests must start
		// from the project root.
		Files.copy(Paths.get("src/main/resources/DiagnoseConfig.ini"), new File(tool, "DiagnoseConfig.ini").toPath());
	}

	/**
	 * The path is taken relative to root, and missing parent folders are created first.
	 * Files.write with no options replaces an existing file.
	 */
	File write(String path, String text) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	int run(Map<String, String> env, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", mainClass));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read collect all the text. It also keeps the child
		// from blocking on an error pipe that nobody reads.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(tool).redirectErrorStream(true);
		// The child inherits this JVM's class path. Because env is applied afterwards, a test can
		// override CLASSPATH or PATH.
		pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		pb.environment().putAll(env);
		Process p = pb.start();
		// The read ends only when the child closes its output, so waitFor normally returns
		// straight away.
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	static File onlyPackage(File folder) {
		// If the folder does not exist, listFiles returns null and the next line throws instead of
		// failing the assertion.
		File[] packages = folder.listFiles((dir, name) -> name.endsWith(".arcZIP"));
		// Exactly one package must be present, which is why each test gives every export run a
		// fresh output folder.
		assertEquals(1, packages.length);
		return packages[0];
	}

	static Map<String, String> unpack(File arcZip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		// The file is decrypted as a stream with ImportInfo's cipher and then read as a zip. If a
		// name repeats, the map keeps the last entry's text.
		try (ZipInputStream zip = new ZipInputStream(new CipherInputStream(new FileInputStream(arcZip), new ImportInfo().getCipher()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
