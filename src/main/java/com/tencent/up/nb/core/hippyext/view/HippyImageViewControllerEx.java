/*
 * Registers under the name "Image" so that Hippy builds HippyImageViewEx for image views. It also
 * adds a "decodeFormat" string property that is passed on to the view.
 */
package com.tencent.up.nb.core.hippyext.view;

import android.content.Context;
import android.view.View;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.views.image.HippyImageViewController;

@HippyController(name = "Image")
public class HippyImageViewControllerEx extends HippyImageViewController {

  public HippyImageViewControllerEx() {
  }

  @Override
  protected View createViewImpl(Context context) {
    return new HippyImageViewEx(context);
  }

  /**
   * The default empty string maps to PREFER_RGB_565 through
   * HippyImageViewEx.getDecodeFormatFromName.
   */
  @HippyControllerProps(name = "decodeFormat", defaultType = "string", defaultString = "")
  public void setDecodeFormat(HippyImageViewEx view, String decodeFormat) {
    view.setDecodeFormat(decodeFormat);
  }
}
