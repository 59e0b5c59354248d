/*
 * Callbacks for when the Hippy engine is paused or resumed.
 */
package com.tencent.grobot_hippy.mtt.hippy;

public interface HippyEngineLifecycleEventListener {

    void onEnginePause();

    void onEngineResume();

}
