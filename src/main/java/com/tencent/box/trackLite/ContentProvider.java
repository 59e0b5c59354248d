/*
 * Carries the fixed per-report values as package-private fields that only code in this package,
 * such as CommParamHolder, reads. The private constructor leaves the nested Builder as the only
 * way to make one. The Builder creates a single instance up front, each setter writes straight
 * into it and returns the Builder for chaining, and build() returns that same instance. Fields
 * start as "", so a field that is never set goes out empty. A setter given null stores null, which
 * getCommParams later sends as "".
 */
package com.tencent.box.trackLite;

/**
 * What every report carries: the Atta id and token it is sent with, the app and the player. Made
 * with its Builder.
 */
public class ContentProvider {

    /**
     * May be null; CommParamHolder then leaves the env, match_name, room_id and tournament_id keys
     * out of the map altogether.
     */
    final IParamProvider paramProvider;
    /**
     * The Atta id and token are not among the keys that getCommParams puts into the map.
     */
    String attaId = "";
    String token = "";
    String appID = "";
    String appKey = "";
    String appVersion = "";
    String openID = "";
    String uid = "";
    String accType = "";
    String areaId = "";
    String business = "";
    String device = "";
    String bid = "";
    String gameId = "";
    String partition = "";
    String roleId = "";
    String sdkAppId = "";
    String refer = "";

    private ContentProvider(IParamProvider paramProvider) {
        this.paramProvider = paramProvider;
    }

    public static class Builder {
        private final ContentProvider provider;

        public Builder(IParamProvider paramProvider) {
            provider = new ContentProvider(paramProvider);
        }

        public Builder setAttaId(String attaId) {
            provider.attaId = attaId;
            return this;
        }

        public Builder setToken(String token) {
            provider.token = token;
            return this;
        }

        public Builder setAppID(String appID) {
            provider.appID = appID;
            return this;
        }

        public Builder setAppKey(String appKey) {
            provider.appKey = appKey;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            provider.appVersion = appVersion;
            return this;
        }

        public Builder setOpenID(String openID) {
            provider.openID = openID;
            return this;
        }

        public Builder setUID(String uid) {
            provider.uid = uid;
            return this;
        }

        public Builder setAccType(String accType) {
            provider.accType = accType;
            return this;
        }

        public Builder setAreaId(String areaId) {
            provider.areaId = areaId;
            return this;
        }

        public Builder setBusiness(String business) {
            provider.business = business;
            return this;
        }

        public Builder setDevice(String device) {
            provider.device = device;
            return this;
        }

        public Builder setBID(String bid) {
            provider.bid = bid;
            return this;
        }

        public Builder setGameId(String gameId) {
            provider.gameId = gameId;
            return this;
        }

        public Builder setPartition(String partition) {
            provider.partition = partition;
            return this;
        }

        public Builder setRoleId(String roleId) {
            provider.roleId = roleId;
            return this;
        }

        public Builder setSdkAppId(String sdkAppId) {
            provider.sdkAppId = sdkAppId;
            return this;
        }

        public Builder setRefer(String refer) {
            provider.refer = refer;
            return this;
        }

        /**
         * No copy is made, so a setter called on this Builder after build() still changes the
         * returned provider.
         */
        public ContentProvider build() {
            return provider;
        }
    }
}
