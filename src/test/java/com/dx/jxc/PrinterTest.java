/*
 * Exercises the app's Bluetooth receipt-printer flow under Robolectric: picking and bonding a
 * printer in SelBLEActivity, sending text, hex and ESC/POS commands from TestPrintActivity, and
 * driving the printer through the page's JavaScript bridge named "Android". setUp turns the shadow
 * adapter on, registers one bonded device "PT-58" at ADDR and creates an RFCOMM socket for it.
 * Each test then checks what reached that socket through printed(), and the saved printer address
 * through saved(). Expected output is written as lowercase hex, with text encoded in GBK by hex().
 */
package com.dx.jxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dx.jxc.bleprint.SelBLEActivity;
import com.dx.jxc.bleprint.TestPrintActivity;
import com.dx.jxc.common.Hex;
import com.dx.jxc.common.OperFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * Address of the one bonded printer; it is also the value expected in the "deviceAddress"
     * extra and in the saved file.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice printer;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        // Tests that need Bluetooth off turn the adapter off themselves after this.
        shadowOf(adapter).setEnabled(true);
        printer = device(ADDR, "PT-58", BluetoothDevice.BOND_BONDED);
        // The only bonded device at the start, so a search lists exactly one bonded entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The tests read the output sink of this socket to see what the app printed.
        socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Builds a remote device whose name and bond state are set through its shadow, so the app sees
     * them as real device data.
     */
    private BluetoothDevice device(String address, String name, int bond) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    /** The bytes that reached the printer's socket since the last call, as hex. */
    private String printed() throws IOException {
        // Reads exactly the available bytes, which drains the sink: each call returns only what
        // was written since the previous call, and "" when nothing was.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        sink.read(data);
        return new String(Hex.encodeHex(data));
    }

    /**
     * The expectations assume the app writes text as GBK bytes, so "商品A\n" is compared byte for
     * byte in that encoding.
     */
    private static String hex(String text) throws IOException {
        return new String(Hex.encodeHex(text.getBytes("GBK")));
    }

    /**
     * The printer address the app stored: ADDR after a successful choice, "" after a failed
     * connection.
     */
    private static String saved() throws IOException {
        return new OperFile(RuntimeEnvironment.getApplication()).readFile();
    }

    /**
     * Runs the tasks posted to the main looper, so list adapters update after the discovery
     * broadcasts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAPrinterSearchesBondsTestsAndSaves() throws IOException {
        MainActivity main = AppStartTest.startMain();
        // The bridge is the object the main activity registered on its WebView under the name
        // "Android"; the page's calls are made on it directly.
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("Android");
        bridge.printSet();
        assertEquals(SelBLEActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Unlike printSet, this path starts the chooser for a result, under
        // SETPRINTGONEXT_RESULTCODE.
        main.setPrintToNext();
        assertEquals(MainActivity.SETPRINTGONEXT_RESULTCODE, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // Turned off before the activity is built, so the switch starts unchecked.
        shadowOf(adapter).setEnabled(false);
        SelBLEActivity sel = Robolectric.buildActivity(SelBLEActivity.class).setup().get();
        Switch sw = (Switch) sel.findViewById(R.id.switchBLE);
        assertFalse(sw.isChecked());
        sw.setChecked(true);
        // Checking the switch is expected to ask the system to enable Bluetooth; lines below play
        // the user's consent by enabling the adapter and returning RESULT_OK.
        IntentForResult enable = shadowOf(sel).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(sel).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Unchecking is expected to turn the adapter off; it is turned back on for the search.
        sw.setChecked(false);
        assertFalse(adapter.isEnabled());
        shadowOf(adapter).setEnabled(true);

        ListView bonded = (ListView) sel.findViewById(R.id.bondBleDevices);
        ListView unbonded = (ListView) sel.findViewById(R.id.unbondBleDevices);
        sel.findViewById(R.id.tvSearch).performClick();
        assertEquals(1, bonded.getAdapter().getCount());
        // Discovery is simulated by broadcasts: start, one found device, finish.
        sel.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice other = device("66:77:88:99:AA:BB", "Other", BluetoothDevice.BOND_NONE);
        // Makes createBond on this device succeed, so tapping it can bond.
        shadowOf(other).setCreatedBond(true);
        sel.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        sel.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(1, unbonded.getAdapter().getCount());
        // Bonding moves the device between lists: bonded goes from 1 to 2 and unbonded from 1 to
        // 0.
        shadowOf(unbonded).performItemClick(0);
        assertEquals(2, bonded.getAdapter().getCount());
        assertEquals(0, unbonded.getAdapter().getCount());

        // A long press on the first bonded device opens the test-print screen with its address.
        bonded.getOnItemLongClickListener().onItemLongClick(bonded, null, 0, 0);
        assertEquals(ADDR, shadowOf(sel).getNextStartedActivity().getStringExtra("deviceAddress"));
        // A short tap is expected to save ADDR, show a success toast and close the chooser.
        shadowOf(bonded).performItemClick(0);
        assertEquals(ADDR, saved());
        assertEquals("打印机 PT-58 配置成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(sel.isFinishing());
    }

    @Test
    public void testScreenSendsTextHexCommandsAndSaleOrder() throws IOException {
        ActivityController<TestPrintActivity> controller = Robolectric.buildActivity(TestPrintActivity.class,
                new Intent().putExtra("deviceAddress", ADDR)).setup();
        TestPrintActivity test = controller.get();
        assertEquals("PT-58", ((TextView) test.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals("连接成功！", ((TextView) test.findViewById(R.id.tvConnectState)).getText().toString());

        ((EditText) test.findViewById(R.id.etPrintData)).setText("商品A");
        test.findViewById(R.id.btnSend).performClick();
        // Send appends a newline to the typed text.
        assertEquals(hex("商品A\n"), printed());
        ((EditText) test.findViewById(R.id.etCmdText)).setText("1B 61 01");
        test.findViewById(R.id.btnCommond2).performClick();
        // Spaced hex text "1B 61 01" is sent as the three bytes 1b 61 01.
        assertEquals("1b6101", printed());
        test.findViewById(R.id.btnCommond).performClick();
        // Index 7 in the command list is expected to send ESC E 1 (bold on).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        assertEquals("1b4501", printed());
        test.findViewById(R.id.btnPrintSale).performClick();
        // Sale order: ESC @ init, centre, bold, double size (GS ! 0x11), the title, then size,
        // bold and alignment reset, the text in the edit box with a newline, and ESC d 3 to feed
        // three lines.
        assertEquals("1b40" + "1b6101" + "1b4501" + "1d2111" + hex("销售单\n") + "1d2100" + "1b4500" + "1b6100"
                + hex("商品A\n") + "1b6403", printed());

        // Destroying the screen is expected to close its printer connection.
        controller.destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void pagePreparesThePrinterAndPrints() throws IOException {
        // Bluetooth off, so preparePrint first requests enabling under OPENBLUETOOTH_RESULTCODE.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = AppStartTest.startMain();
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("Android");
        bridge.preparePrint();
        IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BtOper.OPENBLUETOOTH_RESULTCODE, enable.requestCode);
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelBLEActivity.class.getName(), choose.intent.getComponent().getClassName());
        // Writing ADDR here plays the user's choice; even with RESULT_CANCELED the app is expected
        // to connect to the saved printer.
        new OperFile(main).writeFile(ADDR);
        shadowOf(main).receiveResult(choose.intent, Activity.RESULT_CANCELED, null);
        assertEquals("打印机 PT-58 连接成功！", ShadowToast.getTextOfLatestToast());

        // Entries are "hex@…" or "text@…"; output is expected to stop at the entry with no "@", so
        // "hex@ZZ" and "text@never" never print. Text entries get no newline.
        bridge.batchPrint(new String[]{"hex@1B40", "text@合计:10元", "no at sign", "hex@ZZ", "text@never"});
        assertEquals("1b40" + hex("合计:10元"), printed());
        bridge.printSome("ab");
        bridge.printSaleOrder("单号:1");
        assertEquals("单号:1", ShadowToast.getTextOfLatestToast());
        bridge.printTest();
        String head = "1b40" + "1b6101" + "1b4501" + "1d2111" + hex("销售单\n") + "1d2100" + "1b4500" + "1b6100";
        assertEquals(hex("ab") + head + hex("单号:1\n") + "1b6403" + head + "0a1b6403", printed());

        bridge.cmdPrintInit();
        bridge.cmdPrintNormalFont();
        bridge.cmdPrintCompressFont();
        bridge.cmdPrintFontSizeNormal();
        bridge.cmdPrintFontSizeDblHighWidth();
        bridge.cmdPrintFontSizeDblHigh();
        bridge.cmdPrintFontSizeDblWidth();
        bridge.cmdPrintFontBoldCancel();
        bridge.cmdPrintFontBold();
        bridge.cmdPrintCancelFontUnderline();
        bridge.cmdPrintFontUnderline1();
        bridge.cmdPrintFontUnderline2();
        bridge.cmdPrintLF();
        bridge.cmdPrintTab();
        bridge.cmdPrintDownPoints((byte) 5);
        bridge.cmdPrintDownLines((byte) 2);
        // Positions are little-endian: 300 = 0x012C gives 1b24 2c01, and 260 = 0x0104 gives 1d4c
        // 0401.
        bridge.cmdPrintSetPosition(300);
        // The tab list 8, 16 is sent as 1b44 08 10 followed by a 00 terminator.
        bridge.cmdPrintSetTabPosition(new byte[]{8, 16});
        // true selects the default spacing (1b32) and ignores the byte; false with 40 sends 1b33
        // 28.
        bridge.cmdPrintSetLineSpace(true, (byte) 0);
        bridge.cmdPrintSetLineSpace(false, (byte) 40);
        bridge.cmdPrintSetCharSpace((byte) 2);
        bridge.cmdPrintSetAlign(2);
        bridge.cmdPrintSetLeftEdge(260);
        bridge.cmdPrintSend("ok");
        bridge.cmdPrintSendHex("0A");
        assertEquals("1b40" + "1b4d00" + "1b4d01" + "1d2100" + "1d2111" + "1d2101" + "1d2110" + "1b4500" + "1b4501"
                + "1b2d00" + "1b2d01" + "1b2d02" + "0a" + "09" + "1b4a05" + "1b6402" + "1b242c01" + "1b44081000"
                + "1b32" + "1b3328" + "1b2002" + "1b6102" + "1d4c0401" + "6f6b" + "0a", printed());

        bridge.disconnectPrint();
        assertFalse(socket.isConnected());
        // After a disconnect, a failing reconnect is expected to print nothing, clear the saved
        // address and reopen the chooser.
        shadowOf(socket).setConnectException(new IOException("out of range"));
        bridge.batchPrint(new String[]{"text@x"});
        assertEquals("", printed());
        assertEquals("", saved());
        assertEquals(SelBLEActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void autoSetPrintConnectsTheSavedPrinter() throws IOException {
        MainActivity main = AppStartTest.startMain();
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("Android");
        new OperFile(main).writeFile(ADDR);
        // autoSetPrint connects to the saved printer with no screen shown, so the following init
        // reaches the socket.
        bridge.autoSetPrint();
        bridge.cmdPrintInit();
        assertEquals("1b40", printed());
        // Expected to start the enable request even though setUp left the adapter on.
        bridge.openBluetooth();
        assertEquals(BtOper.OPENBLUETOOTH_RESULTCODE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
