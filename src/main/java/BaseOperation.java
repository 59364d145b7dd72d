/*
 * Runs a command-line operation as a fixed sequence: it loads configuration properties, adds
 * install paths found through ConsoleUtil, attaches a log file, parses and checks the arguments,
 * merges them into the same Properties, and passes that object to the subclass's doDeal.
 * Subclasses supply doDeal and the usage string, and may override the option set, argument
 * checking and merging. Values merged from the command line are put after the configuration ones,
 * so they replace any key of the same name. runCmd runs external programs for subclasses and fails
 * when the exit code is positive.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class BaseOperation {
	protected static String RAWFILE = "";
	/**
	 * Name of the intermediate zip archive that subclasses read or write inside the export folder.
	 */
	protected String DBGFILE = "arcserveSupport.zip";
	
	/**
	 * Static, so each call to deal replaces the handler shared by all instances.
	 */
	protected static Handler fileHandler = null;
	protected static final Logger LOGGER = Logger.getLogger(BaseOperation.class.getName());
		
	/**
	 * Gates the command and output logging in runCmd; subclasses override it to turn that logging
	 * on.
	 */
	protected boolean isDebug() {
		return false;
	}
	/**
	 * Returns 0 without running doDeal when help was asked for or the arguments were rejected;
	 * otherwise it returns doDeal's result.
	 */
	public int deal( String[] args ) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Properties prop_Config = new Properties();
		try { 
			// agent paths are read from the registry
			InputStream configStream = BaseOperation.class.getResourceAsStream("config.properties");
			// The FileNotFoundException thrown here is an IOException, so a missing resource leads
			// to the catch block below.
			if( configStream == null )
				throw new FileNotFoundException("config.properties");
			prop_Config.load( configStream );
			configStream.close();
	     	loadDefaultValue(prop_Config);
			Formatter simpleFormatter = new SimpleFormatter();
			// The relative log path is resolved against the working directory; if the folder does
			// not exist the handler throws IOException, which also routes to the fallback.
			fileHandler = new FileHandler("../../Logs/DebugDiag.log");
			fileHandler.setFormatter( simpleFormatter);
			fileHandler.setLevel( Level.ALL );
			LOGGER.addHandler( fileHandler );
			LOGGER.setLevel( Level.ALL );
		} catch (IOException e1) {
			// fall back to config.properties in the working directory
			FileInputStream fis = new FileInputStream(new File("config.properties"));
			// In this path loadDefaultValue and the log handler are skipped, so agentPath is
			// present only if the working-directory file defines it.
			prop_Config.load( fis );
			fis.close();
		} 
		
		if( !dealCmdLine( args, prop_Config ) )
			return 0;

		return doDeal( prop_Config );
	}
	
	/**
	 * Properties is a Hashtable and rejects null values, so the two optional paths are put only
	 * when found; agentPath needs no guard because getAgentPath falls back to a default.
	 */
	protected void loadDefaultValue( Properties prop ) {
		String agentPath = ConsoleUtil.getInstance().getAgentPath();
		String asbuAgentPath = ConsoleUtil.getInstance().getasbuAgentPath();
		String asbuBasePath = ConsoleUtil.getInstance().getasbuBasePath();
		LOGGER.log(Level.INFO,"Load Agent install path " + agentPath);
		prop.put("agentPath", agentPath);
		if(asbuAgentPath !=null)
			prop.put("asbuAgentPath", asbuAgentPath);
		if(asbuBasePath !=null)
			prop.put("asbuBasePath", asbuBasePath);
	}
	
	protected abstract int doDeal(Properties prop) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException;

	/**
	 * Each rejection path prints the usage and returns false; mergeCmdLine runs only once parsing
	 * and checkArg have both succeeded.
	 */
	protected boolean dealCmdLine(String[] args, Properties prop) {
		CommandLine cmdline = null;
		try {
			cmdline = parseArgs(args);

			if (cmdline.hasOption("help")) {
				printHelp(getCmdSyntax());
				return false;
			}

			if (!checkArg(cmdline)) {
				printHelp(getCmdSyntax());
				return false;
			}
		} catch (ParseException e2) {
			System.err.println(e2.getMessage());
			LOGGER.log(Level.SEVERE, e2.getMessage());
			printHelp(getCmdSyntax());
			return false;
		}

		mergeCmdLine(cmdline, prop);
		return true;
	}
	
	protected abstract String getCmdSyntax();

	protected boolean checkArg(CommandLine cmdline) {
		return true;
	}

	
	/**
	 * exportPath is always set, defaulting to the process working directory when no path option is
	 * given.
	 */
	protected void mergeCmdLine(CommandLine cmdline, Properties prop){
		if (cmdline.hasOption("xmlConfig")) {
			prop.put("xmlPath", cmdline.getOptionValue("xmlConfig"));
		} 
		if (cmdline.hasOption("path")) {
			prop.put("exportPath", cmdline.getOptionValue("path"));
		} else {
			prop.put("exportPath", System.getProperty("user.dir"));
		}
		if (cmdline.hasOption("user")) {
			prop.put("usrName", cmdline.getOptionValue("user"));
		} 
		if (cmdline.hasOption("pass")) {
			prop.put("usrPass", cmdline.getOptionValue("pass"));
		}
	}

	protected void printHelp(String cmd){
		HelpFormatter formatter = new HelpFormatter();
		Options options = getOption();
		formatter.printHelp(cmd, options);
	}

	/**
	 * OptionBuilder keeps static pending settings that the next create call consumes, so each
	 * withDescription and hasArg must come right before its own create.
	 */
	protected Options getOption() {
		Options options = new Options();
		options.addOption("help", false, "print help");
		
		OptionBuilder.withDescription("export path (Can be a remote share)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("path"));

		OptionBuilder.withDescription("usrName (If export path is a remote share, user name to access it)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("user"));
		
		OptionBuilder.withDescription("usrPass (If export path is a remote share, user password to access it)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("pass"));
		
		OptionBuilder.withDescription("xmlConfigurationFile (Optional)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("xmlConfig"));
		return options;
	}
	
	protected Options getExportOption(){
		Options options = new Options();
		options.addOption("help", false, "print help");
		
		OptionBuilder.withDescription("export path (Can be a remote share)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("path"));

		OptionBuilder.withDescription("usrName (If export path is a remote share, user name to access it)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("user"));
		
		OptionBuilder.withDescription("usrPass (If export path is a remote share, user password to access it)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("pass"));
		
		OptionBuilder.withDescription("xmlConfigurationFile (Optional)");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("xmlConfig"));
		return options;
	}
	
	/**
	 * Accepts only help and path; a subclass can add its own flags on top of this set.
	 */
	protected Options getImportOption(){
		Options options = new Options();
		options.addOption("help", false, "print help");
		
		OptionBuilder.withDescription("path where the content needs to be unzipped");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create("path"));
		
		return options;
	}
	/**
	 * Uses getOption, so a subclass override of getOption changes which options are accepted;
	 * arguments that are not options end up in getArgList.
	 */
	protected CommandLine parseArgs( String[] args ) throws ParseException {
		CommandLineParser parser = new GnuParser();
		return parser.parse( getOption(), args );
	}
	
	protected void runCmd( List<String> cmd ) throws IOException {
		runCmd( cmd, null );
	}
	
	/**
	 * Standard error is merged into standard output so a single stream is drained; reading it to
	 * the end before waitFor keeps the child from blocking on a full pipe.
	 */
	protected void runCmd( List<String> cmd, File workdir ) throws IOException {
		if( isDebug() )
			LOGGER.log( Level.INFO, "Running cmd:\n" + cmd );
		
		Process p = null;
		ProcessBuilder pb = new ProcessBuilder( cmd ).redirectErrorStream(true);
		if( workdir != null )
			pb.directory( workdir );
		p = pb.start();
		InputStream inputStream = p.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
		BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
		String line;
		while( ( line = bufferedReader.readLine() ) != null ) {
			if( isDebug() )
				LOGGER.log(Level.INFO, line);
		}
		bufferedReader.close();
		try {
			p.waitFor();
		} catch( InterruptedException e ) {
			throw new IOException( e );
		}

		// Only positive exit codes are reported as failures; zero and negative codes return
		// normally.
		if( p.exitValue() > 0 )
			throw new RuntimeException( "exitValue " + p.exitValue() );
	}
	
}
