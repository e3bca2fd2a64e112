package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgConfigChanged extends Message {
    public int screenWidth;
    public int screenHeight;
}
