// Stand-in for the XHS share SDK: one image of a note, a content URI or a web URL, or a local file (which the SDK hands on through its FileProvider).
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

import java.io.File;

public class XhsImageResourceBean {
    public final Uri uri;
    public final File file;

    public XhsImageResourceBean(Uri uri) {
        this.uri = uri;
        this.file = null;
    }

    public XhsImageResourceBean(File file) {
        this.uri = null;
        this.file = file;
    }

    public static XhsImageResourceBean fromUrl(String url) {
        return new XhsImageResourceBean(Uri.parse(url));
    }
}
