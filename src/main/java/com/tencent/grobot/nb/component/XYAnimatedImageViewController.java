package com.tencent.grobot.nb.component;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyArray;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

@HippyController(name = "XYAnimatedImageView")
public class XYAnimatedImageViewController extends HippyViewController<XYAnimatedImageView> {
    @Override
    protected XYAnimatedImageView createViewImpl(Context context) {
        return new XYAnimatedImageView(context);
    }

    /**
     * Duration is in seconds. The default 0 makes the view use a 1 ms frame period.
     */
    @HippyControllerProps(name = "duration", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setDuration(XYAnimatedImageView imageView, double duration) {
        imageView.setDuration(duration);
    }

    @HippyControllerProps(name = "animating", defaultType = HippyControllerProps.BOOLEAN, defaultBoolean = false)
    public void setAnimating(XYAnimatedImageView imageView, boolean animating) {
        // Posted to the main thread so startImageAnimation runs there, whatever thread applies the
        // prop.
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                imageView.startImageAnimation(animating);
            }
        });
    }

    @HippyControllerProps(name = "images", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setImageUrls(XYAnimatedImageView imageView, String imageStr) {
        try {
            // imageStr must be a JSON object. A parse failure, including the empty default, is
            // caught below and the view's URLs stay unchanged.
            JSONObject json = new JSONObject(imageStr);
            // When "images" holds an array, optString returns its JSON text, for example
            // ["a.png","b.png"].
            String images = json.optString("images");
            if (null == images || TextUtils.isEmpty(images)) {
                return;
            }

            // An empty array clears the view's frames.
            if ("[]".equals(images)) {
                imageView.setImageUrls(new ArrayList<String>());
                return;
            }
            // Drops the leading '[' and the trailing two characters, so ["a.png","b.png"] becomes
            // "a.png","b.png with each piece still carrying quotes.
            images = images.substring(1, images.length() - 2);
            String[] splits = images.split(",");
            if (splits == null || splits.length == 0) {
                return;
            }

            ArrayList<String> imageUrls = new ArrayList<>();
            for (int i = 0; i < splits.length; i++) {
                String url = getLocalBitmapPath(splits[i]);
                url = url.replace("\"", "");
                url = url.replace("\\", "");
                url = "file://" + url;
                imageUrls.add(url);
            }

            // Only replaces the list. Playback still depends on attach or on the animating prop.
            imageView.setImageUrls(imageUrls);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The default 0 behaves like a single pass in the view.
     */
    @HippyControllerProps(name = "repeatCount", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setRepeatCount(XYAnimatedImageView imageView, int count) {
        imageView.setRepeatCount(count);
    }

    private static String getLocalBitmapPath(String fileName) {
        return FileUtil.getLocalNBPackagePath() + File.separator + fileName;
    }

    @Override
    public void dispatchFunction(XYAnimatedImageView fsImageView, String functionName, HippyArray hippyArray) {
        // A null function name throws here instead of reaching the base dispatch.
        Objects.requireNonNull(functionName);
        super.dispatchFunction(fsImageView, functionName, hippyArray);
    }
}
