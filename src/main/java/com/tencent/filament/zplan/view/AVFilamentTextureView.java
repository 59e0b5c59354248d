package com.tencent.filament.zplan.view;

/** The render view of a two-avatar chat (IZplanAVChatRender). */
public class AVFilamentTextureView extends FilamentTextureView {
    public AVFilamentTextureView(FilamentTextureParam param) {
        super(param);
    }
}
