/*
 * Array order sets priority: decode uses the first encrypter whose match accepts the string, and
 * isEncrypted is true when any of them matches.
 */
package kd.bos.mservice.center.common.decode;

/**
 * Delegates to the first of the given encrypters that matches the string.
 */
class SmartEncrypter4Center implements Encrypter4Center {
	
	private MatchableEncrypter4Center[] allEncrypters;
	
	public SmartEncrypter4Center(MatchableEncrypter4Center[] allEncrypters) {
		this.allEncrypters = allEncrypters;
	}

	@Override
	public String decode(String str) {
		if(str==null) {
			return null;
		}
		for(MatchableEncrypter4Center encrypter : allEncrypters) {
			if(encrypter.match(str)) {
				return encrypter.decode(str);
			}
		}
		// No match means the value is treated as plain text and returned unchanged.
		return str;
	}
	
	@Override
	public boolean isEncrypted(String str) {
		if(str==null) {
			return false;
		}
		for(MatchableEncrypter4Center encrypter : allEncrypters) {
			if(encrypter.match(str)) {
				return true;
			}
		}
		return false;
	}

}
