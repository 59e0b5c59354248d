// Stand-in for Gson as relocated under com.tencent.estv.http.gson: a JSON value, held as the
// served Gson's element, which (through the adapter below) any served Gson reads and writes.
package com.tencent.estv.http.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class JsonElement {
    final com.google.gson.JsonElement element;

    JsonElement(com.google.gson.JsonElement element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return element.toString();
    }

    /** Reads and writes a relocated object or array as the served Gson does its own. */
    static final class Adapter extends TypeAdapter<JsonElement> {
        @Override
        public void write(JsonWriter out, JsonElement value) throws IOException {
            TypeAdapters.JSON_ELEMENT.write(out, value == null ? null : value.element);
        }

        @Override
        public JsonElement read(JsonReader in) throws IOException {
            com.google.gson.JsonElement read = TypeAdapters.JSON_ELEMENT.read(in);
            if (read.isJsonObject()) {
                return new JsonObject(read.getAsJsonObject());
            }
            return read.isJsonArray() ? new JsonArray(read.getAsJsonArray()) : null;
        }
    }
}
