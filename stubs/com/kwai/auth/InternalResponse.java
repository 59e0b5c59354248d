// Stand-in for the Kuaishou open SDK's sign-in: a granted sign-in, with its authorization code.
package com.kwai.auth;

public class InternalResponse {
    private final String code;

    public InternalResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
