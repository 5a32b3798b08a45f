// Stand-in for the payment SDK's order bean. The amount is in fen.
package com.weldatra.open;

import java.math.BigDecimal;

public class OrderInfo {

    private String productName;
    private String productDesc;
    private int amount;
    private String serverName;
    private String gameServerId;
    private String roleName;
    private String roleId;
    private String roleLevel;
    private String extraParam;
    private String extendInfo;

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * The price in yuan, read from the amount in fen: 600 gives "6.00".
     */
    public String getGoodsPriceYuan() {
        return BigDecimal.valueOf(amount, 2).toPlainString();
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setGameServerId(String gameServerId) {
        this.gameServerId = gameServerId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setExtra_param(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

    @Override
    public String toString() {
        return "order " + extendInfo + " " + productName + " (" + productDesc + ") " + amount + " fen for "
                + roleId + " " + roleName + " level " + roleLevel + " on " + gameServerId + " " + serverName
                + " extra " + extraParam;
    }
}
