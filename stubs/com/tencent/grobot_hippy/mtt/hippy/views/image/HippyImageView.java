// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the stock image view: it shows the image file that its url names.
package com.tencent.grobot_hippy.mtt.hippy.views.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;

public class HippyImageView extends ImageView implements HippyViewBase {
    public HippyImageView(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        setImageBitmap(BitmapFactory.decodeFile(Uri.parse(url).getPath()));
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
    }
}
