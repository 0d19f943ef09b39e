package com.dx.jxc.bleprint;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.dx.jxc.common.Hex;

import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙ESC/POS打印机：经SPP连接，发送文本（GBK）、十六进制数据和ESC/POS指令
 */
public class BlePrint {
    private static final String TAG = "BlePrint";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String CHARSET = "GBK";
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private Context context;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;

    public BlePrint(Context context, String address) {
        this.context = context;
        setBluetoothDevice(address);
    }

    public void setBluetoothDevice(String address) {
        device = (address == null || "".equals(address)) ? null : bluetoothAdapter.getRemoteDevice(address);
    }

    public String getDeviceName() {
        return device == null ? "" : device.getName();
    }

    /**
     * 连接打印机，成功返回true
     */
    public boolean connect() {
        if (device == null) {
            return false;
        }
        try {
            bluetoothAdapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "连接失败: " + device.getAddress(), e);
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "断开失败", e);
        }
        socket = null;
        outputStream = null;
    }

    public boolean isConnected() {
        return socket != null && outputStream != null && socket.isConnected();
    }

    /**
     * 打印前检查：蓝牙打开且打印机仍在连接中
     */
    public boolean checkPrinter() {
        return bluetoothAdapter.isEnabled() && isConnected();
    }

    public boolean sendBytes(byte[] data) {
        if (outputStream == null) {
            return false;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "发送失败", e);
            return false;
        }
    }

    public boolean send(String data) {
        try {
            return sendBytes(data.getBytes(CHARSET));
        } catch (Exception e) {
            Log.e(TAG, "编码失败", e);
            return false;
        }
    }

    public boolean sendHex(String hex) {
        try {
            return sendBytes(Hex.str2Bytes(hex));
        } catch (Exception e) {
            Log.e(TAG, "十六进制数据有误: " + hex, e);
            return false;
        }
    }

    /**
     * 打印销售单：标题居中加粗倍高倍宽，内容左对齐，最后走纸
     */
    public boolean printSaleOrder(String content) {
        return cmdInit()
                && cmdSetAlign(1) && cmdFontBold() && cmdFontSizeDblHighWidth()
                && send("销售单\n")
                && cmdFontSizeNormal() && cmdFontBoldCancel() && cmdSetAlign(0)
                && send(content + "\n")
                && cmdDownLines((byte) 3);
    }

    /**
     * 让用户选一条指令并发送
     */
    public void selectCommand() {
        final String[] names = {"初始化", "正常字体", "压缩字体", "正常大小", "倍高倍宽", "倍高", "倍宽",
                "加粗", "取消加粗", "下划线1", "下划线2", "取消下划线", "换行", "走纸3行", "左对齐", "居中", "右对齐"};
        new AlertDialog.Builder(context).setTitle("选择指令").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: cmdInit(); break;
                    case 1: cmdNormalFont(); break;
                    case 2: cmdCompressFont(); break;
                    case 3: cmdFontSizeNormal(); break;
                    case 4: cmdFontSizeDblHighWidth(); break;
                    case 5: cmdFontSizeDblHigh(); break;
                    case 6: cmdFontSizeDblWidth(); break;
                    case 7: cmdFontBold(); break;
                    case 8: cmdFontBoldCancel(); break;
                    case 9: cmdFontUnderline1(); break;
                    case 10: cmdFontUnderline2(); break;
                    case 11: cmdCancelFontUnderline(); break;
                    case 12: cmdLF(); break;
                    case 13: cmdDownLines((byte) 3); break;
                    default: cmdSetAlign(which - 14); break;
                }
            }
        }).show();
    }

    /** ESC @ 初始化打印机 */
    public boolean cmdInit() {
        return sendBytes(new byte[]{ESC, 0x40});
    }

    /** ESC M 0 标准字体 */
    public boolean cmdNormalFont() {
        return sendBytes(new byte[]{ESC, 0x4D, 0});
    }

    /** ESC M 1 压缩字体 */
    public boolean cmdCompressFont() {
        return sendBytes(new byte[]{ESC, 0x4D, 1});
    }

    /** GS ! 0 正常大小 */
    public boolean cmdFontSizeNormal() {
        return sendBytes(new byte[]{GS, 0x21, 0x00});
    }

    /** GS ! 0x11 倍高倍宽 */
    public boolean cmdFontSizeDblHighWidth() {
        return sendBytes(new byte[]{GS, 0x21, 0x11});
    }

    /** GS ! 0x01 倍高 */
    public boolean cmdFontSizeDblHigh() {
        return sendBytes(new byte[]{GS, 0x21, 0x01});
    }

    /** GS ! 0x10 倍宽 */
    public boolean cmdFontSizeDblWidth() {
        return sendBytes(new byte[]{GS, 0x21, 0x10});
    }

    /** ESC E 0 取消加粗 */
    public boolean cmdFontBoldCancel() {
        return sendBytes(new byte[]{ESC, 0x45, 0});
    }

    /** ESC E 1 加粗 */
    public boolean cmdFontBold() {
        return sendBytes(new byte[]{ESC, 0x45, 1});
    }

    /** ESC - 0 取消下划线 */
    public boolean cmdCancelFontUnderline() {
        return sendBytes(new byte[]{ESC, 0x2D, 0});
    }

    /** ESC - 1 一点粗下划线 */
    public boolean cmdFontUnderline1() {
        return sendBytes(new byte[]{ESC, 0x2D, 1});
    }

    /** ESC - 2 两点粗下划线 */
    public boolean cmdFontUnderline2() {
        return sendBytes(new byte[]{ESC, 0x2D, 2});
    }

    /** LF 换行 */
    public boolean cmdLF() {
        return sendBytes(new byte[]{0x0A});
    }

    /** HT 跳到下一个制表位 */
    public boolean cmdTab() {
        return sendBytes(new byte[]{0x09});
    }

    /** ESC J n 走纸n点 */
    public boolean cmdDownPoints(byte n) {
        return sendBytes(new byte[]{ESC, 0x4A, n});
    }

    /** ESC d n 走纸n行 */
    public boolean cmdDownLines(byte n) {
        return sendBytes(new byte[]{ESC, 0x64, n});
    }

    /** ESC $ nL nH 绝对打印位置 */
    public boolean cmdSetPosition(int position) {
        return sendBytes(new byte[]{ESC, 0x24, (byte) (position & 0xFF), (byte) ((position >> 8) & 0xFF)});
    }

    /** ESC D n1...nk NUL 设置制表位 */
    public boolean cmdSetTabPosition(byte[] positions) {
        byte[] data = new byte[positions.length + 3];
        data[0] = ESC;
        data[1] = 0x44;
        System.arraycopy(positions, 0, data, 2, positions.length);
        data[data.length - 1] = 0;
        return sendBytes(data);
    }

    /** ESC 2 默认行距，ESC 3 n 行距n点 */
    public boolean cmdSetLineSpace(boolean defaultSpace, byte n) {
        return defaultSpace ? sendBytes(new byte[]{ESC, 0x32}) : sendBytes(new byte[]{ESC, 0x33, n});
    }

    /** ESC SP n 字符右间距 */
    public boolean cmdSetCharSpace(byte n) {
        return sendBytes(new byte[]{ESC, 0x20, n});
    }

    /** ESC a n 对齐：0左 1中 2右 */
    public boolean cmdSetAlign(int align) {
        return sendBytes(new byte[]{ESC, 0x61, (byte) align});
    }

    /** GS L nL nH 左边距 */
    public boolean cmdSetLeftEdge(int edge) {
        return sendBytes(new byte[]{GS, 0x4C, (byte) (edge & 0xFF), (byte) ((edge >> 8) & 0xFF)});
    }
}
