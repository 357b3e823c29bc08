/*
 * Holds one connection result as a plain mutable bean: an int code with its text description, an
 * int of extra data, a result string and a success flag. Each field has its own getter and setter,
 * and nothing checks or links the fields.
 */
package com.tencent.qnet.ui.login.model;

public class ConnInfo {
    private int code;
    private String codeDescription;
    private int extendData;
    private String result;
    private boolean success;

    public int getCode() {
        return this.code;
    }

    public String getCodeDescription() {
        return this.codeDescription;
    }

    public int getExtendData() {
        return this.extendData;
    }

    public String getResult() {
        return this.result;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCodeDescription(String codeDescription) {
        this.codeDescription = codeDescription;
    }

    public void setExtendData(int extendData) {
        this.extendData = extendData;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
