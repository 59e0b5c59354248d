// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// the stock "Image" controller: its views show the "src" prop's image.
package com.tencent.grobot_hippy.mtt.hippy.views.image;

import android.content.Context;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;

@HippyController(name = "Image")
public class HippyImageViewController extends HippyViewController<HippyImageView> {
    @Override
    protected View createViewImpl(Context context) {
        return new HippyImageView(context);
    }

    @HippyControllerProps(name = "src")
    public void setUrl(HippyImageView view, String url) {
        view.setUrl(url);
    }
}
