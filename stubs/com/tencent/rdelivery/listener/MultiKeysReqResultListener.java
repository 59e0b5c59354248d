// Stand-in for RDelivery's multi-key request listener: told the configs a request for several keys gave.
package com.tencent.rdelivery.listener;

import java.util.List;

public interface MultiKeysReqResultListener {
    void onSuccess(List<?> datas);
}
