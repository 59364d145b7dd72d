import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class KeyUtil {
	// the one DES key that both ExportInfo and ImportInfo use for the package
	private static final byte[] KEY = { 0x41, 0x67, 0x65, 0x6e, 0x74, 0x44, 0x62, 0x67 };

	public static Key getKey() {
		return new SecretKeySpec(KEY, "DES");
	}
}
