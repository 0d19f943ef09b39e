package com.dx.jxc.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加密
 */
public class Des3Utils {
    private static final String ALGORITHM = "DESede";
    // 24字节密钥
    private static final byte[] KEY = "dxjxc-only-code-3des-key".getBytes();

    /**
     * 3DES加密，失败时返回null
     */
    public static byte[] encryptMode(byte[] src) {
        try {
            SecretKey deskey = new SecretKeySpec(KEY, ALGORITHM);
            Cipher c1 = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            return c1.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
