/*
 * Configures the shared tab activity for English by overriding its hooks to return a fixed version
 * code, main file size, locale code, and the salt and key constants.
 */
package net.velnerel.wotsdis.florida_en;

import net.velnerel.wotsdis.WotsDisTabActivity;

public class WotsDisActivityFloridaEN extends WotsDisTabActivity {
	
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	@Override
	public int versionCode() {

		return 13;
	}

	@Override
	public long mainFileSize() {

		return 296185856;
	}

	@Override
	public String getLocale() {

		return "en";
	}

	/**
	 * Hands back the SALT array itself, not a copy.
	 */
	@Override
	protected byte[] _getSalt() {

		return SALT;
	}

	@Override
	protected String _getPublicKey() {
		
		return BASE64_PUBLIC_KEY;
	}

}
