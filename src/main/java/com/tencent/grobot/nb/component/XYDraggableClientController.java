/*
 * Registers XYDraggableClient with Hippy under that name. It creates the view, passes the
 * "boundaryLimit" prop to it, and turns the script call "startDragClient" into startDragging.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyController;
import com.tencent.grobot_hippy.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyGroupController;
import com.tencent.up.nb.core.utils.TLog;

import java.util.List;

@HippyController(name = "XYDraggableClient", dispatchWithStandardType = true)
public class XYDraggableClientController extends HippyGroupController<XYDraggableClient> {
    private static final String TAG = "XYDraggableClientController";

    @Override
    protected View createViewImpl(Context context) {
        return new XYDraggableClient(context);
    }

    /**
     * Passes the Hippy "boundaryLimit" boolean prop to the view, which uses it to clamp drags to
     * the parent.
     */
    @HippyControllerProps(name = "boundaryLimit", defaultType = "boolean")
    public void setBoundaryLimit(XYDraggableClient view, boolean boundaryLimit) {
        view.setBoundaryLimit(boundaryLimit);
    }

    @Override
    public void dispatchFunction(@NonNull XYDraggableClient view, @NonNull String functionName, @NonNull List params) {
        // The base class handles the call first for every name. Any name other than
        // "startDragClient" is then logged as a warning, even if the base class handled it.
        super.dispatchFunction(view, functionName, params);
        switch (functionName) {
            case "startDragClient":
                view.startDragging();
                break;
            default:
                TLog.w(TAG, "Unknown function name: " + functionName);
        }
    }

    /**
     * Forwards batch completion to the view's own onBatchComplete.
     */
    @Override
    public void onBatchComplete(@NonNull XYDraggableClient view) {
        view.onBatchComplete();
    }
}
