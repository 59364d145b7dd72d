/*
 * Restores a support package from one raw file given on the command line. doDeal builds a target
 * folder named after the raw file without its extension under exportPath. It writes the decrypted
 * raw file into that folder as the DBGFILE zip, or copies it unchanged when noEncrypt is set. It
 * then unpacks the zip into the same folder and deletes it unless keepFile was given. The import
 * option set plus keepFile replaces the base options, and checkArg requires exactly one positional
 * argument.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ImportInfo extends BaseOperation {

	/**
	 * Both flags are set in doDeal from the mere presence of property keys, not from their values.
	 */
	private boolean noEncrypt = false;
	private boolean keepTmpFile = false;

	public static void main(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		new ImportInfo().deal(args);
	}

	@Override
	protected boolean isDebug() {
		return true;
	}

	@Override
	protected boolean checkArg(CommandLine cmdline) {
		// Exactly one positional argument, the raw file, is required; mergeCmdLine reads get(0)
		// and relies on this check.
		if (cmdline.getArgList().size() != 1) {
			return false;
		}
		return super.checkArg(cmdline);
	}


	@Override
	protected int doDeal(Properties prop) throws IOException, InvalidKeyException, NoSuchAlgorithmException,NoSuchPaddingException {

		String bcpExportPath = prop.getProperty("exportPath");
		String rawfile = prop.getProperty("rawfile");
		String folderName = new File(rawfile).getName();
		int extIndex = folderName.lastIndexOf('.');
		// Example: exportPath "D:\out" and rawfile "x/support.dat" give folderName "support.dat",
		// extIndex 7, and the target "D:\out\support"; a name with no dot is used whole.
		bcpExportPath = bcpExportPath + "\\" + (extIndex >= 0 ? folderName.substring(0, extIndex) : folderName);
		noEncrypt = prop.containsKey("noEncrypt");
		keepTmpFile = prop.containsKey("keepfile");
		System.out.println("IMPORT EXECUTION STARTED:");
		// The target folder must exist before the zip is written into it.
		new File(bcpExportPath).mkdirs();
		if (!noEncrypt)
			decryptRawFile(rawfile, bcpExportPath);
		else
			Files.copy(new File(rawfile).toPath(), new File(bcpExportPath, DBGFILE).toPath(), StandardCopyOption.REPLACE_EXISTING);

		System.out.println("Unziping Files...");
		unzipFile(bcpExportPath);

		if (!keepTmpFile) {
			// Remove arcserveSupport.zip
			new File(bcpExportPath, DBGFILE).delete();
		}

		System.out.println("Successful.");
		return 0;
	}

	private void decryptRawFile(String rawfile, String bcpExportPath) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		System.out.println("extracting raw Files to " + bcpExportPath);

		// Decryption happens on write: plain reads from the raw file pass through a cipher in
		// decrypt mode, and os.close finishes the last block, so the file is complete only after
		// close.
		CipherOutputStream os = new CipherOutputStream(new FileOutputStream(bcpExportPath + "/" + DBGFILE),
				getCipher());

		BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(rawfile)));

		int readLen = 0;
		byte buf[] = new byte[8196];
		while (-1 != (readLen = is.read(buf))) {
			os.write(buf, 0, readLen);
		}
		is.close();
		os.close();
	}

	protected Options getOption() {
		Options options = super.getImportOption();
		// mergeCmdLine maps this flag to the lowercase key "keepfile", which doDeal checks.
		options.addOption("keepFile", false, "Keep temp file");
		return options;
	}

	protected void mergeCmdLine(CommandLine cmdline, Properties prop) {
		super.mergeCmdLine(cmdline, prop);
		if (cmdline.hasOption("noClean"))
			prop.put("noClean", true);
		if (cmdline.hasOption("keepFile"))
			prop.put("keepfile", true);
		// The single positional argument becomes the raw file path used by doDeal.
		prop.put("rawfile", cmdline.getArgList().get(0));
	}


	public void unzipFile(String targetPath) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {

		ZipFile zfile = new ZipFile(new File(targetPath, DBGFILE));
		Enumeration<? extends ZipEntry> zList = zfile.entries();
		ZipEntry ze = null;
		// The trailing separator keeps a sibling folder that shares the prefix, such as
		// "D:\out\support2" against root "D:\out\support\", from passing the check below.
		String targetRoot = new File(targetPath).getCanonicalPath() + File.separator;

		// One buffer is reused for every entry, since each copy finishes before the next begins.
		byte[] buf = new byte[8196];
		while (zList.hasMoreElements()) {
			ze = zList.nextElement();
			// skip entries that would be extracted outside the target folder
			if (!new File(targetPath, ze.getName()).getCanonicalPath().startsWith(targetRoot)) {
				continue;
			}
			if (ze.isDirectory()) {
				File f = new File(targetPath, ze.getName());
				f.mkdir();
			} else {
				// Parent folders are created on demand because a file entry can come before, or
				// without, its directory entry.
				if (!new File(targetPath, ze.getName()).getParentFile().exists()) {
					new File(targetPath, ze.getName()).getParentFile().mkdirs();
				}

				OutputStream os = new FileOutputStream(new File(targetPath, ze.getName()));
				InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
				int readLen = 0;
				while ((readLen = is.read(buf)) != -1) {
					os.write(buf, 0, readLen);
				}
				is.close();
				os.close();
			}
		}
		zfile.close();

	}

	/**
	 * Builds a new cipher for each call, set up for decryption with the key from KeyUtil.
	 */
	protected Cipher getCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// using DES in ECB mode
		Cipher cipherDecrypt = Cipher.getInstance("DES");
		cipherDecrypt.init(Cipher.DECRYPT_MODE, KeyUtil.getKey());
		return cipherDecrypt;
	}

	@Override
	protected String getCmdSyntax() {
		return "arcserveAgentSupportInternal.bat [OPTIONS] rawfile";
	}
}
