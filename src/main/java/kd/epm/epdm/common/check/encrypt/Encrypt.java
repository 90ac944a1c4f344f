/*
 * Contract for reversible text encoding, where decrypt undoes encrypt.
 */
package kd.epm.epdm.common.check.encrypt;

/**
 * 可还原的文本加密
 */
public interface Encrypt {

    String encrypt(String text);

    String decrypt(String text);
}
