// Stand-in for the Midas payment SDK: a request to buy goods (who pays, which offer, how many).
package com.tencent.midas.api.request;

public class APMidasGoodsRequest {
    public int tokenType;
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String zoneId;
    public String pf;
    public String pfKey;
    public String acctType;
    public String goodsTokenUrl;
    public String saveValue;
    public boolean isCanChange;
}
