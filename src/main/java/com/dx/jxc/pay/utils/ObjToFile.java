package com.dx.jxc.pay.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * 把对象序列化保存到应用文件目录
 */
public class ObjToFile {
    public static final String FILE_NAME = "order.obj";
    private Context mContext;

    public ObjToFile(Context context) {
        mContext = context;
    }

    public boolean writeObject(Object obj) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), FILE_NAME)));
            out.writeObject(obj);
            out.close();
            return true;
        } catch (Exception e) {
            Log.e("ObjToFile", "保存失败", e);
            return false;
        }
    }
}
