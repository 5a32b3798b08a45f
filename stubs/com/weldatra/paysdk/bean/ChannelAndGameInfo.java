// Stand-in for the payment SDK's holder of the juliang (conversion) channel id and the game id.
package com.weldatra.paysdk.bean;

public final class ChannelAndGameInfo {

    private static final ChannelAndGameInfo INSTANCE = new ChannelAndGameInfo();

    private volatile String juliangId;

    private volatile String gameId;

    private ChannelAndGameInfo() {
    }

    public static ChannelAndGameInfo getInstance() {
        return INSTANCE;
    }

    public void setjuliangId(String juliangId) {
        this.juliangId = juliangId;
    }

    public String getjuliangId() {
        return juliangId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameId() {
        return gameId;
    }
}
