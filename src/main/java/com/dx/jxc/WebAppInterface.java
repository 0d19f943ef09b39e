/*
 * Bridges page scripts in a WebView to native code: every method marked @JavascriptInterface can
 * be called from JavaScript once an instance is attached to a WebView. Most calls go to one of
 * three places: print jobs go to the BtOper instance, raw printer commands go one-to-one to its
 * blePrint field, and app actions such as payment, barcode, address book and exit go to the
 * hosting MainActivity. The class holds no state beyond the two references given to its
 * constructor.
 */
package com.dx.jxc;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface{
    Context mContext;
    BtOper btOper;

    /**
     * Casts on every call, so the constructor's context must be a MainActivity; any other Context
     * makes the MainActivity-bound methods throw ClassCastException, while the toast and printer
     * methods still work.
     */
    private MainActivity mainAty(){
        return (MainActivity)mContext;
    }

    /**
     * Package-private, so only code in com.dx.jxc can build the bridge. Every printer method
     * dereferences btOper, so it must be non-null for them to work.
     */
    WebAppInterface(Context c,BtOper btOper){
        this.mContext = c;
        this.btOper = btOper;
    }

    @JavascriptInterface
    public void showToast(String toast){
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void printSaleOrder(String jsonStr) {
        btOper.printSaleOrder(jsonStr);
    }

    @JavascriptInterface
    public void printSome(String str) {
        btOper.printSome(str);
    }

    @JavascriptInterface
    public void printTest(){
        // Calls blePrint.printSaleOrder directly with an empty string rather than going through
        // btOper.printSaleOrder.
        btOper.blePrint.printSaleOrder("");
    }

    /**
     * The cmdPrint* methods below add no checks of their own: JavaScript decides the order of
     * commands, and values such as align, edge, line space, tab positions and the strings for send
     * and sendHex pass through unchanged.
     */
    @JavascriptInterface
    public void cmdPrintInit(){
        btOper.blePrint.cmdInit();
    }
    @JavascriptInterface
    public void cmdPrintNormalFont(){
        btOper.blePrint.cmdNormalFont();
    }
    @JavascriptInterface
    public void cmdPrintCompressFont() {
        btOper.blePrint.cmdCompressFont();
    }
    @JavascriptInterface
    public void cmdPrintFontSizeNormal() {
        btOper.blePrint.cmdFontSizeNormal();
    }
    @JavascriptInterface
    public void cmdPrintFontSizeDblHighWidth() {
        btOper.blePrint.cmdFontSizeDblHighWidth();
    }
    @JavascriptInterface
    public void cmdPrintFontSizeDblHigh() {
        btOper.blePrint.cmdFontSizeDblHigh();
    }
    @JavascriptInterface
    public void cmdPrintFontSizeDblWidth() {
        btOper.blePrint.cmdFontSizeDblWidth();
    }
    @JavascriptInterface
    public void cmdPrintFontBoldCancel() {
        btOper.blePrint.cmdFontBoldCancel();
    }
    @JavascriptInterface
    public void cmdPrintFontBold() {
        btOper.blePrint.cmdFontBold();
    }
    @JavascriptInterface
    public void cmdPrintCancelFontUnderline() {
        btOper.blePrint.cmdCancelFontUnderline();
    }
    @JavascriptInterface
    public void cmdPrintFontUnderline1() {
        btOper.blePrint.cmdFontUnderline1();
    }
    @JavascriptInterface
    public void cmdPrintFontUnderline2() {
        btOper.blePrint.cmdFontUnderline2();
    }
    @JavascriptInterface
    public void cmdPrintLF() {
        btOper.blePrint.cmdLF();
    }
    @JavascriptInterface
    public void cmdPrintTab() {
        btOper.blePrint.cmdTab();
    }
    @JavascriptInterface
    public void cmdPrintDownPoints(byte n) {
        btOper.blePrint.cmdDownPoints(n);
    }
    @JavascriptInterface
    public void cmdPrintDownLines(byte n) {
        btOper.blePrint.cmdDownLines(n);
    }
    @JavascriptInterface
    public void cmdPrintSetPosition(int position) {
        btOper.blePrint.cmdSetPosition(position);
    }
    @JavascriptInterface
    public void cmdPrintSetTabPosition(byte[] setPosition) {
        btOper.blePrint.cmdSetTabPosition(setPosition);
    }
    @JavascriptInterface
    public void cmdPrintSetLineSpace(boolean defalt,byte spaceN) {
        btOper.blePrint.cmdSetLineSpace(defalt,spaceN);
    }
    @JavascriptInterface
    public void cmdPrintSetCharSpace(byte spaceN) {
        btOper.blePrint.cmdSetCharSpace(spaceN);
    }
    @JavascriptInterface
    public void cmdPrintSetAlign(int align) {
        btOper.blePrint.cmdSetAlign(align);
    }
    @JavascriptInterface
    public void cmdPrintSetLeftEdge(int edge) {
        btOper.blePrint.cmdSetLeftEdge(edge);
    }
    @JavascriptInterface
    public void cmdPrintSend(String strData) {
        btOper.blePrint.send(strData);
    }
    @JavascriptInterface
    public void cmdPrintSendHex(String strData) {
        btOper.blePrint.sendHex(strData);
    }

    @JavascriptInterface
    public void wxPay(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign){
        // The toast shows all five values, sign included, before they are forwarded in the same
        // order to MainActivity.wxPayTest.
        Toast.makeText(mContext, "partnerId:" + partnerId + "\nprepayId:" + prepayId + "\nnonceStr:" + nonceStr + "\ntimeStamp:" + timeStamp + "\nsign:" + sign, Toast.LENGTH_SHORT).show();
        mainAty().wxPayTest(partnerId,prepayId,nonceStr,timeStamp,sign);
    }

    /**
     * The page gets this value as the call's return value, unlike getBarcode and getAddressBook,
     * which return nothing.
     */
    @JavascriptInterface
    public String getPhoneUUID() {
        return mainAty().getOnlyCode();
    }

    /**
     * Only the callback name is passed on, unchanged, to MainActivity.getBarcode; getAddressBook
     * below works the same way.
     */
    @JavascriptInterface
    public void getBarcode(String callback) {
        mainAty().getBarcode(callback);
    }

    @JavascriptInterface
    public void exitApp() {
        mainAty().exitApp();
    }

    @JavascriptInterface
    public void printSet() {
        mainAty().printSet();
    }

    @JavascriptInterface
    public void disconnectPrint() {
        btOper.disconnectDevice();
    }

    @JavascriptInterface
    public void autoSetPrint() {
        btOper.autoSetPrint();
    }

    @JavascriptInterface
    public void preparePrint() {
        btOper.preparePrint();
    }

    @JavascriptInterface
    public void openBluetooth(){
        btOper.openBluetooth();
    }

    @JavascriptInterface
    public void getAddressBook(String callback) {
        mainAty().getAddressBook(callback);
    }

    @JavascriptInterface
    /**
     * 供js调用，判断是否是Android设备
     */
    public boolean getIsAndroid() {
        // Always true, so a page can tell that it runs inside this Android bridge.
        return true;
    }

    /**
     * The array is passed to btOper.batchPrint as given, with no length or null checks.
     */
    @JavascriptInterface
    public void batchPrint(String[] parameters) {
        btOper.batchPrint(parameters);
    }

    @JavascriptInterface
    public void openPosApp() {
        mainAty().openPosApp();
    }
}
