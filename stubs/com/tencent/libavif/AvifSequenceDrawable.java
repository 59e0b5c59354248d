// Stand-in for the AVIF SDK's animated image drawable: here it shows the first frame, which the
// platform decodes.
package com.tencent.libavif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class AvifSequenceDrawable extends BitmapDrawable {
    public AvifSequenceDrawable(Resources res, Bitmap firstFrame) {
        super(res, firstFrame);
    }
}
