/*
 * Runs the authentication step of the init flow. It sends an AuthRequest built from the MSDK
 * params, nickname and avatar in InitData, and stores the returned AuthBean in data.authInfo for
 * later tasks. On success it may save the refresh token and picks one host from api_ap_list at
 * random as the shared BaseRequest.HTTP_HOST, then calls dispatcher.next(). On failure it ends the
 * flow with AUTH_REQUEST_FAILED. Both paths send a "box_tv_auth" tracking event with the elapsed
 * time.
 */
package com.tencent.estv.ves.manager.flowtask;

import android.content.Context;
import android.util.Log;

import com.tencent.box.trackLite.Track;
import com.tencent.estv.ves.host.flowTaskLib.FlowTask;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estv.ves.host.flowTaskLib.FlowTaskResult;
import com.tencent.estv.ves.http.gson.reflect.TypeToken;
import com.tencent.estv.ves.httprequest.AuthRequest;
import com.tencent.estv.ves.httprequest.BaseRequest;
import com.tencent.estv.ves.httprequest.BaseResult;
import com.tencent.estv.ves.httprequest.bean.BaseResp;
import com.tencent.estv.ves.manager.InitData;
import com.tencent.estv.ves.shadow.common.AuthBean;
import com.tencent.estv.ves.utils.L;
import com.tencent.estv.livesdk.utils.SPUtils;

import java.util.Random;

public class AuthRequestTask extends FlowTask<InitData>
{
  private final static String TAG = "vessdk_AuthReqTask";
  private final Context context;

  public AuthRequestTask(Context c)
  {
    this.context = c;
  }

  @Override
  public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher)
  {
    // Captured before the request so that both callbacks can measure elapsed time from the same
    // point.
    final long BOX_TV_AUTH_START_TIME = System.currentTimeMillis();
    AuthRequest<AuthBean> authRequest = new AuthRequest<>(data.msdkParam, data.initParamBean.nickName, data.initParamBean.avatarUrl);
    // The anonymous TypeToken subclass keeps the generic type BaseResp<AuthBean> at runtime, so
    // the response can be parsed into it.
    authRequest.doRequest(new TypeToken<BaseResp<AuthBean>>()
            {
            }.getType(),
        new BaseResult<AuthBean>()
        {
          @Override
          public void onResult(AuthBean t)
          {
            L.d(TAG, "auth接口请求成功");
            // Assigned even when t is null, so later tasks that read authInfo may receive null.
            data.authInfo = t;
            if (t != null)
            {
              String mAuthToken = t.auth_token;
              if (mAuthToken != null && !mAuthToken.isEmpty())
              {
                // Saved only when auth_token is non-empty; the refresh_token value itself is not
                // checked.
                SPUtils.SPSaveString(context, "refresh_token", t.refresh_token);
              }
            }
            if (t != null && t.api_ap_list != null && t.api_ap_list.length > 0)
            {
              Random random = new Random();
              // nextInt(length) returns a value from 0 to length-1; with 3 hosts the index is 0, 1
              // or 2.
              int index = random.nextInt(t.api_ap_list.length);
              L.d(TAG, "onResult, index is " + index + ", length is " + t.api_ap_list.length);
              // HTTP_HOST is static, so the chosen host applies to every later BaseRequest; with a
              // null or empty list the previous host is kept.
              BaseRequest.HTTP_HOST = t.api_ap_list[index];
            }
            long duration = System.currentTimeMillis() - BOX_TV_AUTH_START_TIME;
            // "0" marks success; the failure path passes the error code and an extra "2" instead.
            Track.getInstance().event("box_tv_auth", Track.getInstance().buildAdditionParamsMap("0", duration + ""));
            dispatcher.next();
          }

          @Override
          public void onError(int code, String e_msg)
          {
            Log.e(TAG, "auth请求失败:" + code);
            long duration = System.currentTimeMillis() - BOX_TV_AUTH_START_TIME;
            Track.getInstance().event("box_tv_auth",
                Track.getInstance().buildAdditionParamsMap(code + "", duration + "", 2 + ""));
            dispatcher.error(FlowTaskResult.ErrCode.AUTH_REQUEST_FAILED.getValue(), "auth请求失败:" + code);
          }
        });
  }
}
