/*
 * Presents a photo-saving API whose methods do nothing. The checks return false, so callers see
 * storage permission as missing, the feature as unavailable and every save as failed.
 */
package com.tencent.grobot.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class SavePhotoDelegate {
    /**
     * 构造函数
     */
    public SavePhotoDelegate(@NonNull Context activity) {

    }

    /**
     * 检测权限
     */
    public boolean checkStoragePermission() {
        return false;
    }

    /**
     * 请求权限
     */
    public void requestStoragePermission() {

    }

    public boolean isAvailable() {
        return false;
    }

    /**
     * 保存照片
     *
     * @param photo    图片数据
     * @param fileName 保存的文件名称
     */
    public boolean savePhoto(@NonNull Drawable photo, @NonNull String fileName) {
        return false;
    }
}
