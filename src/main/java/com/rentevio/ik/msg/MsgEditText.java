package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgEditText extends Message {
    public String content;
}
