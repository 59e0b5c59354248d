// Stand-in for Gson as relocated under com.tencent.estv.ves.http.gson: a field as an exclusion
// strategy sees it; the copied ExclusionStrategy names it, and nothing here makes one.
package com.tencent.estv.ves.http.gson;

public final class FieldAttributes {
}
