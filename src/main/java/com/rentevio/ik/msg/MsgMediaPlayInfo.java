package com.rentevio.ik.msg;

import com.remote.net.message.Message;

/** Position and duration are in microseconds. */
public class MsgMediaPlayInfo extends Message {
    public long position;
    public long duration;
    public boolean canSeek;
    public boolean canPause;
}
