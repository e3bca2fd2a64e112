package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgLive extends Message {
    public long sessionId;
    public int action;
}
