/*
 * Model whose dialogTips is filled by BaseRequestTask.handleErrorResponse when the server reports
 * error code 1001; the constructor starts countdown at 30 and tips as empty.
 */
package com.bytedance.sdk.account.model;

public class ErrorDialogModel extends BaseModel {


    public String mobile;
    public String code;
    public String tips;
    public String dialogTips;
    public int countdown;
    public int retries;
    public int type2;

    /**
     * The type argument is stored twice, in the base type field and in type2.
     */
    public ErrorDialogModel(String mobile, String code, int type, int retries) {
        super(type);
        this.mobile = mobile;
        this.code = code;
        this.type2 = type;
        this.countdown = 30;
        this.tips = "";
        this.retries = retries;
    }

}
