package com.rentevio.ik.msg;

import com.remote.net.message.Message;

public class MsgServerInfo extends Message {
    public String name;
    public int versionCode;
    public int screenWidth;
    public int screenHeight;
    public int maxClients;
    public String platform;
    public String ftpUrl;
    public String httpUrl;
}
