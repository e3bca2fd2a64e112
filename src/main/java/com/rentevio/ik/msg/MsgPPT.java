package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgPPT extends Message {
    public int action;
    public int slideIndex;
    public String[] urls;
}
