// Stand-in for the Douyin open SDK: the tickets that the host app serves to the SDK.
package com.bytedance.sdk.open.aweme.core;

public interface OpenHostTicketService {
    void requestAccessCode(String appId, String redirectUrl, OpenCallback<String> callback);

    void requestClientCode(String appId, OpenCallback<String> callback);
}
