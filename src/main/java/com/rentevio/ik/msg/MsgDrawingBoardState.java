package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgDrawingBoardState extends Message {
    public int state;
}
