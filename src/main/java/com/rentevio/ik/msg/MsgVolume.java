package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgVolume extends Message {
    public int volume;
}
