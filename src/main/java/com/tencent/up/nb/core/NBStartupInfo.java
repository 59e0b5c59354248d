/*
 * Holds the launch parameters for a dynamic page: download URL, md5, web URL, a local debug
 * bundle, debug environment, pathId, business params and the shake-report switch. It can be built
 * field by field or through the full constructor. It travels between components as a Parcelable.
 * getReadableString renders every field as one line each for display.
 */
package com.tencent.up.nb.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Startup Info
 */
@SuppressWarnings("unused")
public class NBStartupInfo implements Parcelable {
  /**
   * 调试环境
   */
  public int debugEnv = 0;
  /**
   * 下载远程url
   */
  public String downloadUrl;
  /**
   * md5信息
   */
  public String md5;
  /**
   * 加载动态化的web页面url
   */
  public String webUrl;
  /**
   * 调试时加载本地hippy js bundle
   */
  public String debugNB;
  /**
   * 启动参数-pathId
   */
  public String pathId;
  /***
   * 启动参数-动态化业务参数
   */
  public String params;
  /**
   * 是否打开摇一摇
   */
  public boolean enableShakeReport = false;

  public NBStartupInfo() {
  }

  /**
   * The line labelled "moduleName" shows the pathId field.
   */
  public String getReadableString() {
    return "downloadUrl: " + downloadUrl + "\n"
            + "md5: " + md5 + "\n"
            + "webUrl: " + webUrl + "\n"
            + "debugNB: " + debugNB + "\n"
            + "debugEnv: " + debugEnv + "\n"
            + "moduleName: " + pathId + "\n"
            + "params: " + params + "\n"
            + "enableShakeReport: " + enableShakeReport;
  }

  public NBStartupInfo(String downloadUrl, String md5, String webUrl,
                       String debugNB, int debugEnv, String pathId,
                       String params, boolean enableShakeReport) {
    this.downloadUrl = downloadUrl;
    this.md5 = md5;
    this.webUrl = webUrl;
    this.debugNB = debugNB;
    this.debugEnv = debugEnv;
    this.pathId = pathId;
    this.params = params;
    this.enableShakeReport = enableShakeReport;
  }

  /**
   * The fields must be read in exactly the order writeToParcel writes them: four strings, an int,
   * two strings, then a byte. Any change to that order on one side corrupts every field that
   * follows.
   */
  protected NBStartupInfo(Parcel in) {
    this.downloadUrl = in.readString();
    this.md5 = in.readString();
    this.webUrl = in.readString();
    this.debugNB = in.readString();
    this.debugEnv = in.readInt();
    this.pathId = in.readString();
    this.params = in.readString();
    // The boolean is stored as a byte, and any nonzero value reads back as true.
    this.enableShakeReport = in.readByte() != 0;
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written into the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeString(this.downloadUrl);
    dest.writeString(this.md5);
    dest.writeString(this.webUrl);
    dest.writeString(this.debugNB);
    dest.writeInt(this.debugEnv);
    dest.writeString(this.pathId);
    dest.writeString(this.params);
    dest.writeByte((byte) (this.enableShakeReport ? 1 : 0));
  }

  /**
   * Parcelable requires this static CREATOR to rebuild instances. It calls the Parcel constructor
   * so that both sides use the same field order.
   */
  public static final Creator<NBStartupInfo> CREATOR = new Creator<NBStartupInfo>() {
    @Override
    public NBStartupInfo createFromParcel(Parcel source) {
      return new NBStartupInfo(source);
    }

    @Override
    public NBStartupInfo[] newArray(int size) {
      return new NBStartupInfo[size];
    }
  };
}
