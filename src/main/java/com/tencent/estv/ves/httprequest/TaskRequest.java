/*
 * Requests the tab list. Shared query parameters and signing come from BaseRequest, and the body
 * sends product_id_list as an empty string.
 */
package com.tencent.estv.ves.httprequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskRequest<T> extends BaseRequest<T> {
    @Override
    protected String getPath() {
        return "/v1/tvservice/get_tab_list";
    }

    @Override
    protected String getParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            jsonObject.put("product_id_list", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
