/*
 * Token kinds for stepping through JSON: structure markers, names, values, document end.
 */
package com.tencent.estv.ves.http.gson.stream;

public enum JsonToken {
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
