// Stand-in for Gson as relocated a second time, under com.tencent.estv.ves.http.gson: the same
// type capture as the other relocation's.
package com.tencent.estv.ves.http.gson.reflect;

public class TypeToken<T> extends com.tencent.estv.http.gson.reflect.TypeToken<T> {
    protected TypeToken() {
    }
}
