// Stand-in for Gson as relocated under com.tencent.estv.http.gson: a JSON array, handing on to
// the served Gson's.
package com.tencent.estv.http.gson;

import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(JsonElement.Adapter.class)
public class JsonArray extends JsonElement {

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray array) {
        super(array);
    }

    public void add(JsonElement value) {
        ((com.google.gson.JsonArray) element).add(value.element);
    }
}
