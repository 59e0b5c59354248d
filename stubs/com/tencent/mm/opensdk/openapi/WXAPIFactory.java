// Stand-in for WeChat's open SDK: there is no WeChat service here. A share is handed on to the
// WeChat app as a plain send intent (title, description and link as its text), or answered false
// when WeChat is not installed.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                StringBuilder text = new StringBuilder();
                text.append(req.message.title).append('\n').append(req.message.description);
                if (req.message.mediaObject instanceof WXWebpageObject) {
                    text.append('\n').append(((WXWebpageObject) req.message.mediaObject).webpageUrl);
                }
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm").setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text.toString()).putExtra("appId", appId)
                        .putExtra("scene", req.scene).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    return false;
                }
                context.startActivity(intent);
                return true;
            }
        };
    }
}
