/*
 * Adapts the three-list onSuccess to the single-list callback, cached items first, then requested
 * ones; failedKeys is dropped, and a null input list makes addAll throw.
 */
package com.tencent.rdelivery.listener;

import java.util.ArrayList;
import java.util.List;

public final class BatchReqResultListenerDefaults {
    public static void onSuccess(BatchReqResultListener instance, List cachedDatas, List reqDatas, List failedKeys) {
        List rDeliveryDataList = new ArrayList<>();
        rDeliveryDataList.addAll(cachedDatas);
        rDeliveryDataList.addAll(reqDatas);

        instance.onSuccess(rDeliveryDataList);
    }
}
