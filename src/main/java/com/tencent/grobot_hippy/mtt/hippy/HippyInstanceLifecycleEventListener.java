/*
 * Per-instance lifecycle callbacks; only load and destroy receive the instance id.
 */
package com.tencent.grobot_hippy.mtt.hippy;

public interface HippyInstanceLifecycleEventListener {

    void onInstanceDestroy(int instanceId);

    void onInstanceResume();

    void onInstancePause();

    void onInstanceLoad(int instanceId);

}
