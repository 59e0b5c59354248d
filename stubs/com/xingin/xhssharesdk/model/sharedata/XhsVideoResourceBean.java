// Stand-in for the XHS share SDK: the video of a note, a content URI or a web URL, or a local file (which the SDK hands on through its FileProvider).
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

import java.io.File;

public class XhsVideoResourceBean {
    public final Uri uri;
    public final File file;

    public XhsVideoResourceBean(Uri uri) {
        this.uri = uri;
        this.file = null;
    }

    public XhsVideoResourceBean(File file) {
        this.uri = null;
        this.file = file;
    }

    public static XhsVideoResourceBean fromUrl(String url) {
        return new XhsVideoResourceBean(Uri.parse(url));
    }
}
