// Stand-in for the Kuaishou open SDK: the media of a post (content URIs), its tag and extra text.
package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets = new ArrayList<>();
    public String mTag;
    public String mExtraInfo;
}
