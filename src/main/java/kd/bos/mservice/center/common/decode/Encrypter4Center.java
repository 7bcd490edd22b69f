/*
 * Contract for decoding strings and testing whether a string is encrypted.
 */
package kd.bos.mservice.center.common.decode;

interface Encrypter4Center {
	String decode(String encodedStr);

	boolean isEncrypted(String encodedStr);
}
