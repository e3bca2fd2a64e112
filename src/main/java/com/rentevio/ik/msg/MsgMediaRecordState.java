package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgMediaRecordState extends Message {
    public int state;
}
