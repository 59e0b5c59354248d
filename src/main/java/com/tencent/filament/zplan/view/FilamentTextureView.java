/*
 * The view listens to its own SurfaceTexture: when the texture arrives it wraps it in a Surface,
 * passes that Surface to the render listener on creation and on resize, and on teardown or
 * destroySurface tells the listener before releasing it. The listener may be set at any time, but
 * a surface that came before the listener was set is not passed to it afterwards.
 */
package com.tencent.filament.zplan.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.tencent.filament.zplan.listener.IFilamentRenderListener;

/**
 * The view that a renderer draws into: it hands its surface to the render listener as the
 * surface comes, changes size and goes.
 */
public class FilamentTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /** The view's context, whether it is opaque, and whether the renderer needs several stencil buffers. */
    public static class FilamentTextureParam {
        final Context context;
        final boolean isOpaque;
        /**
         * A boxed Boolean, so it may be null; the view itself only hands it on through
         * getNeedMultiStencilBuffers.
         */
        final Boolean needMultiStencilBuffers;

        public FilamentTextureParam(Context context, boolean isOpaque, Boolean needMultiStencilBuffers) {
            this.context = context;
            this.isOpaque = isOpaque;
            this.needMultiStencilBuffers = needMultiStencilBuffers;
        }

        /**
         * This constructor makes the view opaque.
         */
        public FilamentTextureParam(Context context, Boolean needMultiStencilBuffers) {
            this(context, true, needMultiStencilBuffers);
        }
    }

    private final FilamentTextureParam param;
    private IFilamentRenderListener filamentRenderListener;
    private Surface surface;

    public FilamentTextureView(FilamentTextureParam param) {
        super(param.context);
        this.param = param;
        // A non-opaque TextureView lets what lies behind it show through where the rendered frame
        // is transparent.
        setOpaque(param.isOpaque);
        // The view is its own texture listener, so the callbacks below drive the render listener.
        setSurfaceTextureListener(this);
    }

    public Boolean getNeedMultiStencilBuffers() {
        return param.needMultiStencilBuffers;
    }

    public IFilamentRenderListener getFilamentRenderListener() {
        return filamentRenderListener;
    }

    public void setFilamentRenderListener(IFilamentRenderListener listener) {
        filamentRenderListener = listener;
    }

    /** Lets the surface go, telling the listener. */
    public void destroySurface() {
        // With no surface the call does nothing, so a second call, or one after teardown, is
        // harmless.
        if (surface != null) {
            if (filamentRenderListener != null) {
                // The listener hears of the surface before it is released, so it can stop drawing
                // into it while it is still valid.
                filamentRenderListener.onSurfaceDestroyed(surface);
            }
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Each new texture gets a new Surface; any earlier one was released through
        // destroySurface.
        surface = new Surface(surfaceTexture);
        if (filamentRenderListener != null) {
            filamentRenderListener.onSurfaceCreate(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // A resize that comes before a surface exists, or while no listener is set, is dropped.
        if (surface != null && filamentRenderListener != null) {
            filamentRenderListener.onSurfaceChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        destroySurface();
        // Returning true lets TextureView release the SurfaceTexture itself; the Surface on it has
        // just been released above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }
}
