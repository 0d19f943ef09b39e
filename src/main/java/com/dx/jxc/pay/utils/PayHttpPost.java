package com.dx.jxc.pay.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以JSON提交请求对象：execute(地址, 请求对象)，应答交给 solve
 */
public abstract class PayHttpPost extends AsyncTask<Object, Void, String> {
    private static final String TAG = "PayHttpPost";

    @Override
    protected String doInBackground(Object... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL((String) params[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(new Gson().toJson(params[1]).getBytes("UTF-8"));
            os.close();
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                answer.write(buffer, 0, len);
            }
            is.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "请求失败: " + params[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            solve(result);
        }
    }

    public abstract void solve(String result);
}
