/*
 * Stand-in for the host platform's SM4 context: direction, padding and key of one SM4 operation.
 */
package kd.bos.encrypt.sm4;

public class SM4Context {
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 0;

    int mode = ENCRYPT;
    boolean padding = true;
    byte[] key;

    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
