package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgClientInfo extends Message {
    public String mac;
    public String name;
    public String platform;
    public int versionCode;
    public String versionName;
    public boolean admin;
}
