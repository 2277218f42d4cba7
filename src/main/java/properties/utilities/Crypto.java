package properties.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class Crypto {

	private static final String ALGORITHM = "AES";
	private static final byte[] KEY = "G3st0rPr0p3rt13s".getBytes(StandardCharsets.UTF_8);

	private static Logger log = Logger.getLogger(Crypto.class);

	/**
	 * Encripta el texto (AES) y lo retorna en Base64
	 * @param text
	 * @return el texto encriptado, o null si falla
	 */
	public static String EncryptText(String text) {
		String result = null;
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			result = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			log.error("[Crypto.EncryptText] Error: " + e.getMessage());
		}
		return result;
	}
}
