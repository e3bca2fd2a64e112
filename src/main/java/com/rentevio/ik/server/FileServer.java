/*
 * Serves files over HTTP on port 8009 from the filesystem root, and builds matching URLs for
 * absolute paths using the device's IP address.
 */
package com.rentevio.ik.server;

import android.text.TextUtils;

import com.common.util.NetworkUtil;
import com.rentevio.ik.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** 手机文件服务器 */
public class FileServer extends HttpServer {
    /** 根据文件路径生成URL */
    public static String buildFileUrl(String filePath) {
        String ip = NetworkUtil.getIpAddress(App.getInstance());
        if (ip != null) {
            if (filePath.startsWith(File.separator)) {
                // 要保持原来的斜杠特征
                String[] paths = filePath.split(File.separator);
                StringBuilder builder = new StringBuilder();
                try {
                    for (int i = 0; i < paths.length; i++) {
                        if (!TextUtils.isEmpty(paths[i])) {
                            builder.append(File.separator);
                            builder.append(URLEncoder.encode(paths[i], "UTF-8"));
                        }
                    }
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return String.format("http://%s:%d%s", ip, 8009, builder.toString());
            }
        }
        return null;
    }

    public FileServer() {
        super(8009, new File(File.separator));
    }
}
