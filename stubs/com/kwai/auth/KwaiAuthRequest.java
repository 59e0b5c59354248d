// Stand-in for the Kuaishou open SDK's sign-in: what a sign-in asks for and which apps may answer it.
package com.kwai.auth;

public class KwaiAuthRequest {
    String state;
    String scope;
    String[] platformArray = new String[0];

    public static class Builder {
        private final KwaiAuthRequest request = new KwaiAuthRequest();

        public Builder setState(String state) {
            request.state = state;
            return this;
        }

        public Builder setScope(String scope) {
            request.scope = scope;
            return this;
        }

        public Builder setPlatformArray(String[] platforms) {
            request.platformArray = platforms;
            return this;
        }

        public KwaiAuthRequest build() {
            return request;
        }
    }
}
