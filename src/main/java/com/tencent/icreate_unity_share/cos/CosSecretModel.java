/*
 * Plain data holder for a temporary storage credential result. The nested CredentialsSecret
 * carries the temporary id, key and token, and the outer class adds start and expiry times, an
 * expiration string, a request id and a path. It has no logic beyond getters and setters.
 */
package com.tencent.icreate_unity_share.cos;

public class CosSecretModel {

    private CredentialsSecret Credentials;

    private String Expiration;

    private long ExpiredTime;

    private String RequestId;

    private long StartTime;

    private String path;

    public CredentialsSecret getCredentials() {
        return Credentials;
    }

    public void setCredentials(CredentialsSecret credentials) {
        Credentials = credentials;
    }

    public String getExpiration() {
        return Expiration;
    }

    public void setExpiration(String expiration) {
        Expiration = expiration;
    }

    public long getExpiredTime() {
        return ExpiredTime;
    }

    /**
     * Takes a boxed Integer that is unboxed and widened to long, so passing null throws
     * NullPointerException.
     */
    public void setExpiredTime(Integer expiredTime) {
        ExpiredTime = expiredTime;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    public long getStartTime() {
        return StartTime;
    }

    /**
     * Same for this Long: a null argument throws NullPointerException on unboxing.
     */
    public void setStartTime(Long startTime) {
        StartTime = startTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Fields stay null until set; nothing is validated.
     */
    public static class CredentialsSecret {

        private String TmpSecretId;

        private String TmpSecretKey;

        private String Token;

        public String getTmpSecretId() {
            return TmpSecretId;
        }

        public void setTmpSecretId(String tmpSecretId) {
            TmpSecretId = tmpSecretId;
        }

        public String getTmpSecretKey() {
            return TmpSecretKey;
        }

        public void setTmpSecretKey(String tmpSecretKey) {
            TmpSecretKey = tmpSecretKey;
        }

        public String getToken() {
            return Token;
        }

        public void setToken(String token) {
            Token = token;
        }

    }
}
