// Stand-in for the Kuaishou open SDK: a request to post one picture.
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class SinglePictureEdit {
    public static class Req extends BaseReq {
        @Override
        public String getMediaType() {
            return "image/*";
        }
    }
}
