/*
 * Supplies credentials to the Tencent Cloud COS SDK from values given to the constructor. The
 * lifecycle base provider asks fetchNewCredentials for them; with a session token they are
 * returned as session credentials with the given start and expiry, otherwise a short-lived signing
 * key is built from the secret key and the current device time.
 */
package com.tencent.icreate_unity_share.cos;

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.BasicQCloudCredentials;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.auth.Utils;
import com.tencent.qcloud.core.http.HttpConfiguration;

/**
 * 通过指定的 SecretId 和 SecretKey 获取签名
 */
public class MySessionCredentialProvider extends BasicLifecycleCredentialProvider {

    /**
     * Length of the sign window added to the current device time; public and mutable, so a change
     * affects later fetches of every instance.
     */
    public static Long COS_KEY_DURATION = 300L;
    private final String tmpSecretKey;
    private final String tmpSecretId;
    private final String sessionToken;
    private final long startTime;
    private final long expiredTime;

    public MySessionCredentialProvider(String tmpSecretId,
                                       String tmpSecretKey,
                                       String sessionToken,
                                       long startTime,
                                       long expiredTime)
    {
        super();
        this.tmpSecretId = tmpSecretId;
        this.tmpSecretKey = tmpSecretKey;
        this.sessionToken = sessionToken;
        this.startTime = startTime;
        this.expiredTime = expiredTime;
    }

    private String secretKey2SignKey(String secretKey, String signTime) {
        byte[] sigBin = Utils.hmacSha1(signTime, secretKey);
        return sigBin != null ? new String(Utils.encodeHex(sigBin)) : null;
    }

    @Override
    protected QCloudLifecycleCredentials fetchNewCredentials() {
        // A null or empty token selects the key-signing path.
        if (sessionToken != null && !sessionToken.isEmpty()){
            return new SessionQCloudCredentials(tmpSecretId, tmpSecretKey, sessionToken, startTime, expiredTime);
        }else {
            long now = HttpConfiguration.getDeviceTimeWithOffset();
            // Example: with now = 1000 the sign time is "1000;1300".
            String signTime = now + ";" + (now + MySessionCredentialProvider.COS_KEY_DURATION);

            // Hex string of the HMAC-SHA1 digest computed from signTime and the secret key; null
            // if the digest is null.
            String signKey = secretKey2SignKey(tmpSecretKey, signTime);
            return new BasicQCloudCredentials(tmpSecretId, tmpSecretKey, signKey, signTime);
        }


    }
}
