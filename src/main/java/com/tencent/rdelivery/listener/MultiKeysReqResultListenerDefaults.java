/*
 * Merges cached then requested results into one new list for the single-list onSuccess, ignoring
 * failedKeys; a null cachedDatas or reqDatas throws NullPointerException.
 */
package com.tencent.rdelivery.listener;

import java.util.ArrayList;
import java.util.List;

public final class MultiKeysReqResultListenerDefaults {
    public static void onSuccess(MultiKeysReqResultListener instance, List cachedDatas, List reqDatas, List failedKeys) {
        List rDeliveryDataList = new ArrayList<>();
        rDeliveryDataList.addAll(cachedDatas);
        rDeliveryDataList.addAll(reqDatas);

        instance.onSuccess(rDeliveryDataList);
    }
}
