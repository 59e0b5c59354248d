package com.tencent.estv.livesdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game function call across the two processes: the function's key (method), its JSON
 * parameters and optional bytes.
 */
public class IPCMessage implements Parcelable {
    public String method;
    public String param;
    public byte[] bytes;

    public IPCMessage(String method, String param, byte[] bytes) {
        this.method = method;
        this.param = param;
        this.bytes = bytes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method);
        dest.writeString(param);
        dest.writeByteArray(bytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCMessage> CREATOR = new Creator<IPCMessage>() {
        @Override
        public IPCMessage createFromParcel(Parcel in) {
            return new IPCMessage(in.readString(), in.readString(), in.createByteArray());
        }

        @Override
        public IPCMessage[] newArray(int size) {
            return new IPCMessage[size];
        }
    };
}
