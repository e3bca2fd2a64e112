package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgLiveData extends Message {
    public byte[] data;
    public int dataLength;
    public boolean keyFrame;

    public MsgLiveData(byte[] data, boolean keyFrame) {
        this.data = data;
        this.dataLength = data != null ? data.length : 0;
        this.keyFrame = keyFrame;
    }
}
