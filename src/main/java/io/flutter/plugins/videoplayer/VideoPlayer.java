/*
 * Wraps one ExoPlayer instance for a single Flutter texture and turns its callbacks into event
 * maps for the Dart side. The constructor parses the URL and picks an HTTP or non-HTTP data source
 * factory. It applies optional buffer limits and sends HTTP sources through a cache when one is
 * given. It then builds the player, attaches an analytics listener, and calls setupVideoPlayer,
 * which binds a Surface made from the texture and registers the playback listener. Every event
 * goes through eventSink, whose delegate is set and cleared by the event channel handler
 * registered in setupVideoPlayer. The package-private control methods all act directly on
 * exoPlayer, and release() tears down the texture, channel handler, Surface and player.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.p;
import com.google.android.exoplayer2.b2;
import com.google.android.exoplayer2.d2;
import com.google.android.exoplayer2.decoder.e;
import com.google.android.exoplayer2.f1;
import com.google.android.exoplayer2.g2.g1;
import com.google.android.exoplayer2.g2.h1;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.n1;
import com.google.android.exoplayer2.o1;
import com.google.android.exoplayer2.p1;
import com.google.android.exoplayer2.q1;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.a0;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.h_2;
import com.google.android.exoplayer2.source.e0;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.j0;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.k;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.c;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.util.o;
import com.google.android.exoplayer2.util.r0;
import com.google.android.exoplayer2.w0;

import io.flutter.plugin.common.d;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

final class VideoPlayer {
    /**
     * Built once in the static block and passed to each of the three data source factories built
     * in this class.
     */
    private static final String userAgent;
    /**
     * Static, so one instance is shared by every VideoPlayer; it is built only while still null
     * and then reused by every later OkHttp client.
     */
    private static SocketFactory socketFactory;
    private final d methodChannel;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final VideoPlayerOptions options;
    @Nullable
    private b2 exoPlayer;
    @Nullable
    private Surface surface;
    /**
     * Created first in the constructor, before any listener is attached, so callbacks never see it
     * unset; the channel handler in setupVideoPlayer swaps its delegate in and out.
     */
    private ForwardingEventSink eventSink;
    private String dataSourceUrl;

    /**
     * Becomes true the first time the playback listener sees state 3; it allows only one
     * "initialized" event and decides whether release() calls exoPlayer.v().
     */
    private boolean isInitialized;
    /**
     * Keeps the "renderedFirstFrame" event to at most one per instance.
     */
    private boolean hasRenderedFirstFrame;

    /**
     * All player setup happens here in a fixed order: data source factory, optional buffer
     * settings, media source (cached or format-specific), build, listeners, then setupVideoPlayer.
     * cache and bufferOptions may be null. A null formatHint makes buildMediaSource take the type
     * from the URL's last path segment.
     */
    VideoPlayer(
            Context context,
            d methodChannel,
            TextureRegistry.SurfaceTextureEntry textureEntry,
            String dataSourceUrl,
            String formatHint,
            Map<String, String> httpHeaders,
            VideoPlayerOptions options,
            @Nullable com.google.android.exoplayer2.upstream.cache.r cache,
            @Nullable Messages.BufferOptions bufferOptions) {
        this.eventSink = new ForwardingEventSink();
        this.isInitialized = false;
        this.hasRenderedFirstFrame = false;
        this.methodChannel = methodChannel;
        this.textureEntry = textureEntry;
        this.options = options;
        this.dataSourceUrl = dataSourceUrl;
        Uri uri = Uri.parse(dataSourceUrl);
        // True only when bufferOptions exists and its useCustomBuffer value is exactly
        // Boolean.TRUE; a null or false flag leaves the builder's buffering untouched.
        boolean customBufferParams = (bufferOptions != null && bufferOptions.getUseCustomBuffer() != null && Boolean.TRUE.equals(bufferOptions.getUseCustomBuffer()));
        n.a_2 dataSourceFactory = createDataSourceFactory(context, uri, httpHeaders, bufferOptions);

        w0 renderersFactory = new w0(context.getApplicationContext());
        renderersFactory.i(2);

        b2.b builder = new b2.b(context, renderersFactory);

        if (customBufferParams) {
            Log.d("VideoPlayer", "set custom buffer params bufForPlaybackMs:" + bufferOptions.getBufferForPlaybackMs() + " minBuf:" + bufferOptions.getMinBufferMs() + ", reBuffer:" + bufferOptions.getRebufferMs());
            u0.a_2 bufferBuilder = new u0.a_2();
            // The four millisecond values are narrowed with toIntSafe and passed in the order min,
            // max, bufferForPlayback, rebuffer.
            bufferBuilder.b(toIntSafe(bufferOptions.getMinBufferMs()), toIntSafe(bufferOptions.getMaxBufferMs()), toIntSafe(bufferOptions.getBufferForPlaybackMs()), toIntSafe(bufferOptions.getRebufferMs()));
            builder.y(bufferBuilder.a());
        }

        Log.d("VideoPlayer", "simpleCache:" + cache + ", " + dataSourceFactory);
        // The cache path is taken only for http/https URLs when a cache was supplied. It ignores
        // formatHint because CachedMediaSource.build receives only the URL string. Local files and
        // other schemes always go through buildMediaSource.
        if (isHttpUri(uri) && cache != null) {
            // The cache factory gets the cache and the upstream factory from
            // createDataSourceFactory. The same object feeds both the builder's media source
            // factory and CachedMediaSource, so both read through one cache.
            c.c_2 cacheDsFactory = new c.c_2();
            cacheDsFactory.e(cache);
            cacheDsFactory.g(dataSourceFactory);
            cacheDsFactory.f(null);

            builder.z(new com.google.android.exoplayer2.source.t(cacheDsFactory));
            // In both branches the player is built only after every builder setting above has been
            // applied.
            exoPlayer = builder.x();
            exoPlayer.B0(CachedMediaSource.build(dataSourceUrl, cacheDsFactory));
        } else {
            e0 mediaSource = buildMediaSource(uri, dataSourceFactory, formatHint, context);
            exoPlayer = builder.x();
            exoPlayer.B0(mediaSource);
        }
        // report dropped frames and bandwidth estimates
        h1 analyticsListener = new h1() {
            // Of the overrides in this listener, only this one and the one named H send events;
            // every other one hands its own arguments to a static method of g1.
            @Override
            public void t(@NonNull h1.a_2 eventTime, int droppedFrames, long elapsedMs) {
                // Sends {"event": "droppedFrames", "value": droppedFrames}; elapsedMs is not
                // forwarded.
                Map<String, Object> event = new HashMap<>();
                event.put("event", "droppedFrames");
                event.put("value", droppedFrames);
                eventSink.success(event);
            }
            @Override
            public void H(h1.a_2 eventTime,
                          int totalLoadTimeMs,
                          long totalBytesLoaded, long bitrateEstimate) {
                // Only bitrateEstimate is forwarded, as a long under "value"; the load time and
                // byte count are dropped.
                Map<String, Object> event = new HashMap<>();
                event.put("event", "bandwidthEstimate");
                event.put("value", bitrateEstimate);
                eventSink.success(event);
            }

            @Override
            public void A(h1.a_2 eventTime, int value) {
                g1.Z(this, eventTime, value);
            }

            @Override
            @Deprecated
            public void B(h1.a_2 eventTime) {
                g1.V(this, eventTime);
            }

            @Override
            public void C(h1.a_2 eventTime, @Nullable f1 mediaItem, int reason) {
                g1.G(this, eventTime, mediaItem, reason);
            }

            @Override
            @Deprecated
            public void D(h1.a_2 eventTime) {
                g1.u(this, eventTime);
            }

            @Override
            public void E(h1.a_2 eventTime, com.google.android.exoplayer2.decoder.d counters) {
                g1.g0(this, eventTime, counters);
            }

            @Override
            public void F(h1.a_2 eventTime) {
                g1.s(this, eventTime);
            }

            @Override
            public void G(h1.a_2 eventTime, ExoPlaybackException error) {
                g1.N(this, eventTime, error);
            }

            @Override
            @Deprecated
            public void I(h1.a_2 eventTime, int width, int height, int rotation, float ratio) {
                g1.l0(this, eventTime, width, height, rotation, ratio);
            }

            @Override
            @Deprecated
            public void J(h1.a_2 eventTime, int trackType, Format format) {
                g1.p(this, eventTime, trackType, format);
            }

            @Override
            @Deprecated
            public void K(h1.a_2 eventTime) {
                g1.U(this, eventTime);
            }

            @Override
            public void L(h1.a_2 eventTime, com.google.android.exoplayer2.source.x loadInfo, a0 loadData) {
                g1.E(this, eventTime, loadInfo, loadData);
            }

            @Override
            @Deprecated
            public void M(h1.a_2 eventTime, int trackType, String name, long durationMs) {
                g1.o(this, eventTime, trackType, name, durationMs);
            }

            @Override
            @Deprecated
            public void N(h1.a_2 eventTime, int value) {
                g1.Q(this, eventTime, value);
            }

            @Override
            public void O(h1.a_2 eventTime) {
                g1.x(this, eventTime);
            }

            @Override
            public void P(h1.a_2 eventTime, n1 parameters) {
                g1.K(this, eventTime, parameters);
            }

            @Override
            public void Q(h1.a_2 eventTime, int size, long sizeMs, long elapsedMs) {
                g1.l(this, eventTime, size, sizeMs, elapsedMs);
            }

            @Override
            public void R(h1.a_2 eventTime, com.google.android.exoplayer2.decoder.d counters) {
                g1.f(this, eventTime, counters);
            }

            @Override
            public void S(h1.a_2 eventTime, com.google.android.exoplayer2.decoder.d counters) {
                g1.h0(this, eventTime, counters);
            }

            @Override
            public void T(h1.a_2 eventTime, String name, long initializedMs, long durationMs) {
                g1.d(this, eventTime, name, initializedMs, durationMs);
            }

            @Override
            public void U(h1.a_2 eventTime, int value) {
                g1.T(this, eventTime, value);
            }

            @Override
            public void V(h1.a_2 eventTime, p attributes) {
                g1.a(this, eventTime, attributes);
            }

            @Override
            public void W(h1.a_2 eventTime) {
                g1.O(this, eventTime);
            }

            @Override
            public void X(h1.a_2 eventTime, com.google.android.exoplayer2.video.a0 videoSize) {
                g1.m0(this, eventTime, videoSize);
            }

            @Override
            @Deprecated
            public void Y(h1.a_2 eventTime, Format format) {
                g1.h(this, eventTime, format);
            }

            @Override
            public void Z(h1.a_2 eventTime) {
                g1.r(this, eventTime);
            }

            @Override
            public void a(h1.a_2 eventTime, String name) {
                g1.f0(this, eventTime, name);
            }

            @Override
            public void a0(h1.a_2 eventTime, float volume) {
                g1.n0(this, eventTime, volume);
            }

            @Override
            public void b(h1.a_2 eventTime, long offsetUs, int frameCount) {
                g1.i0(this, eventTime, offsetUs, frameCount);
            }

            @Override
            public void b0(h1.a_2 eventTime, com.google.android.exoplayer2.source.x loadInfo, a0 loadData) {
                g1.B(this, eventTime, loadInfo, loadData);
            }

            @Override
            public void c(h1.a_2 eventTime, int value) {
                g1.v(this, eventTime, value);
            }

            @Override
            public void c0(h1.a_2 eventTime, TrackGroupArray trackGroups, k selections) {
                g1.a0(this, eventTime, trackGroups, selections);
            }

            @Override
            public void d(h1.a_2 eventTime, Exception error) {
                g1.w(this, eventTime, error);
            }

            @Override
            public void d0(h1.a_2 eventTime, boolean enabled) {
                g1.A(this, eventTime, enabled);
            }

            @Override
            public void e(h1.a_2 eventTime) {
                g1.t(this, eventTime);
            }

            @Override
            public void e0(h1.a_2 eventTime, Exception error) {
                g1.b(this, eventTime, error);
            }

            @Override
            public void f(h1.a_2 eventTime, int value) {
                g1.M(this, eventTime, value);
            }

            @Override
            public void f0(h1.a_2 eventTime, a0 loadData) {
                g1.q(this, eventTime, loadData);
            }

            @Override
            @Deprecated
            public void g(h1.a_2 eventTime, boolean enabled) {
                g1.F(this, eventTime, enabled);
            }

            @Override
            public void g0(h1.a_2 eventTime, com.google.android.exoplayer2.source.x loadInfo, a0 loadData) {
                g1.C(this, eventTime, loadInfo, loadData);
            }

            @Override
            public void h(h1.a_2 eventTime, com.google.android.exoplayer2.g1 mediaMetadata) {
                g1.H(this, eventTime, mediaMetadata);
            }

            @Override
            public void h0(h1.a_2 eventTime, a0 loadData) {
                g1.b0(this, eventTime, loadData);
            }

            @Override
            public void i(h1.a_2 eventTime, com.google.android.exoplayer2.decoder.d counters) {
                g1.g(this, eventTime, counters);
            }

            @Override
            public void i0(h1.a_2 eventTime, o1.f_2 oldPosition, o1.f_2 newPosition, int reason) {
                g1.R(this, eventTime, oldPosition, newPosition, reason);
            }

            @Override
            public void j(h1.a_2 eventTime, com.google.android.exoplayer2.source.x loadInfo, a0 loadData, IOException error, boolean canceled) {
                g1.D(this, eventTime, loadInfo, loadData, error, canceled);
            }

            @Override
            public void j0(h1.a_2 eventTime, String name) {
                g1.e(this, eventTime, name);
            }

            @Override
            @Deprecated
            public void k(h1.a_2 eventTime, int trackType, com.google.android.exoplayer2.decoder.d counters) {
                g1.n(this, eventTime, trackType, counters);
            }

            @Override
            @Deprecated
            public void k0(h1.a_2 eventTime, String name, long durationMs) {
                g1.d0(this, eventTime, name, durationMs);
            }

            @Override
            @Deprecated
            public void l(h1.a_2 eventTime, String name, long durationMs) {
                g1.c(this, eventTime, name, durationMs);
            }

            @Override
            public void l0(h1.a_2 eventTime, Format format, @Nullable e evaluation) {
                g1.i(this, eventTime, format, evaluation);
            }

            @Override
            public void m(h1.a_2 eventTime, Metadata metadata) {
                g1.I(this, eventTime, metadata);
            }

            @Override
            public void m0(h1.a_2 eventTime, Object output, long renderTimeMs) {
                g1.S(this, eventTime, output, renderTimeMs);
            }

            @Override
            public void n(o1 player, h1.b events) {
                g1.y(this, player, events);
            }

            @Override
            @Deprecated
            public void n0(h1.a_2 eventTime, int trackType, com.google.android.exoplayer2.decoder.d counters) {
                g1.m(this, eventTime, trackType, counters);
            }

            @Override
            @Deprecated
            public void o(h1.a_2 eventTime, boolean enabled, int value) {
                g1.P(this, eventTime, enabled, value);
            }

            @Override
            public void o0(h1.a_2 eventTime, List<Metadata> metadataList) {
                g1.X(this, eventTime, metadataList);
            }

            @Override
            public void p(h1.a_2 eventTime, int value) {
                g1.L(this, eventTime, value);
            }

            @Override
            public void p0(h1.a_2 eventTime, boolean enabled) {
                g1.z(this, eventTime, enabled);
            }

            @Override
            @Deprecated
            public void q(h1.a_2 eventTime, Format format) {
                g1.j0(this, eventTime, format);
            }

            @Override
            public void r(h1.a_2 eventTime, long timeMs) {
                g1.j(this, eventTime, timeMs);
            }

            @Override
            public void s(h1.a_2 eventTime, int width, int height) {
                g1.Y(this, eventTime, width, height);
            }

            @Override
            public void u(h1.a_2 eventTime, Exception error) {
                g1.k(this, eventTime, error);
            }

            @Override
            public void v(h1.a_2 eventTime, boolean enabled) {
                g1.W(this, eventTime, enabled);
            }

            @Override
            public void w(h1.a_2 eventTime, boolean enabled, int value) {
                g1.J(this, eventTime, enabled, value);
            }

            @Override
            public void x(h1.a_2 eventTime, String name, long initializedMs, long durationMs) {
                g1.e0(this, eventTime, name, initializedMs, durationMs);
            }

            @Override
            public void y(h1.a_2 eventTime, Format format, @Nullable e evaluation) {
                g1.k0(this, eventTime, format, evaluation);
            }

            @Override
            public void z(h1.a_2 eventTime, Exception error) {
                g1.c0(this, eventTime, error);
            }
        };
        exoPlayer.b0(new o(null));
        exoPlayer.b0(analyticsListener);
        exoPlayer.v0();
        // Runs last because it needs the built player: it attaches the Surface and registers the
        // playback listener on exoPlayer.
        setupVideoPlayer(methodChannel, textureEntry);
    }

    /**
     * http/https URIs get the factory from buildHttpDataSourceFactory. Any other scheme gets a
     * library factory built from the context and userAgent alone, so httpHeaders and bufferOptions
     * only affect HTTP sources.
     */
    private n.a_2 createDataSourceFactory(Context context, Uri uri,
                                                        Map<String, String> httpHeaders,
                                                        @Nullable Messages.BufferOptions bufferOptions) {
        boolean customBufferParams = (bufferOptions != null && bufferOptions.getUseCustomBuffer() != null && Boolean.TRUE.equals(bufferOptions.getUseCustomBuffer()));
        if (customBufferParams) {
            bufferOptions.getExtraOptions();
        }
        if (isHttpUri(uri)) {
            return buildHttpDataSourceFactory(context, httpHeaders, bufferOptions);
        }
        return new com.google.android.exoplayer2.upstream.t(context, userAgent);
    }

    /**
     * Called once from the constructor after exoPlayer exists. It registers the event channel
     * handler, creates and attaches the Surface, applies audio attributes, and registers the
     * listener that turns playback changes into events.
     */
    private void setupVideoPlayer(d methodChannel, TextureRegistry.SurfaceTextureEntry textureEntry) {
        // The handler's a() gives the channel's events object to eventSink as its delegate, and
        // b() sets that delegate back to null.
        methodChannel.d(new d.d_2() {
            @Override
            public void a(Object arguments, d.b events) {
                eventSink.setDelegate(events);
            }

            @Override
            public void b(Object arguments) {
                eventSink.setDelegate(null);
            }
        });

        // Kept in a field so release() can release it after the player is done with it.
        surface = new Surface(textureEntry.surfaceTexture());
        exoPlayer.H0(surface);
        // options.mixWithOthers decides the second argument passed inside setAudioAttributes.
        setAudioAttributes(exoPlayer, options.mixWithOthers);

        exoPlayer.f0(new o1.e() {
            // Per-listener flag that limits bufferingStart and bufferingEnd events to real
            // transitions.
            private boolean isBuffering = false;

            @Override
            public void L(ExoPlaybackException error) {
                // Ends any buffering state before reporting, then sends a "VideoError" error
                // carrying the exception text and its cause. A Throwable raised while doing so is
                // logged and not rethrown, so the player's callback thread does not see it.
                try {
                    updateBuffering(false);
                    if (eventSink != null) {
                        eventSink.error("VideoError", "Video player had error " + error + ", cause " + error.getCause(), null);
                    }
                } catch (Throwable e) {
                    Log.e("VideoPlayer", "onPlayerError e=" + e);
                }
            }

            // Emits only when the state changes. Starting from false, updateBuffering(true) sends
            // bufferingStart, a second updateBuffering(true) sends nothing, and
            // updateBuffering(false) then sends bufferingEnd.
            public void updateBuffering(boolean buffering) {
                if (this.isBuffering != buffering) {
                    this.isBuffering = buffering;
                    Map<String, Object> event = new HashMap<>();
                    event.put("event", this.isBuffering ? "bufferingStart" : "bufferingEnd");
                    eventSink.success(event);
                }
            }

            @Override
            public void n0(boolean isPlaying) {
                // A true isPlaying always sends playingEvent. A false one sends pauseEvent only
                // when exoPlayer.q0() returns 3; when false arrives in any other state, nothing is
                // sent.
                try {
                    q1.h(this, isPlaying);
                    if (isPlaying) {
                        sendPlaying();
                    } else {
                        // 3 === ready
                        if (exoPlayer.q0() == 3) {
                            sendPause();
                        }
                    }
                } catch (Throwable ex) {
                    Log.e("VideoPlayer", "onIsPlayingChanged e=" + ex);
                }
            }

            @Override
            public void q(int playbackState) {
                Log.d(o.class.getSimpleName(), "onPlaybackStateChanged State:" + playbackState);

                // 2 = buffering, 3 = ready, 4 = ended
                if (playbackState == 2) {
                    updateBuffering(true);
                    sendBufferingUpdate();
                } else if (playbackState == 3) {
                    // The flag must be set before sendInitialized, which sends nothing unless
                    // isInitialized is already true; this also keeps later returns to state 3 from
                    // sending a second "initialized".
                    if (!isInitialized) {
                        isInitialized = true;
                        sendInitialized();
                    }
                } else if (playbackState == 4) {
                    Map<String, Object> event = new HashMap<>();
                    event.put("event", "completed");
                    eventSink.success(event);
                }

                if (playbackState != 2) {
                    updateBuffering(false);
                }
            }

            @Override
            public void y() {
                // emit render first frame event
                try {
                    q1.p(this);
                    // As with isInitialized, the flag is set before sendRenderedFirstFrame, which
                    // checks it, so only the first call emits.
                    if (!hasRenderedFirstFrame) {
                        hasRenderedFirstFrame = true;
                        sendRenderedFirstFrame();
                    }
                } catch (Throwable ex) {
                    Log.e("VideoPlayer", "onRenderedFirstFrame e=" + ex);
                }
            }

            // This and every later override in the listener just pass their arguments to a static
            // method of q1, p1 or w, and emit nothing.
            @Override
            public void A(int value) {
                q1.q(this, value);
            }

            @Override
            public void B(List<com.google.android.exoplayer2.text.b> cues) {
                q1.c(this, cues);
            }

            @Override
            public void G(TrackGroupArray trackGroups, k selections) {
                q1.v(this, trackGroups, selections);
            }

            @Override
            public void I(int width, int height) {
                q1.t(this, width, height);
            }

            @Override
            @Deprecated
            public void J(int value) {
                p1.k(this, value);
            }

            @Override
            public void M(boolean enabled) {
                q1.g(this, enabled);
            }

            @Override
            @Deprecated
            public void O() {
                p1.n(this);
            }

            @Override
            public void Q(float volume) {
                q1.x(this, volume);
            }

            @Override
            public void R(o1 player, o1.d events) {
                q1.f(this, player, events);
            }

            @Override
            @Deprecated
            public void T(boolean enabled, int value) {
                p1.j(this, enabled, value);
            }

            @Override
            public void V(p attributes) {
                q1.a(this, attributes);
            }

            @Override
            @Deprecated
            public void W(int width, int height, int rotation, float ratio) {
                com.google.android.exoplayer2.video.w.a(this, width, height, rotation, ratio);
            }

            @Override
            @Deprecated
            public void Y(d2 timeline, @Nullable Object manifest, int reason) {
                p1.q(this, timeline, manifest, reason);
            }

            @Override
            public void Z(@Nullable f1 mediaItem, int reason) {
                q1.i(this, mediaItem, reason);
            }

            @Override
            public void a(boolean enabled) {
                q1.r(this, enabled);
            }

            @Override
            public void c(com.google.android.exoplayer2.video.a0 videoSize) {
                q1.w(this, videoSize);
            }

            @Override
            public void d(n1 parameters) {
                q1.m(this, parameters);
            }

            @Override
            public void e(o1.f_2 oldPosition, o1.f_2 newPosition, int reason) {
                q1.o(this, oldPosition, newPosition, reason);
            }

            @Override
            public void e0(boolean enabled, int value) {
                q1.l(this, enabled, value);
            }

            @Override
            public void f(int value) {
                q1.n(this, value);
            }

            @Override
            @Deprecated
            public void g(boolean enabled) {
                p1.d(this, enabled);
            }

            @Override
            public void j(List<Metadata> metadataList) {
                q1.s(this, metadataList);
            }

            @Override
            public void l0(com.google.android.exoplayer2.h2.b deviceInfo) {
                q1.d(this, deviceInfo);
            }

            @Override
            public void n(o1.b commands) {
                q1.b(this, commands);
            }

            @Override
            public void o(d2 timeline, int reason) {
                q1.u(this, timeline, reason);
            }

            @Override
            public void s(com.google.android.exoplayer2.g1 mediaMetadata) {
                q1.j(this, mediaMetadata);
            }

            @Override
            public void v(Metadata metadata) {
                q1.k(this, metadata);
            }

            @Override
            public void w(int value, boolean enabled) {
                q1.e(this, value, enabled);
            }
        });
    }

    /**
     * On API 24 and above, Math.toIntExact throws ArithmeticException when value does not fit in
     * an int. On older versions the cast keeps the low 32 bits, e.g. 4294967396L (2^32 + 100)
     * becomes 100.
     */
    private static int toIntSafe(long value) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Math.toIntExact(value) : (int) value;
    }

    /**
     * formatHint "ss", "dash", "hls" and "other" map to types 1, 0, 2 and 4. A null hint takes the
     * type from r0.h0 applied to the URI's last path segment. Any other hint becomes -1, and any
     * type outside 0, 1, 2 and 4 throws. For example, formatHint "mp4" gives
     * IllegalStateException("Unsupported type: -1").
     */
    private e0 buildMediaSource(
            Uri uri, n.a_2 mediaDataSourceFactory, String formatHint, Context context) {
        // 0 = dash, 1 = smooth streaming, 2 = hls, 4 = other
        int type;
        if (formatHint == null) {
            type = r0.h0(uri.getLastPathSegment());
        } else {
            switch (formatHint) {
                case "ss":
                    type = 1;
                    break;
                case "dash":
                    type = 0;
                    break;
                case "hls":
                    type = 2;
                    break;
                case "other":
                    type = 4;
                    break;
                default:
                    type = -1;
                    break;
            }
        }
        switch (type) {
            case 1:
                // The smooth streaming and DASH branches each pass mediaDataSourceFactory twice:
                // to their format-specific factory and to a second factory built from the context
                // with a null second argument.
                return new SsMediaSource.Factory(
                        new com.google.android.exoplayer2.source.smoothstreaming.b.a_2(mediaDataSourceFactory),
                        new com.google.android.exoplayer2.upstream.t(context, null, mediaDataSourceFactory))
                        .a(f1.b(uri));
            case 0:
                return new DashMediaSource.Factory(
                        new h_2.a_2(mediaDataSourceFactory),
                        new com.google.android.exoplayer2.upstream.t(context, null, mediaDataSourceFactory))
                        .a(f1.b(uri));
            case 2:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).a(f1.b(uri));
            case 4:
                return new j0.b(mediaDataSourceFactory).a(f1.b(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    static {
        new Handler(Looper.getMainLooper());
        // The string combines fixed library tags with the device's Build.VERSION.RELEASE, so it
        // differs between Android releases but not between players.
        userAgent = "DemoExo/2.14.26" +
                " (Linux; Android " + Build.VERSION.RELEASE + ") " +
                "ExoPlayerLib/2.14.26";
    }

    /**
     * Creates an OkHttp-backed data source factory whose sockets use a receive buffer of
     * {@code rcvWindow} KB.
     */
    private static HttpDataSource.a_2 createHttpDataSourceFactory(final int rcvWindow,
                                                                                @Nullable com.google.android.exoplayer2.upstream.r bandwidthMeter,
                                                                                boolean reuseSock) {
        if (socketFactory == null) {
            socketFactory = new SocketFactory() {
                Socket lastSocket = null;

                @Override
                public Socket createSocket() {
                    Socket lastSocket = new Socket();
                    try {
                        // rcvWindow is in KB, so 64 becomes a 65536-byte receive buffer. A value
                        // of 0 or less leaves the size alone. A SocketException from the setter is
                        // printed, and the socket is still returned. The four overloads below
                        // repeat the same steps after their own constructor.
                        if (rcvWindow > 0) {
                            lastSocket.setReceiveBufferSize(rcvWindow * 1024);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    return lastSocket;
                }

                @Override
                public Socket createSocket(String host, int port)
                        throws IOException {
                    Socket lastSocket = new Socket(host, port);
                    try {
                        if (rcvWindow > 0) {
                            lastSocket.setReceiveBufferSize(rcvWindow * 1024);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    return lastSocket;
                }

                @Override
                public Socket createSocket(InetAddress address, int port)
                        throws IOException {
                    Socket lastSocket = new Socket(address, port);
                    try {
                        if (rcvWindow > 0) {
                            lastSocket.setReceiveBufferSize(rcvWindow * 1024);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    return lastSocket;
                }

                @Override
                public Socket createSocket(String host, int port,
                                           InetAddress localAddress, int localPort) throws IOException {
                    Socket lastSocket = new Socket(host, port, localAddress, localPort);
                    try {
                        if (rcvWindow > 0) {
                            lastSocket.setReceiveBufferSize(rcvWindow * 1024);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    return lastSocket;
                }

                @Override
                public Socket createSocket(InetAddress address, int port,
                                           InetAddress localAddress, int localPort) throws IOException {
                    Socket lastSocket = new Socket(address, port, localAddress, localPort);
                    try {
                        if (rcvWindow > 0) {
                            lastSocket.setReceiveBufferSize(rcvWindow * 1024);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    return lastSocket;
                }
            };
        }

        // A new OkHttpClient is built on every call, with 10-second connect, read and write
        // timeouts and the shared socketFactory.
        com.google.android.exoplayer2.i2.a.a_2.b factory =
                new com.google.android.exoplayer2.i2.a.a_2.b(
                        new OkHttpClient().newBuilder()
                                .connectTimeout(10000, TimeUnit.MILLISECONDS) // 10s
                                .readTimeout(10000, TimeUnit.MILLISECONDS) // 10s
                                .writeTimeout(10000, TimeUnit.MILLISECONDS) // 10s
                                .socketFactory(socketFactory)
                                .build()
                );

        // The factory then gets userAgent, the bandwidthMeter (which may be null) and the
        // reuseSock flag.
        factory.g(userAgent);
        factory.f(bandwidthMeter);
        factory.e(reuseSock);
        Log.d("VideoPlayer", "create socketFactory with reuseSock:" + reuseSock);
        return factory;
    }

    @NonNull
    private static HttpDataSource.a_2 buildHttpDataSourceFactory(
            Context context, Map<String, String> httpHeaders, @Nullable Messages.BufferOptions bufferOptions) {
        // With no bufferOptions the window is 0, which falls outside the OkHttp range below.
        int lastRcvWindow = bufferOptions != null ? toIntSafe(bufferOptions.getReceiveWindowKb()) : 0;
        HttpDataSource.a_2 factory;
        // The OkHttp path is used only for a receive window from 64 to 2048 KB inclusive. For
        // example, 32, 4096 or 0 fall back to the library's plain HTTP factory configured with
        // userAgent. bufferOptions cannot be null inside this branch, because a null value forces
        // lastRcvWindow to 0.
        if (lastRcvWindow >= 64 && lastRcvWindow <= 2048) {
            factory = createHttpDataSourceFactory(lastRcvWindow, com.google.android.exoplayer2.upstream.r.l(context), bufferOptions.getReuseSocket());
        } else {
            com.google.android.exoplayer2.upstream.u.b factory2 = new com.google.android.exoplayer2.upstream.u.b();
            factory2.f(userAgent);
            factory2.d(true);
            factory = factory2;
        }

        // Headers are applied to whichever factory was chosen; a null or empty map skips the call.
        if (httpHeaders != null && !httpHeaders.isEmpty()) {
            factory.b(httpHeaders);
        }
        return factory;
    }

    /**
     * The match is case-sensitive, so a null URI, a null scheme, "file" or "HTTP" all return
     * false.
     */
    private static boolean isHttpUri(Uri uri) {
        return uri != null && uri.getScheme() != null && (
                uri.getScheme().equals("http") || uri.getScheme().equals("https"));
    }

    /**
     * Sends "initialized" with the duration, and adds width, height and bitrate only when
     * exoPlayer.r0() returns a Format. format.r and format.s are read as width and height and
     * swapped for 90 or 270 degrees of rotation. For example, r=1920, s=1080 and u=90 report width
     * 1080 and height 1920.
     */
    private void sendInitialized() {
        if (isInitialized) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "initialized");
            event.put("duration", exoPlayer.n0());

            if (exoPlayer.r0() != null) {
                Format format = exoPlayer.r0();
                int width = format.r;
                int height = format.s;
                int rotationDegrees = format.u;
                // Switch the width/height if video was taken in portrait mode
                if (rotationDegrees == 90 || rotationDegrees == 270) {
                    width = format.s;
                    height = format.r;
                }
                event.put("width", width);
                event.put("height", height);
                event.put("bitrate", format.g);
            }
            eventSink.success(event);
        }
    }

    /**
     * Pause and playing events both carry the current exoPlayer.n0() value under "duration".
     */
    private void sendPause() {
        Map<String, Object> event = new HashMap<>();
        event.put("event", "pauseEvent");
        event.put("duration", exoPlayer.n0());
        eventSink.success(event);
    }

    private void sendPlaying() {
        Map<String, Object> event = new HashMap<>();
        event.put("event", "playingEvent");
        event.put("duration", exoPlayer.n0());
        eventSink.success(event);
    }

    private void sendRenderedFirstFrame() {
        if (hasRenderedFirstFrame) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "renderedFirstFrame");
            event.put("duration", exoPlayer.n0());
            eventSink.success(event);
        }
    }

    /**
     * The second argument to A0 is the opposite of isMixMode, so mixWithOthers=true passes false.
     */
    private static void setAudioAttributes(b2 exoPlayer, boolean isMixMode) {
        p.b audioAttributesBuilder =
                new p.b();
        // 3 = movie content type
        audioAttributesBuilder.b(3);
        exoPlayer.A0(audioAttributesBuilder.a(), !isMixMode);
    }

    void setPlaybackSpeed(double value) {
        // The double is narrowed to float and wrapped in n1 before it reaches the player.
        n1 playbackParameters = new n1((float) value);
        exoPlayer.D0(playbackParameters);
    }

    void setVolume(double value) {
        // Clamped to the range 0 to 1 before narrowing; e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        float volume = (float) Math.max(0, Math.min(1, value));
        exoPlayer.I0(volume);
    }

    void release() {
        // exoPlayer.v() runs only for a player that reached state 3; the texture entry, channel
        // handler and Surface are released before exoPlayer.w0().
        if (isInitialized) {
            exoPlayer.v();
        }
        textureEntry.release();
        // Passing null replaces the handler registered in setupVideoPlayer.
        methodChannel.d(null);
        if (surface != null) {
            surface.release();
        }
        Log.d("VideoPlayer", "release player:" + dataSourceUrl);
        if (exoPlayer != null) {
            exoPlayer.w0();
        }
    }

    long getPosition() {
        return exoPlayer.getCurrentPosition();
    }

    void pause() {
        exoPlayer.C0(false);
    }

    void play() {
        exoPlayer.C0(true);
    }

    void seekTo(int location) {
        exoPlayer.u(location);
    }

    /**
     * Reports a single range starting at 0 and ending at exoPlayer.m0(); e.g. if m0() returns
     * 12000, values is [[0, 12000]].
     */
    void sendBufferingUpdate() {
        Map<String, Object> event = new HashMap<>();
        event.put("event", "bufferingUpdate");
        List<? extends Number> range = Arrays.asList(0, exoPlayer.m0());
        // a list with a single buffered range
        event.put("values", Collections.singletonList(range));
        eventSink.success(event);
    }

    void setLooping(boolean looping) {
        // 2 = repeat all, 0 = repeat off
        exoPlayer.E0(looping ? 2 : 0);
    }
}
