// Stand-in for the TavCut render SDK's editing session: a render model (the clips) and the Light
// entity tree built on it, handed to the bound player on each flush. See LAKCutSession.
package com.tencent.tavcut.core.session;

import com.tencent.tavcut.core.operator.ClipSourceOperator;
import com.tencent.tavcut.core.render.builder.light.model.InputSource;
import com.tencent.tavcut.core.render.builder.light.model.RenderModel;
import com.tencent.tavcut.core.render.player.IPlayer;

import org.light.lightAssetKit.Entity;
import org.light.lightAssetKit.LightAsset;
import org.light.lightAssetKit.components.Size;
import org.light.lightAssetKit.enums.AudioSourceType;

public interface ICutSession {
    RenderModel getRenderModel();

    void setRenderModel(RenderModel renderModel);

    void setTemplateDir(String templateDir);

    void setMediasTotalDurationLimitationFlag(boolean limit);

    ClipSourceOperator getClipSourceOperator();

    long getTotalDurationUs();

    void updateRenderSize(Size size);

    void updateBackground(int fillMode, String color, String path);

    void updateVolume(float volume, AudioSourceType type);

    void registerFont(String fontFamily, String fontStyle, String path);

    void addInputSource(InputSource inputSource);

    void removeInputSource(String key);

    void addEffect(Entity entity);

    void addBgm(Entity entity);

    void addVideoSourceEntity(Entity entity);

    void addClipEffect(Entity entity);

    void setTransition(Entity entity, int clipIndex);

    void removeEntity(Entity entity);

    LightAsset getLightAsset();

    void onInitSource();

    void bindPlayer(IPlayer player);

    void unbindPlayer(IPlayer player);

    void seek(long timeUs);

    void flush();

    void flushWithoutDelay();

    void flushWithoutDelay(boolean sync);

    void setCutStatusListener(ICutStatusCallback callback);

    void release();
}
