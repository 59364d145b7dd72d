/*
 * Finds install directories by running the Windows reg query tool and scanning its output for the
 * line that holds the value name followed by its REG_SZ type. A lazily created single instance
 * caches each path after the first successful lookup. The agent path always resolves, falling back
 * to a fixed default folder, while the two other paths stay null when the value is missing.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConsoleUtil {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ConsoleUtil INSTANCE = null;
	
	private String udpAgentInstallPath = null;
	private String asbuAgentInstallPath = null;
	private String asbuBaseInstallPath = null;
		
	private ConsoleUtil(){}
	
	public static ConsoleUtil getInstance(){
		if(INSTANCE == null)
			INSTANCE = new ConsoleUtil();
		return INSTANCE;
	}

	/**
	 * A null result is not cached, so each later call runs the registry query again.
	 */
	public String getasbuAgentPath(){
		if( asbuAgentInstallPath == null ){
			try {
				asbuAgentInstallPath = getasbuAgentPath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return asbuAgentInstallPath;
	}
	
	public String getasbuBasePath(){
		if( asbuBaseInstallPath == null ){
			try {
				asbuBaseInstallPath = getasbuBasePath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return asbuBaseInstallPath;
	}
	
	/**
	 * Never returns null: a failed query stores the fixed default, and a query that finds no
	 * matching line returns the default from getAgentPath_Reg.
	 */
	public String getAgentPath(){
		if( udpAgentInstallPath == null ){
			try {
				udpAgentInstallPath = getAgentPath_Reg();
			} catch (IOException e) {
				e.printStackTrace();
				udpAgentInstallPath ="C:\\Program Files\\Arcserve\\Unified Data Protection\\Engine\\";
			}
		}
		return udpAgentInstallPath;
	}

	/**
	 * Returns at the first matching line without waiting for the reg process; if no line matches,
	 * a fixed default with forward slashes is returned.
	 */
	private String getAgentPath_Reg() throws IOException{
		String[] cmd = new String[] {"reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve\\Unified Data Protection", "/v", "RootPath", "/t", "REG_SZ" };
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		
		InputStream inputStream = proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(
				inputStream);
		BufferedReader bufferedReader = new BufferedReader(
				inputStreamReader);
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			// The four spaces follow the column layout of reg query output, so only the value's
			// own line matches.
			String key="RootPath    REG_SZ";
			if ( line.contains(key) ) {
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				// Example: for the output line "    RootPath    REG_SZ    D:\Prod" the text after
				// the key, trimmed, is "D:\Prod", which becomes "D:\Prod\Engine\".
				subPath = subPath +"\\Engine\\";
				return subPath;
			}
		}
		return "C:/Program Files/Arcserve/Unified Data Protection/Engine/";
	}
	
	private String getasbuAgentPath_Reg() throws IOException{
		String[] cmd = new String[] {"reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\ComputerAssociates\\CA ARCServe Backup\\ClientAgent\\Common", "/v", "Path", "/t", "REG_SZ" };
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		
		InputStream inputStream = proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(
				inputStream);
		BufferedReader bufferedReader = new BufferedReader(
				inputStreamReader);
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			String key="Path    REG_SZ";
			if ( line.contains(key) ) {
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				return subPath;
			}
		}
		// No matching line, for example when the value does not exist, gives null, and the caller
		// leaves the property unset.
		return null;
	}
	
	private String getasbuBasePath_Reg() throws IOException{
		String[] cmd = new String[] {"reg", "query", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ComputerAssociates\\CA ARCServe Backup\\Base\\Path", "/v", "HOME", "/t", "REG_SZ" };
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		
		InputStream inputStream = proc.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(
				inputStream);
		BufferedReader bufferedReader = new BufferedReader(
				inputStreamReader);
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			String key="HOME    REG_SZ";
			if ( line.contains(key) ) {
				String subPath = line.substring(line.indexOf(key) + key.length()).trim();
				return subPath;
			}
		}
		// As above, null when the HOME value is absent, so loadDefaultValue skips asbuBasePath.
		return null;
	}
	
}
