package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgLiveOpen extends Message {
    public int width;
    public int height;
    public int bitrate;
    public int frameRate;
    public int pixelFormat;
    public byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }
}
