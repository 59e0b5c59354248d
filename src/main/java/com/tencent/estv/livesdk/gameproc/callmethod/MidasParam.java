package com.tencent.estv.livesdk.gameproc.callmethod;

/**
 * The payer's login as MSDK holds it (MSDKUtil.getMidasParam), for a Midas payment.
 */
public class MidasParam {
    public String openId;
    public String openKey;
    public String pf;
    public String pfKey;
    public boolean isV3;
}
