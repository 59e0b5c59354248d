// Stand-in for Gson as relocated under com.tencent.estv.http.gson: a JSON object, handing on to
// the served Gson's.
package com.tencent.estv.http.gson;

import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(JsonElement.Adapter.class)
public class JsonObject extends JsonElement {

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject object) {
        super(object);
    }

    public void addProperty(String property, String value) {
        ((com.google.gson.JsonObject) element).addProperty(property, value);
    }

    public void add(String property, JsonElement value) {
        ((com.google.gson.JsonObject) element).add(property, value.element);
    }
}
