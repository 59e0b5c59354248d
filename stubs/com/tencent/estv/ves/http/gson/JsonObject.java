// Stand-in for Gson as relocated a second time, under com.tencent.estv.ves.http.gson: the same
// JSON object as the other relocation's, which hands on to the served Gson.
package com.tencent.estv.ves.http.gson;

public class JsonObject extends com.tencent.estv.http.gson.JsonObject {
}
