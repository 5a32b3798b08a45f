// Stand-in for the account SDK's sign-in result: code 1 signed in, -1 failed.
package com.weldatra.open;

public class GPUserResult {

    private final int errCode;
    private final String accountNo;
    private final String token;
    private final String extraParam;
    private final int registStare;

    public GPUserResult(int errCode, String accountNo, String token, String extraParam, int registStare) {
        this.errCode = errCode;
        this.accountNo = accountNo;
        this.token = token;
        this.extraParam = extraParam;
        this.registStare = registStare;
    }

    public int getmErrCode() {
        return errCode;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getToken() {
        return token;
    }

    public String getExtra_param() {
        return extraParam;
    }

    /**
     * 1 on the first sign-in of this install, else 0.
     */
    public int getRegistStare() {
        return registStare;
    }
}
