// Stand-in for the Kuaishou open SDK: a request to post one video.
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class SingleVideoEdit {
    public static class Req extends BaseReq {
        @Override
        public String getMediaType() {
            return "video/*";
        }
    }
}
