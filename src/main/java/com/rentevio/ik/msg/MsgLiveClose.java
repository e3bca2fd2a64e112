package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgLiveClose extends Message {
}
