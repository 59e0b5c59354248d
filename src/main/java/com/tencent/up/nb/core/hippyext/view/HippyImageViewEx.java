/*
 * A Hippy image view that keeps a chosen Glide decode format in fetchParam. The format is set from
 * a string name, which is matched without regard to case, and RGB565 is used unless the name is
 * ARGB8888.
 */
package com.tencent.up.nb.core.hippyext.view;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.load.DecodeFormat;
import com.tencent.grobot_hippy.mtt.hippy.views.image.HippyImageView;

public class HippyImageViewEx extends HippyImageView {

  private static final String DECODE_FORMAT_RGB565 = "RGB565";
  private static final String DECODE_FORMAT_ARGB8888 = "ARGB8888";

  /**
   * Each view starts with PREFER_RGB_565 until setDecodeFormat changes it.
   */
  private DecodeParam fetchParam =
          new DecodeParam(this, DecodeFormat.PREFER_RGB_565);


  public static class DecodeParam {
    public View view;
    public DecodeFormat decodeFormat;

    DecodeParam(View nc, DecodeFormat df) {
      view = nc;
      decodeFormat = df;
    }
  }

  public HippyImageViewEx(Context context) {
    super(context);
  }

  /**
   * For example, "argb8888" gives PREFER_ARGB_8888, while "rgb565", null or "foo" all give
   * PREFER_RGB_565.
   */
  public static DecodeFormat getDecodeFormatFromName(String name) {
    if (DECODE_FORMAT_ARGB8888.equalsIgnoreCase(name)) {
      return DecodeFormat.PREFER_ARGB_8888;
    } else if (DECODE_FORMAT_RGB565.equalsIgnoreCase(name)) {
      return DecodeFormat.PREFER_RGB_565;
    } else {
      return DecodeFormat.PREFER_RGB_565;
    }
  }

  public void setDecodeFormat(String decodeFormat) {
    fetchParam.decodeFormat = getDecodeFormatFromName(decodeFormat);
  }
}
