/*
 * Holds the user, game and page parameters of one XY session, with defaults, read accessors and a
 * few setters. pathId() builds the key under which the business class caches the bundle and stores
 * its url and md5: gameId, then "_pageId" and "_oriented" when they are non-empty. writeToParcel
 * and the Parcel constructor must handle the fields in the same order after the base class.
 * toString hides sig and accessToken but prints the other fields.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.grobot.biz.Session;

/**
 * XY 业务的Session信息
 */
public abstract class XYBaseSession extends Session {
    /**
     * Serves as the module name and as the first part of pathId; empty until set.
     */
    protected String gameId = "";
    protected String source = "xy_sdk";
    protected int systemId = 1;
    protected int platId;
    protected int areaId;
    protected int regionId = 1;
    protected String partitionId = "";
    protected String roleId = "";
    protected String sig = "";
    protected String appid = "";
    @Deprecated
    protected String msdkEncodeParam = "";
    protected String headerUrlStr = "";
    protected String userName = "";
    protected String question = "";
    protected int enc;
    protected int loginType;
    protected String accessToken = "";
    protected String gameCode = "";
    /**
     * A value of 1 selects the test report host and the debug log config in the business class;
     * any other value counts as off.
     */
    protected int debug = 0;
    protected int debugLog = 0;
    protected String serverEnv = "";
    protected String ext = "";
    protected String scene = "";
    protected int msdkEnv = 0;
    protected String oriented = "";
    @NonNull
    private String pageId = "";
    /**
     * Only the value 1 counts as disabled; see tbsDisable().
     */
    protected int tbsDisable = 0;


    /**
     * Every XY session shares one fixed module id; sessions are told apart by gameId through
     * moduleName() and pathId().
     */
    public XYBaseSession() {
        moduleId("GRobotSDK");
    }

    /**
     * close() passes this value as the module when it closes the current session.
     */
    @Override
    public String moduleName() {
        return gameId();
    }

    /**
     * Example: gameId "g1", pageId "home" and oriented "" give "g1_home". Adding "land" as
     * oriented gives "g1_home_land". Changing pageId or oriented moves the session to a different
     * cache directory and preference keys.
     */
    @Override
    public String pathId() {
        String pathId = gameId();
        if (!TextUtils.isEmpty(pageId())) {
            pathId += "_" + pageId();
        }
        if (!TextUtils.isEmpty(oriented())) {
            pathId += "_" + oriented();
        }
        return pathId;
    }

    /**
     * afterLoaded sends no report when this is empty.
     */
    @NonNull
    public abstract String openid();

    @NonNull
    public String gameId() {
        return gameId;
    }

    @NonNull
    public String source() {
        return source;
    }

    public int systemId() {
        return systemId;
    }

    public int platId() {
        return platId;
    }

    public int areaId() {
        return areaId;
    }

    public int regionId() {
        return regionId;
    }

    @NonNull
    public String partitionId() {
        return partitionId;
    }

    @NonNull
    public String roleId() {
        return roleId;
    }

    @NonNull
    public String appid() {
        return appid;
    }

    @NonNull
    public String msdkEncodeParam() {
        return msdkEncodeParam;
    }

    @NonNull
    public String headerUrlStr() {
        return headerUrlStr;
    }

    @NonNull
    public String userName() {
        return userName;
    }

    @NonNull
    public String question() {
        return question;
    }

    public int enc() {
        return enc;
    }

    public int loginType() {
        return loginType;
    }

    @NonNull
    public String accessToken() {
        return accessToken;
    }

    @NonNull
    public String gameCode() {
        return gameCode;
    }

    public int debug() {
        return debug;
    }

    public int debugLog() {
        return debugLog;
    }

    public String serverEnv() {
        return serverEnv;
    }

    @NonNull
    public String ext() {
        return ext;
    }

    @NonNull
    public String scene() {
        return scene;
    }

    public int msdkEnv() {
        return msdkEnv;
    }

    @NonNull
    public String oriented() {
        return oriented;
    }

    public void gameId(@NonNull String gameId) {
        this.gameId = gameId;
    }

    public void oriented(@NonNull String oriented) {
        this.oriented = oriented;
    }

    /**
     * Any stored value other than 1, including the default 0, returns false.
     */
    public boolean tbsDisable() {
        return tbsDisable == 1;
    }

    @NonNull
    public String pageId() {
        return pageId;
    }

    public void pageId(@NonNull String pageId) {
        this.pageId = pageId;
    }

    @NonNull
    public abstract XYUserInfo userInfo();

    @NonNull
    public abstract XYLoginInfo loginInfo();

    @NonNull
    public String sig() {
        return sig;
    }

    /**
     * The base class writes its fields first. Every field added here must be read at the same
     * position in the Parcel constructor, or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.gameId);
        dest.writeString(this.source);
        dest.writeInt(this.systemId);
        dest.writeInt(this.platId);
        dest.writeInt(this.areaId);
        dest.writeInt(this.regionId);
        dest.writeString(this.partitionId);
        dest.writeString(this.roleId);
        dest.writeString(this.sig);
        dest.writeString(this.appid);
        dest.writeString(this.msdkEncodeParam);
        dest.writeString(this.headerUrlStr);
        dest.writeString(this.userName);
        dest.writeString(this.question);
        dest.writeInt(this.enc);
        dest.writeInt(this.loginType);
        dest.writeString(this.accessToken);
        dest.writeString(this.gameCode);
        dest.writeInt(this.debug);
        dest.writeInt(this.debugLog);
        dest.writeString(this.serverEnv);
        dest.writeString(this.ext);
        dest.writeString(this.scene);
        dest.writeInt(this.msdkEnv);
        dest.writeString(this.oriented);
        dest.writeString(this.pageId);
    }

    /**
     * super(parcel) consumes the base fields first, then this reads back exactly the sequence
     * written by writeToParcel. Field initializers run before these reads, so the parceled values
     * replace the defaults.
     */
    public XYBaseSession(Parcel parcel) {
        super(parcel);
        this.gameId = parcel.readString();
        this.source = parcel.readString();
        this.systemId = parcel.readInt();
        this.platId = parcel.readInt();
        this.areaId = parcel.readInt();
        this.regionId = parcel.readInt();
        this.partitionId = parcel.readString();
        this.roleId = parcel.readString();
        this.sig = parcel.readString();
        this.appid = parcel.readString();
        this.msdkEncodeParam = parcel.readString();
        this.headerUrlStr = parcel.readString();
        this.userName = parcel.readString();
        this.question = parcel.readString();
        this.enc = parcel.readInt();
        this.loginType = parcel.readInt();
        this.accessToken = parcel.readString();
        this.gameCode = parcel.readString();
        this.debug = parcel.readInt();
        this.debugLog = parcel.readInt();
        this.serverEnv = parcel.readString();
        this.ext = parcel.readString();
        this.scene = parcel.readString();
        this.msdkEnv = parcel.readInt();
        this.oriented = parcel.readString();
        this.pageId = parcel.readString();
    }

    @Override
    public String toString() {
        // 凭据不输出明文, 避免写入日志
        return "XYBaseSession{" +
                "gameId='" + gameId + '\'' +
                ", source='" + source + '\'' +
                ", systemId=" + systemId +
                ", platId=" + platId +
                ", areaId=" + areaId +
                ", regionId=" + regionId +
                ", partitionId='" + partitionId + '\'' +
                ", roleId='" + roleId + '\'' +
                ", sig='" + (TextUtils.isEmpty(sig) ? "" : "***") + '\'' +
                ", appid='" + appid + '\'' +
                ", msdkEncodeParam='" + msdkEncodeParam + '\'' +
                ", headerUrlStr='" + headerUrlStr + '\'' +
                ", userName='" + userName + '\'' +
                ", question='" + question + '\'' +
                ", enc=" + enc +
                ", loginType=" + loginType +
                ", accessToken='" + (TextUtils.isEmpty(accessToken) ? "" : "***") + '\'' +
                ", gameCode='" + gameCode + '\'' +
                ", debug=" + debug +
                ", debugLog=" + debugLog +
                ", serverEnv=" + serverEnv +
                ", ext='" + ext + '\'' +
                ", scene='" + scene + '\'' +
                ", msdkEnv=" + msdkEnv +
                ", oriented='" + oriented + '\'' +
                ", pageId='" + pageId + '\'' +
                "} " + super.toString();
    }
}
