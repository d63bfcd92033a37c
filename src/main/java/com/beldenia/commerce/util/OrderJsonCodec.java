/*
 * Turns objects into JSON strings for storage with an AVObject, gzip-compressed when possible, and
 * parses such strings back into lists. Compressed data travels as an ISO-8859-1 string so each
 * byte survives as one character. The AVObject's encode field records whether compression
 * happened.
 */
package com.beldenia.commerce.util;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class OrderJsonCodec {

    public static String encodeCompressed(Object object, AVObject avObject) {
        String json = JSONObject.toJSONString(object);
        try {
            // On failure the plain JSON is returned with encode cleared, so readers must check
            // encode before choosing parseList's isCompressed.
            String compressed = gzipCompress(json);
            // 使用压缩编码
            avObject.put("encode", "zip");
            return compressed;
        } catch (IOException e) {
            e.printStackTrace();
            // 出现异常不影响流程
            avObject.put("encode", "");
            return json;
        }
    }

    public static List parseList(String text, Class clazz, boolean isCompressed) {
        try {
            if (isCompressed) {
                text = gzipDecompress(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.showShortToast("解析错误");
            // Failed decompression shows a toast and returns null rather than throwing.
            return null;
        }
        return JSONObject.parseArray(text, clazz);
    }

    public static String gzipCompress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 使用默认缓冲区大小创建新的输出流
        GZIPOutputStream gzipStream = new GZIPOutputStream(out);
        // Text is encoded with the platform default charset, which gzipDecompress matches when
        // decoding.
        gzipStream.write(str.getBytes());
        gzipStream.close();
        // ISO-8859-1 maps every byte from 0 to 255 to one character, so the compressed bytes
        // round-trip through a String.
        return out.toString("ISO-8859-1");
    }

    public static String gzipDecompress(String str) throws IOException {
     if (str == null || str.length() == 0) {
     return str;
     }
     ByteArrayOutputStream out = new ByteArrayOutputStream();
     ByteArrayInputStream in = new ByteArrayInputStream(str
     .getBytes("ISO-8859-1"));
     GZIPInputStream ginzip = new GZIPInputStream(in);
     byte[] buffer = new byte[256];
     int offset = -1;
     while ((offset = ginzip.read(buffer)) != -1) {
     out.write(buffer, 0, offset);
     }
     return out.toString();
    }
}
