/*
 * Keeps a saved device address and a merchant number as strings in the private SharedPreferences
 * file "BLUETOOTHDEVICE", under the keys "deviceaddr" and "merchantno". One Editor is made in the
 * constructor and reused, and each write calls commit(), which saves synchronously.
 */
package com.dx.jxc.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

public class OperFile {
    private Context mActivity =null;
    SharedPreferences preferences; //用来记录数据
    SharedPreferences.Editor editor;
    public OperFile(Context c)
    {
        mActivity = c;
        preferences =c.getSharedPreferences("BLUETOOTHDEVICE", Context.MODE_PRIVATE);
        editor = preferences.edit();// 获取编辑器
    }

    public void writeFile(String writestr) throws IOException {
        try {
            editor.putString("deviceaddr", writestr);//添加或者修改
            editor.commit();

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String readFile() throws IOException {
        String res= "";
        try{
            // Gives null, not "", when no address has been saved; the "" start value is returned
            // only if getString throws.
            res = preferences.getString("deviceaddr", null);

        }
        catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public void writeMerchantNo(String merchantNo) throws IOException {
        editor.putString("merchantno", merchantNo);
        editor.commit();
    }

    /**
     * 没有保存商户号时返回 ""
     */
    public String readMerchantNo() throws IOException {
        return preferences.getString("merchantno", "");
    }
}
