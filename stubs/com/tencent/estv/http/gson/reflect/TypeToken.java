// Stand-in for Gson as relocated under com.tencent.estv.http.gson: captures the type argument of
// an anonymous subclass (new TypeToken<T>() {}), for the served Gson to read JSON into.
package com.tencent.estv.http.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    private final Type type;

    protected TypeToken() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
