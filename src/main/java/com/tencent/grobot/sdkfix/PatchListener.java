/*
 * Callbacks for patch apply and update outcomes. PatchManager passes the registered one to
 * PatchLoader.applyPatch.
 */
package com.tencent.grobot.sdkfix;

public interface PatchListener {
    void onPatchApplied();
    void onPatchApplyFailed(String msg);
    void onNewPatchReady();
    void onPatchUpdateFailed(String msg);
}
