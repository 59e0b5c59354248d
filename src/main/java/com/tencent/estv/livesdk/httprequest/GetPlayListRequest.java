/*
 * Requests the room list with an empty JSON body; the common query, signature and sending come
 * from BaseRequest.
 */
package com.tencent.estv.livesdk.httprequest;

import org.json.JSONObject;

public class GetPlayListRequest<T> extends BaseRequest<T> {

    @Override
    protected String getParams() {
        JSONObject jsonObject = new JSONObject();
        return jsonObject.toString();
    }

    @Override
    protected String getPath() {
        return "/unite/v1/tvservice/get_roomlist";
    }
}
