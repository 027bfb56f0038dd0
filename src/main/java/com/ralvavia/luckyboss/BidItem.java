/*
 * Holds one bid record as eight strings set once in the constructor and read through getters; with
 * no setters, an instance does not change after it is created.
 */
package com.ralvavia.luckyboss;

public class BidItem {

    private String gameName;
    private String gameStatus;
    private String bidType;
    private String bidDate;
    private String bidNumber;
    private String points;
    private String winAmount;
    private String market;

    /**
     * All eight parameters are Strings, so swapping two still compiles but puts values in the
     * wrong fields. BidHistoryAdapter reads bidNumber as JSON text and winAmount as display text.
     */
    public BidItem(String gameName, String gameStatus, String bidType,
                   String bidDate, String bidNumber, String points,
                   String winAmount, String market) {
        this.gameName = gameName;
        this.gameStatus = gameStatus;
        this.bidType = bidType;
        this.bidDate = bidDate;
        this.bidNumber = bidNumber;
        this.points = points;
        this.winAmount = winAmount;
        this.market = market;
    }

    public String getGameName() { return gameName; }
    public String getGameStatus() { return gameStatus; }
    public String getBidType() { return bidType; }
    public String getBidDate() { return bidDate; }
    public String getBidNumber() { return bidNumber; }
    public String getPoints() { return points; }
    public String getWinAmount() { return winAmount; }
    public String getMarket() { return market; }
}
