/*
 * Receives the status code and message that TempusPayHelper reports back to the app.
 */
package cn.drabevo.tftmmp.plugin.lib;

public interface ITempusCallBackInfo {
	public void onCallBackInfo(int status, String message);
}
