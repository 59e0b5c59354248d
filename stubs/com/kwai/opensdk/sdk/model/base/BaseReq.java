// Stand-in for the Kuaishou open SDK: a share request, the media it carries and the apps it may
// go to ("kwai_app", "nebula_app").
package com.kwai.opensdk.sdk.model.base;

import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;

public abstract class BaseReq {
    public String sessionId;
    public String transaction;
    public PostShareMediaInfo mediaInfo;
    public String thirdExtraInfo;
    public String[] platformArray = new String[0];

    public void setPlatformArray(String[] platforms) {
        this.platformArray = platforms;
    }

    /** The MIME type of the request's media. */
    public abstract String getMediaType();
}
