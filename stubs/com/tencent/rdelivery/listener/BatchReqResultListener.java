// Stand-in for RDelivery's batch request listener: told the configs a batch request gave.
package com.tencent.rdelivery.listener;

import java.util.List;

public interface BatchReqResultListener {
    void onSuccess(List<?> datas);
}
