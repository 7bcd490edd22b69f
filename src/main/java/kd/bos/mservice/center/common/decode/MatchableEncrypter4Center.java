/*
 * Adds match, which tells whether a string belongs to this encrypter.
 */
package kd.bos.mservice.center.common.decode;

interface MatchableEncrypter4Center extends Encrypter4Center {
    boolean match(String str);
}
