package com.tencent.estv.livesdk.gameproc.callmethod;

import com.tencent.estv.livesdk.IPluginController;
import com.tencent.estv.livesdk.utils.MSDKUtil;
import com.tencent.estv.shadow.common.CallGameConstant;
import com.tencent.estv.ves.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a page's url with the MSDK login state added: {"url": ...} in, {"url": ...} out.
 */
public class GetMSDKUrlGameCaller extends BaseGameCaller {

    public GetMSDKUrlGameCaller(String callId, IPluginController controller) {
        super(callId, controller);
    }

    @Override
    public void call(String param, byte[] bytes) {
        try {
            String url = new JSONObject(param).getString(CallGameConstant.GetMSDKUrl.PARAM_URL);
            String msdkUrl = MSDKUtil.getMsdkUrl(url);
            if (StringUtils.isNullOrEmpty(msdkUrl)) {
                callback(-1, "getMsdkUrl fail");
                return;
            }
            callback(0, new JSONObject().put(CallGameConstant.GetMSDKUrl.RESULT_URL, msdkUrl).toString());
        } catch (JSONException e) {
            callback(-1, "exception:" + e.getMessage());
        }
    }
}
