/*
 * Holds the settings for opening a module as a mutable, parcelable value: names and ids, a URL
 * with its checksum and parameters, orientation and launch flags, an open mode and a fallback
 * target. Each field has a setter with no return value and a same-named no-argument getter.
 * writeToParcel and the Parcel constructor carry all fields across a Parcel in one fixed order.
 * Being abstract, the class is only created through subclasses, which reach the protected
 * constructors and may override pathId and checkValuePassed.
 */
package com.tencent.grobot.biz;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public abstract class Session implements Parcelable {
    private String moduleName = "";
    private String moduleId = "";
    private boolean debugNB = false;
    private String url = "";
    private String md5 = "";
    private String params = "";
    /**
     * isLandscape and newActivity default to true, the other flags to false and openMode to 0, so
     * a fresh session opens in landscape in a new activity.
     */
    private boolean isLandscape = true;
    private boolean newActivity = true;
    private boolean isForce = false;
    private int openMode = 0;
    private String fallbackUrl = "";
    private String fallbackExtraParams = "";
    private boolean enableShakeReport = false;

    protected Session() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving one read without the
     * matching write shifts every later value onto the wrong field. Booleans come back as ints
     * compared with 1, so any other stored value reads as false.
     */
    protected Session(Parcel in) {
        this.moduleName = in.readString();
        this.moduleId = in.readString();
        this.debugNB = in.readInt() == 1;
        this.url = in.readString();
        this.md5 = in.readString();
        this.params = in.readString();
        this.isLandscape = in.readInt() == 1;
        this.newActivity = in.readInt() == 1;
        this.isForce = in.readInt() == 1;
        this.openMode = in.readInt();
        this.fallbackUrl = in.readString();
        this.fallbackExtraParams = in.readString();
        // Only this flag is read as a byte, matching the writeByte at the end of writeToParcel.
        this.enableShakeReport = in.readByte() == 1;
    }

    public void debugNB(boolean newSwitch) {
        this.debugNB = newSwitch;
    }

    public void enableShakeReport(boolean newSwitch) {
        this.enableShakeReport = newSwitch;
    }

    public void fallbackExtraParams(@NonNull String newFallbackExtraParams) {
        this.fallbackExtraParams = newFallbackExtraParams;
    }

    public void fallbackUrl(@NonNull String newFallbackUrl) {
        this.fallbackUrl = newFallbackUrl;
    }

    public void isForce(boolean newSwitch) {
        this.isForce = newSwitch;
    }

    public void isLandscape(boolean newSwitch) {
        this.isLandscape = newSwitch;
    }

    public void isNewActivity(boolean newSwitch) {
        this.newActivity = newSwitch;
    }

    public void md5(@NonNull String newMd5) {
        this.md5 = newMd5;
    }

    public void moduleId(@NonNull String newId) {
        this.moduleId = newId;
    }

    public void moduleName(@NonNull String newName) {
        this.moduleName = newName;
    }

    public void openMode(int newMode) {
        this.openMode = newMode;
    }

    public void params(@NonNull String newParams) {
        this.params = newParams;
    }

    /**
     * Defaults to the module id, so a session with moduleId "abc" reports path "abc" unless a
     * subclass overrides this.
     */
    public String pathId() {
        return moduleId();
    }

    public void url(@NonNull String newUrl) {
        this.url = newUrl;
    }

    /**
     * Returns 0 because the parcelled fields are only strings and numbers, with no file
     * descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public boolean debugNB() {
        return this.debugNB;
    }

    public boolean enableShakeReport() {
        return this.enableShakeReport;
    }

    @NonNull
    public String fallbackExtraParams() {
        return this.fallbackExtraParams;
    }

    @NonNull
    public String fallbackUrl() {
        return this.fallbackUrl;
    }

    public boolean isForce() {
        return this.isForce;
    }

    public boolean isLandscape() {
        return this.isLandscape;
    }

    public boolean isNewActivity() {
        return this.newActivity;
    }

    @NonNull
    public String md5() {
        return this.md5;
    }

    public String moduleId() {
        return this.moduleId;
    }

    public String moduleName() {
        return this.moduleName;
    }

    public int openMode() {
        return this.openMode;
    }

    @NonNull
    public String params() {
        return this.params;
    }

    /**
     * Lists every field, including URLs and params, in the same order as the parcel layout.
     */
    public String toString() {
        return "Session{moduleName='" + this.moduleName + '\'' + ", moduleId='" + this.moduleId + '\'' + ", debugNB=" + this.debugNB + ", url='" + this.url + '\'' + ", md5='" + this.md5 + '\'' + ", params='" + this.params + '\'' + ", isLandscape=" + this.isLandscape + ", newActivity=" + this.newActivity + ", isForce=" + this.isForce + ", openMode=" + this.openMode + ", fallbackUrl='" + this.fallbackUrl + '\'' + ", fallbackExtraParams='" + this.fallbackExtraParams + '\'' + ", enableShakeReport=" + this.enableShakeReport + '}';
    }

    @NonNull
    public String url() {
        return this.url;
    }

    /**
     * The base check accepts every session; a subclass can override it to reject missing or bad
     * values.
     */
    public boolean checkValuePassed() {
        return true;
    }

    /**
     * Writes the thirteen fields in the order the Parcel constructor reads them, turning each
     * boolean into 1 or 0; flags is not used.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.moduleName);
        dest.writeString(this.moduleId);
        dest.writeInt(this.debugNB ? 1 : 0);
        dest.writeString(this.url);
        dest.writeString(this.md5);
        dest.writeString(this.params);
        dest.writeInt(this.isLandscape ? 1 : 0);
        dest.writeInt(this.newActivity ? 1 : 0);
        dest.writeInt(this.isForce ? 1 : 0);
        dest.writeInt(this.openMode);
        dest.writeString(this.fallbackUrl);
        dest.writeString(this.fallbackExtraParams);
        // Written as a byte, not an int like the other flags, so the reader must use readByte
        // here.
        dest.writeByte(this.enableShakeReport ? (byte) 1 : 0);
    }
}
