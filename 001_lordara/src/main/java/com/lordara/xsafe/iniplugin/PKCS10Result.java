/*
 * Carries the outcome of a key-generation request. The success constructor fills the message,
 * encrypted private key and password and sets success. The exception constructor stores only the
 * cause. The fields are public and the setters never touch success, so callers should read
 * isSuccess instead of inferring the outcome from non-null data.
 */
package com.lordara.xsafe.iniplugin;

public class PKCS10Result {

    public boolean success;
    public String message;
    public byte encPrivateKey[];
    public char[] password;
    public String errorMsg;
    public Exception ex;

    public PKCS10Result(String message, byte[] encPrivateKey, char[] password) {
        this.success = true;
        this.message = message;
        this.encPrivateKey = encPrivateKey;
        this.password = password;
    }

    /**
     * success stays false and every other field stays null.
     */
    public PKCS10Result(Exception ex) {
        this.ex = ex;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getEncPrivateKey() {
        return encPrivateKey;
    }

    public void setEncPrivateKey(byte[] privateKey) {
        this.encPrivateKey = privateKey;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Exception getEx() {
        return ex;
    }

    public void setEx(Exception ex) {
        this.ex = ex;
    }
}
