package com.jiangdg.usbcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Bitmap 工具类
 */
public class BitmapUtils {
    /**
     * 通过路径转换为bitmap
     */
    public static Bitmap getBitmapPath(String path) {
        // decodeFile returns null when the file cannot be decoded as an image, and bitmap2Byte
        // then returns null.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 通过转换bitmap转换为字节数组
     */
    public static byte[] bitmap2Byte(Bitmap bm, Bitmap.CompressFormat type) {
        // 先创建字节数组或者流，在调用bitmap.compress（）将资源转换成字节数组或者流
        // 可选JPEG、PNG  不同格式的图片对应不同的 type
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the maximum for JPEG. PNG is lossless and ignores this value.
        bm.compress(type, 100, baos);

        return baos.toByteArray();
    }

    /**
     * 把字节数组转换成字符串格式的base64
     */
    public static String byte2Base64(final byte[] input) {
        if (input == null) {
            return null;
        }
        // Base64.DEFAULT wraps the output with line breaks, so long results contain newlines.
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    /**
     * 通过文件路径转化成base64格式字符串
     *
     * @param pathValue  文件路径
     */
    public static String imagePath2Base64(String pathValue) {
        boolean isExists = new File(pathValue).exists();
        if (isExists) {
            // A file that exists but is not a decodable image gives null.
            return byte2Base64(bitmap2Byte(getBitmapPath(pathValue), Bitmap.CompressFormat.JPEG));
        } else {
            // A missing path gives an empty string, never null.
            return "";
        }
    }
}
