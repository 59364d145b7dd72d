/*
 * Gathers diagnostic data from a Windows machine into one zip archive, then optionally encrypts it
 * and copies it to a share. doDeal first derives folder paths from the properties and opens one
 * ZipOutputStream in the working directory. It then calls each collect method in a fixed order,
 * and every collector writes entries into that same stream. Most collectors run a Windows command
 * through executeCmd, append its output to a temporary text file, zip that file and delete it.
 * After the log file is added and the stream closed, the archive is DES-encrypted into a second
 * file, which is handed to NetworkShareFileCopy.
 */
import java.sql.Timestamp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Fills in the BaseOperation hooks: isDebug, doDeal, mergeCmdLine, getOption and getCmdSyntax. The
 * path fields below are set by doDeal before any collector reads them, so the collectors must only
 * be called from inside doDeal.
 */
public class ExportInfo extends BaseOperation {
    
    /**
     * Absolute folders under the agentPath property, assigned at the start of doDeal's try block.
     * If agentPath is absent, File(null, child) behaves like File(child), so these resolve against
     * the working directory instead.
     */
    private String arcserveLog;
    private String tomcatLog;
    private String arcserveConfig;    	
    private String arcserveCCIFolder;
    private String binFolder;

    /**
     * Set when the keepfile property key is present; it keeps the unencrypted zip after
     * encryption.
     */
    private boolean keepTmpFile = false;

    /**
     * Presence of the noEncrypt key skips both encryption and the share copy.
     */
    private boolean noEncrypt = false;

    protected String BaseColFormat = "-n";
    
    /**
     * LOG folder under the asbuAgentPath property. It is only set, and only read, when that
     * property exists.
     */
    private String asbuAgentLog;

    /**
     * LOG folder under the asbuBasePath property. Like asbuAgentLog, it is only set and read when
     * that property exists.
     */
    private String asbuBaseLog;

    /**
     * Fixed folder, set in the constructor rather than derived from agentPath.
     */
    private String HBBU_CBT;

    /**
     * Created by collectConfigurationFiles. The process*Files helpers dereference it, so they only
     * work after that method has assigned it.
     */
    private ConfigFilesUpdater updater;
    
    /**
     * Root key passed to "reg query ... /s" by collectRegistryInfo.
     */
    private String arcserveReg;

    /**
     * The output name is host name + infix + timestamp + extension, for example
     * "<host>_agent-<yyyy.MM.dd.HH.mm.ss>.arcZIP".
     */
    private static String agentZipFileInfix = "_agent-";
    private static String agentZipFileExtension = ".arcZIP";
    		
    /**
     * Sets the two fixed locations that doDeal does not derive from properties.
     */
    public ExportInfo() {
    	HBBU_CBT = "C:\\Program Files\\Arcserve\\UDP Host-Based VM Backup";
    	arcserveReg = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Arcserve";
    }

    /**
     * Prints a timestamp before and after the run and exits the JVM with whatever deal returns.
     * Through doDeal, that is 0 on success, 1 on failure and 2 when only the share copy failed.
     */
    public static void main(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        System.out.println(new Timestamp(new Date().getTime()));

        int iResult = new ExportInfo().deal(args);

        System.out.println(new Timestamp(new Date().getTime()));

        System.exit(iResult);
    }

    /**
     * Always reports debug mode to the base class.
     */
    @Override
    protected boolean isDebug() {
        return true;
    }  
    
    /**
     * Resolves the local host name through InetAddress and logs it. It is called once per file
     * name that needs the host, so one run may perform the lookup several times; each call can
     * throw UnknownHostException.
     */
    public String getHostName() throws UnknownHostException {
    	InetAddress iAddress = InetAddress.getLocalHost();
    	String hostName = iAddress.getHostName();
        LOGGER.log(Level.INFO, "HostName:"+hostName );
    	return hostName;
    }
    
    /**
     * Drops the last path component, ignoring one trailing separator. With a backslash separator,
     * "C:\a\b" gives lastIndexOf('\\', 5) = 4, so the result is "C:\a". "C:\a\b\" starts its
     * search at index length-2 = 5 and also gives "C:\a". A path with no separator makes
     * lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    public static String getParentDirPath(String fileOrDirPath) {
        boolean endsWithSlash = fileOrDirPath.endsWith(File.separator);
        return fileOrDirPath.substring(0, fileOrDirPath.lastIndexOf(File.separatorChar, endsWithSlash ? fileOrDirPath.length() - 2 : fileOrDirPath.length() - 1));
    }    
    

    /**
     * Delegates the upload of a single file to NetworkShareFileCopy, passing the share path and
     * credentials as given. The boolean from copyFiles becomes the result.
     */
    protected boolean copyFile(String userName,String userPwd,String remoteShare, File file) {
        NetworkShareFileCopy fileCopy = new NetworkShareFileCopy(remoteShare,userName,userPwd);
        return fileCopy.copyFiles(file);
    }
    
    /**
     * Thin wrapper so doDeal can hand the XML path and the shared Properties to
     * ConfigFilesUpdater.processConfigXMLFile.
     */
    protected boolean ProcessDiagConfigXML(String xmlPath,Properties prop){
    	return ConfigFilesUpdater.processConfigXMLFile(xmlPath, prop);
    }

    /**
     * Runs the whole export and maps the outcome to an exit code. Collector failures are only
     * logged and never change bResult. bResult comes only from zipping the debug log, then from
     * encryption and the share copy. An UnknownHostException or IOException thrown inside the try
     * skips every later step, leaves bResult false and ends with 1.
     */
    @Override
    protected int doDeal(Properties prop) {
        // Starts at 1; only the share-copy failure path overrides it, with 2, before the final
        // mapping at the bottom.
        int iResult = 1;
        boolean bResult = false;
        String xmlPath = null;
        // xmlPath stays null when the property is absent, and that case is what selects the
        // advancedLogCollection default below.
        if(prop.getProperty("xmlPath") != null){
        	xmlPath = new File(prop.getProperty("xmlPath")).getAbsolutePath();
        }
        LOGGER.log(Level.INFO,"XML File path is "+xmlPath);
        // On a failed XML pass the failure is logged and no default is put into
        // advancedLogCollection. collectEventLogs later calls equals on that property, so it must
        // be present by then.
        if(xmlPath != null && !ProcessDiagConfigXML(xmlPath,prop)){
        	LOGGER.log(Level.INFO,"Failed to get xml path details." );
        }
        else if(xmlPath == null){
        	// Without an XML file, full event-log export ("1") is chosen, so collectEventLogs
        	// takes its unfiltered branch.
        	prop.put("advancedLogCollection","1");
        }
        // exportPath must be set. new File((String) null) throws NullPointerException here, before
        // the try block.
        String dbgExportPath = new File(prop.getProperty("exportPath")).getAbsolutePath();
        String userName = prop.getProperty("usrName");
        String userPwd = prop.getProperty("usrPass");        
        try {
        	String homePath = prop.getProperty("agentPath");    
        	tomcatLog = new File(homePath , "TOMCAT/logs").getAbsolutePath();
        	arcserveLog = new File(homePath , "logs").getAbsolutePath();    
        	arcserveConfig =new File(homePath , "Configuration").getAbsolutePath();
        	binFolder = new File(homePath, "BIN").getAbsolutePath();
            // Built with a literal backslash, so this path is Windows-specific, unlike the
            // File(parent, child) paths above.
            arcserveCCIFolder =  binFolder+"\\CCI";

            // Only key presence matters; mergeCmdLine stores a Boolean under "keepfile", which
            // getProperty would not return.
            keepTmpFile = prop.containsKey("keepfile");
            noEncrypt = prop.containsKey("noEncrypt");

            LOGGER.log(Level.INFO,"EXPORT EXECUTION STARTED:" );

            // The timestamp pattern yyyy.MM.dd.HH.mm.ss keeps names from runs in different seconds
            // apart.
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());	
        	File targetFile = new File(getHostName() + agentZipFileInfix + timeStamp + agentZipFileExtension);
            // RAWFILE keeps just the name, so the encrypted file is later created relative to the
            // working directory.
            RAWFILE = targetFile.getName();
            
            // The unencrypted zip goes to the working directory under the name in DBGFILE, not to
            // exportPath.
            File targetFolder = new File(System.getProperty("user.dir"));
            targetFolder.mkdirs();
            FileOutputStream outputStream = new FileOutputStream(new File(targetFolder, DBGFILE));

            // Every collector below writes into this one stream, and each entry name must be
            // unique within it, because ZipOutputStream rejects duplicate names.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream));
            
        	// The collectors run in this order and each failure is only logged, so the archive
        	// holds whatever parts succeeded. Collectors declared to throw UnknownHostException
        	// abort the rest through the catch below.
        	if(!collectCCILogFiles(out)){
        		LOGGER.log(Level.SEVERE,"Error while collecting the CCI information." );
        	}

            if(!collectHBBUCBTLogs(out)){
        		LOGGER.log(Level.SEVERE,"Error while collecting the HBBU CBT log files." );
        	}

            if(!collectUDPLogFile(out)){
        		LOGGER.log(Level.SEVERE,"Error while collecting the agent log files." );
        	}

            if(!collectConfigurationFiles(out,prop)){
        		LOGGER.log(Level.SEVERE,"Error while collecting the configuration files." );
        	}

            if(!collectVSSLogs(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the VSS configuration information." );
            }

            if(!collectRegistryInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the registry information." );
            }

            if(!collectNetWorkInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the network information." );
            }
            
            if(!collectTaskListInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the task list information." );
            }

            if(!collectfltmcInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the fltmc information." );
            }

            if(!collectNetUseInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the net use information." );
            }
            
            if(!collectWmicQfeListInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the wmic qfe list information." );
            }
            
            if(!ScQueryInfo(out)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the sc query information." );
            }
          
            if(!collectEventLogs(out,prop)){
            	LOGGER.log(Level.SEVERE,"Error while collecting the event log files." );
            }

			if(!collectDirectoryBrowseInfo(out,prop)){
				LOGGER.log(Level.SEVERE, "Error while collecting the directory browse of Engine folder.");
			}

            // homePath is reused here: the optional asbuAgentPath and asbuBasePath properties each
            // enable one more log collector when present.
            if((homePath = prop.getProperty("asbuAgentPath")) != null){
                asbuAgentLog = new File(homePath , "LOG").getAbsolutePath();  
                if(!collectasbuAgentLogFile(out)){
                	LOGGER.log(Level.SEVERE,"Error while collecting the asbu agent log files." );
                }
            }

            if((homePath = prop.getProperty("asbuBasePath")) != null){
                asbuBaseLog = new File(homePath , "LOG").getAbsolutePath();  
                if(!collectasbuBaseLogFile(out)){
                	LOGGER.log(Level.SEVERE,"Error while collecting the asbu base log files." );
                }
            }            

            // The file handler is detached and closed before the debug log is read, so its
            // buffered records are written out and no further records go to it while it is zipped.
            LOGGER.removeHandler(fileHandler);
            fileHandler.close();
            File debugDiagLog= new File( "../../Logs/DebugDiag.log");
            // This zip result is the only collector-stage outcome that feeds the exit code; the
            // debug log is deleted afterwards whether or not it was added.
            bResult = doZipFile(out, debugDiagLog, "Log/DebugDiag.log");
            debugDiagLog.delete();
            
            // The stream must be closed before encryption, because closing writes the zip's
            // central directory; encrypting earlier would read an incomplete archive.
            out.close();

            // Encryption only happens when the archive was finished successfully and noEncrypt is
            // absent. Otherwise the else branch reports the plain zip location.
            if (bResult && !noEncrypt) {
                System.out.println("Encrypting data...");
                // Both files are resolved against the working directory: the zip is read from
                // targetFolder and the encrypted copy is written under RAWFILE.
                bResult = encryptRawFile(new File(targetFolder, DBGFILE), new File(RAWFILE));
                if (bResult)
                    System.out.println("Please send below file to support:\n\t" + dbgExportPath + "\\" + RAWFILE);
                // The copy is tried only after successful encryption; a failed copy sets iResult
                // to 2 so the final mapping leaves it untouched.
                if (bResult && !copyFile(userName, userPwd, dbgExportPath, new File(RAWFILE))) {
                    System.out.println("Failed to copy file to remote share.");
                    bResult = false;
                    iResult = 2;
                }
                // The plain zip is removed unless keepfile was given, even when encryption failed.
                if (!keepTmpFile) {
                    new File(targetFolder, DBGFILE).delete();
                }
            } else {
                System.out.println("Create export file done:\n\t" + new File(targetFolder, DBGFILE).getAbsolutePath());
            }
        } 
        catch (UnknownHostException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"UnknownHostException in doDeal." + e);
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"IOException in doDeal." + e);
        }

        // Worked cases: a successful run gives bResult true and returns 0; a failed debug-log zip
        // or encryption gives bResult false and returns 1; a failed copy has already set 2, which
        // is returned as is.
        if (iResult == 1) {
            if (bResult) {
                iResult = 0;
            } else {
                iResult = 1;
            }
        }

        return iResult;
    }

    /**
     * Streams rawData through a CipherInputStream built by getCipher and writes the encrypted
     * bytes to target. Every checked failure is logged and reported as false, and neither stream
     * is closed on those paths.
     */
    private boolean encryptRawFile(File rawData, File target) {
        try {
            CipherInputStream bis = new CipherInputStream(new FileInputStream(rawData), getCipher());
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(target));
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream. A 0 would also stop the loop, which for a blocking
            // file stream only happens at end of data.
            while ((len = bis.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            bis.close();
            os.close();
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"InvalidKeyException in encrypting raw file." + e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"FileNotFoundException in encrypting raw file." + e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"NoSuchAlgorithmException in encrypting raw file." + e);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"NoSuchPaddingException in encrypting raw file." + e);
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"IOException in encrypting raw file." + e);
        }
        return false;
    }

    /**
     * Opens the file in append mode, so a missing file is created and repeated calls accumulate
     * lines. println adds the platform line separator after each call.
     */
    public boolean appendLineToFile(String filename, String content) {

       try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
            out.println(content);
            out.close();
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"some exception in reading cmd output" + e);
            return false;
        }
    }


    /**
     * Runs cmd with Runtime.exec, which splits the string on whitespace, and appends stdout and
     * then stderr to logName line by line. It returns false only when starting the process,
     * reading its output or waiting throws. A non-zero exit code is logged but still returns true,
     * so callers cannot tell from the result that the command itself failed.
     */
    public boolean executeCmd(String cmd,String logName) {
    
        LOGGER.log(Level.INFO,"cmd is: " + cmd);
        Process p = null;
           
        try {
            // Because Runtime.exec splits the string on whitespace, built-in shell commands need
            // an explicit "cmd /c", as collectDirectoryBrowseInfo uses.
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader cmdInput = new BufferedReader(
                      new InputStreamReader(p.getInputStream()));
            
            BufferedReader cmdError = new BufferedReader(
                    new InputStreamReader(p.getErrorStream()));

            String cmdout = "";
            try {
                // With a null logName nothing is appended; the loop condition then ends reading
                // after the first line.
                while( (cmdout = cmdInput.readLine()) != null && logName != null ) {
                    appendLineToFile(logName, cmdout);
                }
            } catch (Exception err) {
                LOGGER.log(Level.SEVERE,"Exception in reading cmd output" + err);
                return false;
            }

            try {
                // stderr is read only after stdout reaches end of stream, so in the log file all
                // error lines follow all normal output.
                while( (cmdout = cmdError.readLine()) != null && logName != null ) {
                    appendLineToFile(logName, cmdout);
                }
            } catch (Exception error) {
                LOGGER.log(Level.SEVERE,"Exception in reading cmd output" + error);
                return false;
            }



            //Wait for the process to terminate to check the exitValue, 0 means success
            if(p.waitFor() != 0) {
                LOGGER.log(Level.SEVERE,"exitvalue: "+p.exitValue());
            }
           
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in executing process" + e);
            return false;
        }
            // Reached also when the exit value was non-zero; that case was only logged above.
            return true;
    }
    
    /**
     * Exports the System and Application event logs through wevtutil into two host-named text
     * files and zips them under SystemInformation/. advancedLogCollection selects the filtered
     * ("0") or full ("1") query. Any other value runs neither query and still returns true. The
     * property must be present, because get(...).equals would otherwise throw
     * NullPointerException.
     */
    protected boolean collectEventLogs(ZipOutputStream out,Properties prop) {
   
        LOGGER.log(Level.INFO,"Collecting Event logs...");
        boolean bResult =true;    
        
        try{ 
                // getHostName is called twice here; a lookup failure is caught below and turns the
                // result false.
                String Event_System_Log = getHostName() + "_System.txt";
                String Event_App_Log = getHostName() +"_Application.txt";
                File SystemEvt = new File(Event_System_Log);
                File ApplicationEvt = new File(Event_App_Log);

                String SystemLogCollector=null;
                String ApplicationLogCollector =null;

                // Stale files from an earlier run are removed first, because appendLineToFile
                // appends rather than overwrites.
                if (SystemEvt.exists() ){
                    SystemEvt.delete();
                }
                if (ApplicationEvt.exists() ){
                    ApplicationEvt.delete();
                }

                //Event logs are exported only for Error and high priority. 
                if(prop.get("advancedLogCollection").equals("0")){
                    SystemLogCollector = "wevtutil query-events System \"/q:*[System[(Level=1 or Level=2)]]\" /format:text";
                    ApplicationLogCollector = "wevtutil query-events Application \"/q:*[System[(Level=1 or Level=2)]]\" /format:text";
                    // The || short-circuits, so the file is zipped only when executeCmd reported
                    // success. Either failure clears bResult, but the Application query still
                    // runs.
                    if(!executeCmd(SystemLogCollector,SystemEvt.getName()) || !doZipFile(out, SystemEvt, "SystemInformation/" + Event_System_Log)){
                        bResult =false;
                        LOGGER.log(Level.SEVERE,"Failed to collect the system event logs.");
                    }
                    if(!executeCmd(ApplicationLogCollector,ApplicationEvt.getName()) || !doZipFile(out, ApplicationEvt, "SystemInformation/" + Event_App_Log)){
                        bResult =false;
                        LOGGER.log(Level.SEVERE,"Failed to collect the system event logs.");
                    }
                }

                //Event logs are exported for all events 
                if(prop.get("advancedLogCollection").equals("1")){
                    // Same steps as the filtered branch, only without the level query, so every
                    // event in both logs is exported.
                    SystemLogCollector = "wevtutil query-events System /format:text";
                    ApplicationLogCollector = "wevtutil query-events Application /format:text";
                    if(!executeCmd(SystemLogCollector,SystemEvt.getName()) || !doZipFile(out, SystemEvt, "SystemInformation/" + Event_System_Log)){
                        bResult =false;
                        LOGGER.log(Level.SEVERE,"Failed to collect the system event logs.");
                    }
                    if(!executeCmd(ApplicationLogCollector,ApplicationEvt.getName()) || !doZipFile(out, ApplicationEvt, "SystemInformation/" + Event_App_Log)){
                        bResult =false;
                        LOGGER.log(Level.SEVERE,"Failed to collect the system event logs.");
                    }
                }
                // The temporary text files are deleted whether or not they were zipped.
                if (SystemEvt.exists() ){
                    SystemEvt.delete();
                }
                if (ApplicationEvt.exists() ){
                    ApplicationEvt.delete();
                }
        
        }catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE,"UnknownHostException in collecting Event Logs" + e);
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }

	/**
	 * Runs every entry of sourceFolder/<folder name> through updater with the
	 * "VMConfiguration.xml" profile. It zips the returned copy under
	 * parentFolder/<folder>/<original name> and deletes the copy. A null from the updater or a
	 * failed zip stops the loop and returns false. A missing folder lists as null and returns
	 * true.
	 */
	protected boolean processVMConfigurationFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {
		LOGGER.log(Level.INFO, "Processing config files for folder " + folderName.getAbsolutePath());
        boolean bResult = true;
        String currentPath = sourceFolder + "/" + folderName.getName();
        File arcserveFolder = new File(currentPath);
        File[] arcserveFlds = arcserveFolder.listFiles();
        if (arcserveFlds != null) {
            for(int i=0;i<arcserveFlds.length && bResult ;i++) {
                File vmFile = arcserveFlds[i];

				// updater must already be assigned by collectConfigurationFiles; calling this
				// method on its own would dereference a null field.
				File newFileName = updater.ProcessConfigurationFile(vmFile,
						"VMConfiguration.xml");

                if (newFileName != null) {

                    bResult = doZipFile(out, newFileName,parentFolder + "/" + folderName.getName() + "/" + vmFile.getName());
                    newFileName.delete();
                } else {
                    bResult = false;
                }
            }
        }

        return bResult;
	}

	/**
	 * Processes the job folder the same way, choosing the updater profile from a lowercase
	 * substring of the file name. For example, "X-Heartbeat-Job.xml" uses "Heartbeat.xml", and a
	 * name matching none of the four patterns is zipped unchanged. Each matched branch ends in
	 * continue, so a file is never also zipped raw.
	 */
	protected boolean processVSBFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {

		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];

				// Matching uses contains, not endsWith, so "a-heartbeat-job.xml.bak" also takes
				// this branch.
				if (file.getName().toLowerCase().contains("-heartbeat-job.xml")) {
					File newFileName = updater.ProcessConfigurationFile(file,
							"Heartbeat.xml");

                    if (newFileName != null) {

                        bResult = doZipFile(out, newFileName,parentFolder + "/" + folderName.getName() + "/" + file.getName());
                        newFileName.delete();
                        continue;
                    } else {
                        bResult = false;
                        continue;
                    }
				}
				if (file.getName().toLowerCase().contains("-replication-job.xml")) {
					File newFileName = updater.ProcessConfigurationFile(file,
							"Replication.xml");
                    if (newFileName != null) {

                        bResult = doZipFile(out, newFileName,parentFolder + "/" + folderName.getName() + "/" + file.getName());
                        newFileName.delete();
                        continue;
                    } else {
                        bResult = false;
                        continue;
                    }
				}

				if (file.getName().toLowerCase().contains("-alter-job.xml")) {
					File newFileName = updater.ProcessConfigurationFile(file,
							"Alter.xml");

                    if (newFileName != null) {

                        bResult = doZipFile(out, newFileName,parentFolder + "/" + folderName.getName() + "/" + file.getName());
                        newFileName.delete();
                        continue;
                    } else {
                        bResult = false;
                        continue;
                    }
				}

				if (file.getName().toLowerCase().contains("-failover-job.xml")) {
					File newFileName = updater.ProcessConfigurationFile(file,
							"Failover.xml");
                    if (newFileName != null) {

                        bResult = doZipFile(out, newFileName,parentFolder + "/" + folderName.getName() + "/" + file.getName());
                        newFileName.delete();
                        continue;
                    } else {
                        bResult = false;
                        continue;
                    }
				}

                // Unmatched files are added as they are; the && bResult in the loop header stops
                // at the first failure.
                bResult = doZipFile(out, file, parentFolder + "/" + folderName.getName() + "/" + file.getName());
			}
		}

		return bResult;		
	}

	/**
	 * Like processVMConfigurationFiles, but every entry goes through the "RPSPolicy.xml" profile.
	 * A single null from the updater ends the loop with false.
	 */
	protected boolean processPolicyFiles(ZipOutputStream out,
			String sourceFolder, File folderName, String parentFolder) {

		LOGGER.log(Level.INFO, "Processing config files for folder "
				+ folderName.getAbsolutePath());
		boolean bResult = true;
		String currentPath = sourceFolder + "/" + folderName.getName();
		File arcserveFolder = new File(currentPath);
		File[] arcserveFlds = arcserveFolder.listFiles();
		if (arcserveFlds != null) {
			for (int i = 0; i < arcserveFlds.length && bResult; i++) {
				File file = arcserveFlds[i];     
				File newFileName = updater.ProcessConfigurationFile(file,
						"RPSPolicy.xml");

                if (newFileName != null) {

                    bResult = doZipFile(out, newFileName,parentFolder + "/" + folderName.getName() + "/" + file.getName());
                    newFileName.delete();
                } else {
                    bResult = false;
                }
			}
		}

		return bResult;		
	}

    /**
     * Creates the shared updater from "DiagnoseConfig.ini", then walks the top level of the
     * configuration folder. Three named subfolders get a profile-based handler; any other
     * subfolder is zipped whole with collectLog false, so every file is kept. Top-level files are
     * matched by lowercase name to an updater profile, and the rest are zipped raw under
     * agentConfig/. Any exception, including one from constructing the updater, returns false.
     */
    protected boolean collectConfigurationFiles(ZipOutputStream out,Properties prop) {
        
		boolean bResult = true;
		try {

			// Assigned here before any process* call, which is the order those helpers rely on.
			updater = new ConfigFilesUpdater("DiagnoseConfig.ini");

			File arcserveCfgFolder = new File(arcserveConfig);
			File[] arcserveCfg = arcserveCfgFolder.listFiles();
			if (arcserveCfg != null) {
				for (int i = 0; i < arcserveCfg.length && bResult; i++) {
					File file = arcserveCfg[i];

					// contentEquals is case-sensitive, so a folder named "policy" would fall
					// through to the generic zipFiles branch.
					if (file.isDirectory()) {

						if (file.getName().contentEquals("VMConfiguration")) {
							bResult = processVMConfigurationFiles(out,
									arcserveConfig, file, "agentConfig");
						} else if (file.getName().contentEquals("Policy")) {
							bResult = processPolicyFiles(out, arcserveConfig,
									file, "agentConfig");
						} else if (file.getName().contentEquals("AFJobQueue")) {
							bResult = processVSBFiles(out, arcserveConfig,
									file, "agentConfig");
						} else {
							bResult = zipFiles(out, arcserveConfig, file,
									"agentConfig", false);
						}

					} else {
						// The checks run in order and each matched branch ends in continue.
						// "archivesourcedeleteconfiguration.xml" does not contain
						// "archiveconfiguration.xml", so the two archive checks never both match
						// one name.
						if (file.getName().toLowerCase()
								.contains("storageappliancedetails.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "StorageApplianceDetails.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						if (file.getName().toLowerCase()
								.contains("backupconfiguration.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "BackupConfiguration.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						if (file.getName().toLowerCase()
								.contains("remoterpsconfiguration.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "RemoteRPSConfiguration.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						if (file.getName().toLowerCase()
								.contains("archiveconfiguration.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "ArchiveConfiguration.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						if (file.getName().toLowerCase().contains(
								"archivesourcedeleteconfiguration.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "ArchiveSourceDeleteConfiguration.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						if (file.getName().toLowerCase()
								.contains("scheduledexportconfiguration.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "ScheduledExportConfiguration.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						if (file.getName().toLowerCase()
								.contains("preferencesconfiguration.xml")) {
							File newFileName =updater.ProcessConfigurationFile(file, "PreferencesConfiguration.xml");
                            if (newFileName != null) {

                                bResult = doZipFile(out, newFileName,"agentConfig/" + file.getName() );
                                newFileName.delete();
                                continue;
                            } else {
                                bResult = false;
                                continue;
                            }
						}
						

						// Reached only by files that matched no profile above; they go into the
						// archive unchanged.
						bResult = doZipFile(out, file, "agentConfig/"
								+ file.getName());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

        return bResult;
    }

	
    /**
     * Writes a header line before each of the three vssadmin list commands into VSSCommand.log,
     * then zips it as SystemInformation/VSSCommand.log. Command failures are only logged; the
     * result is just the zip outcome.
     */
    protected boolean collectVSSLogs(ZipOutputStream out){

        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting VSS logs...");
        File vssCommandOutPut = new File("VSSCommand.log");
        	
        if (vssCommandOutPut.exists()){
            vssCommandOutPut.delete();
        }
        
        // This first append also creates the file, since appendLineToFile opens it in append mode.
        appendLineToFile(vssCommandOutPut.getName(),"\n\n Status of  VSS Writers: ");

        if(!executeCmd("vssadmin list writers",vssCommandOutPut.getName())){
        	LOGGER.log(Level.SEVERE,"Error while running \"vssadmin list writers\"...");
        }

        appendLineToFile(vssCommandOutPut.getName(),"\n\n Status of  VSS Providers:");
        
        if(!executeCmd("vssadmin list providers",vssCommandOutPut.getName())){
        	LOGGER.log(Level.SEVERE,"Error while running \"vssadmin list providers\"...");
        }

        appendLineToFile(vssCommandOutPut.getName(),"\n\n Status of  VSS Volumes:");
        
        if(!executeCmd("vssadmin list volumes",vssCommandOutPut.getName())){
        	LOGGER.log(Level.SEVERE,"Error while running \"vssadmin list volumes\"...");
        }

        // The temporary file is deleted right after zipping, whatever the zip result.
        bResult = doZipFile(out, vssCommandOutPut, "SystemInformation/VSSCommand.log");
        
        vssCommandOutPut.delete();
        
        return bResult;
    }

    /**
     * Combines "ipconfig /all", the local host name and address, and "netstat -abo" in one log
     * file. A failed host lookup is printed and skipped, so the netstat output still follows.
     */
    protected boolean collectNetWorkInfo(ZipOutputStream out){
        
        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting Network Info...");
        File networkOutPut = new File("NetworkInfo.log");
        	
        if (networkOutPut.exists()){
        	networkOutPut.delete();
        }
        
        if(!executeCmd("ipconfig /all",networkOutPut.getName())){
        	LOGGER.log(Level.SEVERE,"Error while running \"ipconfig /all\"...");
        }

        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            appendLineToFile(networkOutPut.getName(), "");
            appendLineToFile(networkOutPut.getName(), "NS Lookup::");
            appendLineToFile(networkOutPut.getName(), "Host: "+inetAddress.getHostName());
            appendLineToFile(networkOutPut.getName(), "IP Address: "+inetAddress.getHostAddress());
        } catch (UnknownHostException e) {

            e.printStackTrace();
        }

        // The -b switch of netstat usually needs elevation; without it, the error text lands in
        // the same file through the stderr loop of executeCmd.
        if(!executeCmd("netstat -abo",networkOutPut.getName())){
        	LOGGER.log(Level.SEVERE,"Error while running \"netstat -abo\"...");
        }

        bResult= doZipFile(out, networkOutPut, "SystemInformation/NetworkInfo.log");
        
        networkOutPut.delete();     

        return bResult;
    }

    /**
     * Collects three tasklist variants into TaskListInfo.log and zips it, then has msinfo32 write
     * a host-named .NFO report and zips that too. The returned value reflects only the msinfo32
     * step, because bResult is overwritten at the end. getHostName may throw UnknownHostException,
     * which propagates to doDeal.
     */
    protected boolean collectTaskListInfo(ZipOutputStream out) throws UnknownHostException{
        
        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting task list info logs...");
        File taskOutPut = new File("TaskListInfo.log");
        	
        if (taskOutPut.exists()){
        	taskOutPut.delete();
        }
        appendLineToFile(taskOutPut.getName(),"\n\n tasklist /M Output:");
        executeCmd("tasklist /M",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\n tasklist Output:");
        executeCmd("tasklist",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\n tasklist /SVC Output:");
        executeCmd("tasklist /SVC",taskOutPut.getName());
        bResult= doZipFile(out, taskOutPut, "SystemInformation/TaskListInfo.log");
        taskOutPut.delete();

        String NFO_FileName = getHostName() + "_SYSSUM.NFO";
        String SystemInfoCollector ="msinfo32 /nfo " + NFO_FileName;

        File SystemInfo = new File(NFO_FileName);

        if (SystemInfo.exists() ){
            SystemInfo.delete();
        }
        // logName is null because msinfo32 writes the report file itself. The file is zipped only
        // when executeCmd returned true, and the || order means a command failure skips the zip.
        if(executeCmd(SystemInfoCollector,null)  && doZipFile(out, SystemInfo, "SystemInformation/" + NFO_FileName)){
            bResult =true;
        } else {
            bResult =false;
            LOGGER.log(Level.SEVERE,"Failed to collect SystemInformation.");
        }
        SystemInfo.delete();

        return bResult;
    }

    /**
     * Runs fltmc plain, with filters and with instances, each preceded by a header line, and zips
     * FltmcInfo.log. Command failures are ignored; only the zip result is returned.
     */
    protected boolean collectfltmcInfo(ZipOutputStream out) throws UnknownHostException{
        
        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting fltmc information ...");
        File taskOutPut = new File("FltmcInfo.log");
        	
        if (taskOutPut.exists()){
        	taskOutPut.delete();
        }
        appendLineToFile(taskOutPut.getName(),"\n\nfltmc Output:");
        executeCmd("fltmc",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\nfltmc filters Output:");
        executeCmd("fltmc filters",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\nfltmc instances Output:");
        executeCmd("fltmc instances",taskOutPut.getName());
        bResult= doZipFile(out, taskOutPut, "SystemInformation/FltmcInfo.log");
        taskOutPut.delete();
        return bResult;
    }

    /**
     * Captures "NET USE" output under a header line and zips it as SystemInformation/NETUSE.log.
     * Only the zip result is returned.
     */
    protected boolean collectNetUseInfo(ZipOutputStream out) throws UnknownHostException{
        
        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting net use information ...");
        File taskOutPut = new File("NETUSE.log");
        	
        if (taskOutPut.exists()){
        	taskOutPut.delete();
        }
        appendLineToFile(taskOutPut.getName(),"\n\nNET USE Output:");
        executeCmd("NET USE",taskOutPut.getName());
        bResult= doZipFile(out, taskOutPut, "SystemInformation/NETUSE.log");
        taskOutPut.delete();
        return bResult;
    }

    /**
     * Captures "wmic qfe list" output under a header line and zips it as
     * SystemInformation/WmicQfeList.log.
     */
    protected boolean collectWmicQfeListInfo(ZipOutputStream out) throws UnknownHostException{
        
        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting wmic qfe list information ...");
        File taskOutPut = new File("WmicQfeList.log");
        	
        if (taskOutPut.exists()){
        	taskOutPut.delete();
        }
        appendLineToFile(taskOutPut.getName(),"\n\nwmic qfe list Output:");
        executeCmd("wmic qfe list",taskOutPut.getName());
        bResult= doZipFile(out, taskOutPut, "SystemInformation/WmicQfeList.log");
        taskOutPut.delete();
        return bResult;
    }

    /**
     * Runs sc query for all services and then for three named services, each under its own header
     * line, and zips the combined ScQuery.log. The space after "state=" is required by sc's own
     * syntax.
     */
    protected boolean ScQueryInfo(ZipOutputStream out) throws UnknownHostException{
        
        boolean bResult = false;
        LOGGER.log(Level.INFO,"Collecting sc query information ...");
        File taskOutPut = new File("ScQuery.log");
        	
        if (taskOutPut.exists()){
        	taskOutPut.delete();
        }
        appendLineToFile(taskOutPut.getName(),"\n\nsc query state= all Output:");
        executeCmd("sc query state= all",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\nsc query afstorhba Output:");
        executeCmd("sc query afstorhba",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\nsc query arcflashvoldrv Output:");
        executeCmd("sc query arcflashvoldrv",taskOutPut.getName());
        appendLineToFile(taskOutPut.getName(),"\n\nsc query Afflt Output:");
        executeCmd("sc query Afflt",taskOutPut.getName());
        bResult= doZipFile(out, taskOutPut, "SystemInformation/ScQuery.log");
        taskOutPut.delete();
        return bResult;
    }

	/**
	 * Lists the agent folder recursively with "cmd /c dir /s" and zips the output under
	 * agentLogs/, not SystemInformation/. The prop argument supplies agentPath again instead of
	 * the derived fields.
	 */
	protected boolean collectDirectoryBrowseInfo(ZipOutputStream out, Properties prop) throws UnknownHostException{

		boolean bResult = false;
		LOGGER.log(Level.INFO,"Collecting directory browse information of Engine folder...");
		File taskOutPut = new File("EngineDirectoryBrowse.log");

		if (taskOutPut.exists()){
			taskOutPut.delete();
		}

		// Wrapped in quotes so a path containing spaces stays one argument for dir. A missing
		// agentPath becomes the literal text "null" in quotes.
		String agentPath = "\"" + prop.getProperty("agentPath") + "\"";

		appendLineToFile(taskOutPut.getName(),"\n\n directory browse of Engine folder Output: " + agentPath);

		String cmd = "cmd /c dir /s " + agentPath;

		executeCmd(cmd,taskOutPut.getName());

		bResult= doZipFile(out, taskOutPut, "agentLogs/EngineDirectoryBrowse.log");

		taskOutPut.delete();

		return bResult;
	}

	/**
	 * Dumps the registry key in arcserveReg recursively with reg query /s. The output is zipped
	 * only when executeCmd returns true, which covers any exit code, and the file is deleted in
	 * every case.
	 */
	protected boolean collectRegistryInfo(ZipOutputStream out) {
		boolean bResult = false;
		LOGGER.log(Level.INFO, "Collecting Registry Information...");
		File regCommandOutPut = new File("Registry.log");

		if (regCommandOutPut.exists()) {
			regCommandOutPut.delete();
		}

		if (executeCmd("reg query " + arcserveReg + " /s",
				regCommandOutPut.getName())) {
			bResult = doZipFile(out, regCommandOutPut,
					"SystemInformation/Registry.log");
		}

		regCommandOutPut.delete();
		return bResult;
	}

    /**
     * Zips the asbuBaseLog folder. Top-level files are kept only if their lowercase name ends in
     * "log", and subfolders go through zipFiles in log-only mode. The loop stops at the first
     * failure. asbuBaseLog must have been set by doDeal beforehand.
     */
    protected boolean collectasbuBaseLogFile(ZipOutputStream out){
        boolean bResult = true;

        File arcserveLogFolder = new File(asbuBaseLog);
        File[] arcserveLogs = arcserveLogFolder.listFiles();
        if (arcserveLogs != null) {
            for (int i = 0; i < arcserveLogs.length && bResult; i++) {
                File file = arcserveLogs[i];
                if (file.isDirectory()) {
                    bResult = zipFiles(out, asbuBaseLog, file,"asbuBaseLogs" , true);
                } else {
                    if(file.getName().toLowerCase().endsWith("log")){
                        bResult = doZipFile(out, file, "asbuBaseLogs/" + file.getName() );
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * Same walk as collectasbuBaseLogFile, applied to asbuAgentLog with entries under
     * asbuAgentLogs/.
     */
    protected boolean collectasbuAgentLogFile(ZipOutputStream out){
        boolean bResult = true;

        File arcserveLogFolder = new File(asbuAgentLog);
        File[] arcserveLogs = arcserveLogFolder.listFiles();
        if (arcserveLogs != null) {
            for (int i = 0; i < arcserveLogs.length && bResult; i++) {
                File file = arcserveLogs[i];
                if (file.isDirectory()) {
                    bResult = zipFiles(out, asbuAgentLog, file,"asbuAgentLogs" , true);
                } else {
                    if(file.getName().toLowerCase().endsWith("log")){
                        bResult = doZipFile(out, file, "asbuAgentLogs/" + file.getName() );
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * Zips log files from the fixed HBBU_CBT folder in the same way as the other log walks.
     * Top-level files ending in ".destcollect.log" are also removed from disk after they are
     * added.
     */
    protected boolean collectHBBUCBTLogs(ZipOutputStream out){
	    
	    boolean bResult = true;

	    File arcserveLogFolder = new File(HBBU_CBT);
	    File[] arcserveLogs = arcserveLogFolder.listFiles();
	    if (arcserveLogs != null) {
		    for (int i = 0; i < arcserveLogs.length && bResult; i++) {
		    	File file = arcserveLogs[i];
			    if (file.isDirectory()) {
				    bResult = zipFiles(out, HBBU_CBT, file,"HBBU_CBT", true);
			    } else {
                    if(file.getName().toLowerCase().endsWith("log")){
                        bResult = doZipFile(out, file, "HBBU_CBT/" + file.getName() );
                        //Delete Destcollect.log
                        if(file.getName().toLowerCase().endsWith(".destcollect.log")){
                            // The delete follows the zip call regardless of its result.
                            file.delete();   
                        }
                    }
                }
		    }
	    }

	    return bResult;
    }

    /**
     * Runs CmdUtil.exe from the BIN folder to dump the activity log, then zips the agent log
     * folder and the tomcatLog folder. Only the agent-log walk affects the result. The tomcatLog
     * loop continues past failures, ignores zip results and matches "log" case-sensitively.
     */
    protected boolean collectUDPLogFile(ZipOutputStream out) {
        File dumpActivityLog = new File("dumpActivityLog.log");
        if (dumpActivityLog.exists() ){
            dumpActivityLog.delete();
        }
        // binFolder comes from doDeal, so this command path is only valid after doDeal has set the
        // fields.
        if(!executeCmd(binFolder + "\\CmdUtil.exe " + "/db /dump /actlog" , dumpActivityLog.getName())){
			LOGGER.log(Level.SEVERE,"Error while dumping activity log from SQLLite DB\"...");
        }

        if (dumpActivityLog.exists() ){
            dumpActivityLog.delete();
        }
        boolean bResult = true;

        // endsWith("log") has no dot, so a name such as "catalog" also qualifies; subfolders are
        // handed to zipFiles, which keeps the same filter.
        File arcserveLogFolder = new File(arcserveLog);
        File[] arcserveLogs = arcserveLogFolder.listFiles();
        if (arcserveLogs != null) {
            for(int i=0;i<arcserveLogs.length && bResult ;i++) {
                File file = arcserveLogs[i];
                if (file.isDirectory()) {
                    bResult = zipFiles(out, arcserveLog, file,"agentLogs" , true);
                } else {
                    if(file.getName().toLowerCase().endsWith("log")){
                        bResult = doZipFile(out, file, "agentLogs/" + file.getName() );
                        //Delete Destcollect.log
                        if(file.getName().toLowerCase().endsWith(".destcollect.log")){
                            file.delete();   
                        }

                    }
                }
            }
        }

        // A missing tomcatLog folder lists as null and is skipped without affecting the result.
        File tomcatLogFolder = new File(tomcatLog);
        File[] tomcatLogs = tomcatLogFolder.listFiles();
        if (tomcatLogs != null) {
            for(int i=0;i<tomcatLogs.length;i++) {
                File file = tomcatLogs[i];
                if(file.getName().endsWith("log")){
                    LOGGER.log(Level.INFO,"Collect log " + file.getName());
                    doZipFile(out,file,"tomcatLogs/"+file.getName());
                }

            }
        }    
        return bResult;
    }

    protected boolean collectPluginLog(File pluginFolder,ZipOutputStream out,String pluginName) {

        boolean bResult = true;

        File[] plugins = pluginFolder.listFiles();
        if (plugins != null) {
            for(int i=0;i<plugins.length && bResult ;i++) {
                File file = plugins[i];

                if (file.isDirectory() )
                {
                    if(file.getName().toLowerCase().contentEquals("log"))
                    {
                        bResult = zipFiles(out, pluginFolder.getAbsolutePath(), file,"\\CCI\\" + pluginName , true);
                    }                        

                }
            }
        }

        return bResult;
    }

    /**
     * Treats each subfolder of the plugin folder as one plugin, naming it by its folder. It stops
     * at the first plugin whose log collection fails.
     */
    protected boolean collectPluginDetails(File pluginFolder,ZipOutputStream out) {

        boolean bResult = true;

        File[] plugins = pluginFolder.listFiles();
        if (plugins != null) {
            for(int i=0;i<plugins.length && bResult ;i++) {
                File file = plugins[i];
            	
                if (file.isDirectory() )
                {
                    bResult = collectPluginLog(file,out,file.getName());
                }
            }
        }


        return bResult;
    }

    /**
     * Looks in the CCI folder under BIN for a "log" subfolder, zipped under "\CCI/log/...", and a
     * "plugin" subfolder, handed to collectPluginDetails. Plain files and other folders are
     * ignored.
     */
    protected boolean collectCCILogFiles(ZipOutputStream out) {
        boolean bResult = true;

        File arcserveLogFolder = new File(arcserveCCIFolder);
        File[] arcserveLogs = arcserveLogFolder.listFiles();
        if (arcserveLogs != null) {
            for(int i=0;i<arcserveLogs.length && bResult ;i++) {
                File file = arcserveLogs[i];
                if (file.isDirectory()) {
                	if(file.getName().toLowerCase().contentEquals("log")){
                		 bResult = zipFiles(out, arcserveCCIFolder, file,"\\CCI" , true);
                	}
   
    				if(file.getName().toLowerCase().contentEquals("plugin")){
    					 bResult = collectPluginDetails(file,out);
    				}
    				
                }
            }
        }
        
        return bResult;
    }

    private boolean zipFiles(ZipOutputStream out,String sourceFolder, File folderName,String parentFolder, boolean collectLog) {

    	LOGGER.log(Level.INFO,"Collecting logs for folder " + folderName.getAbsolutePath());
    	
    	boolean bResult = true;
      
     
        String currentPath = folderName.getAbsolutePath();
      
        File arcserveFolder = new File(currentPath );
        File[] arcserveFlds = arcserveFolder.listFiles();
        if (arcserveFlds != null) {
            for(int i=0;i<arcserveFlds.length && bResult ;i++) {
                File file = arcserveFlds[i];
                
                // The recursive result replaces bResult, so a failure deep in the tree also stops
                // iteration in every enclosing level.
                if (file.isDirectory()) {                    
                     bResult = zipFiles(out, sourceFolder,file,parentFolder+"/"+ folderName.getName() , collectLog);                    
                } else {
                	if (!collectLog || file.getName().toLowerCase().endsWith("log")) {
						bResult = doZipFile(out, file, parentFolder + "/"
								+ folderName.getName() + "/" + file.getName());
                	}
                }
            }
        }

        return bResult;
    }
    
    /**
     * Lets the base class copy its options first, then adds agentPath as a string and keepFile as
     * the Boolean key "keepfile" that doDeal tests with containsKey.
     */
    @Override
    protected void mergeCmdLine(CommandLine cmdline, Properties prop) {
        super.mergeCmdLine(cmdline, prop);
        
		if (cmdline.hasOption("agentPath")) {
			prop.put("agentPath", cmdline.getOptionValue("agentPath"));
		}		

        if(cmdline.hasOption("keepFile")) {
            prop.put("keepfile", true);
        }
    }
    /**
     * Starts from the base export options and adds agentPath, which takes a value, and keepFile, a
     * flag without one.
     */
    @Override
    protected Options getOption() {
        Options options = super.getExportOption();
        options.addOption("agentPath", true, "agent install path");
        options.addOption("keepFile", false, "Keep temp file");
        return options;
    }

    /**
     * Opens the file and delegates to the stream overload. A missing or unreadable file is logged
     * and reported as false, with no entry added.
     */
    public static boolean doZipFile(ZipOutputStream out, File file, String name) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            return doZipFile(out, inputStream, name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"IOException in zipping file "+name+"."+e);
        }
        return false;
    }

    /**
     * Starts an entry named name, copies the stream into it in 8 KB blocks, then closes the entry
     * and the input. A name already used in this archive makes putNextEntry throw ZipException, an
     * IOException, so the method returns false.
     */
    private static boolean doZipFile(ZipOutputStream out, InputStream inputStream, String name)  {
        byte[] buf = new byte[8192];
        ZipEntry zipEntry = new ZipEntry(name);
        try {
            // Entry names are used exactly as given, so the separators chosen by callers, forward
            // or backslash, end up in the archive.
            out.putNextEntry(zipEntry);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            int len;
            while ((len = bis.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            bis.close();
            out.closeEntry();
            inputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE,"IOException in zipping file "+name+"."+e);
        }
        return false;
    }

    /**
     * Creates a DES cipher in encrypt mode from KeyUtil.getKey(); the transformation string gives
     * no mode or padding, so the provider's defaults apply. A new instance is built on each call.
     */
    protected Cipher getCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        Cipher cipherEncrypt = Cipher.getInstance("DES");
        cipherEncrypt.init(Cipher.ENCRYPT_MODE, KeyUtil.getKey());

        return cipherEncrypt;
    }

    /**
     * Usage text shown by the base class for this command.
     */
    @Override
    protected String getCmdSyntax() 
    {
        return "arcserveAgentSupport.bat [OPTIONS]";		
    }
}
