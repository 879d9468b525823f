/*
 * Sends form-encoded parameters as an HTTP POST on a background thread and turns the server's
 * reply into a message for the player. Callers build the body with clearParams and addParam, then
 * call start2, which runs run on a new thread. run posts the body, reads the reply into result,
 * takes the text after "status=" up to the next carriage return, and replaces result with the
 * message for that code. Every outcome sets the static ready flag, and only codes 1300 and 1301
 * set success.
 */
package app.game;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.solvotix.ChessGame;

public final class OrderRequest implements Runnable {

	private static final String url = "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
	public boolean success;
	public static boolean ready = true;
	private String params;
	private String result;
	private int responseCode;
	private String lastResult;
	/**
	 * Returns at once, so result and success can only be read after run finishes; because run is
	 * synchronized, two starts on one instance run one after the other.
	 */
	public void start2() { // 启动异步线程
		new Thread(this).start();
	}

	/**
	 * Throws NumberFormatException for non-numeric text, which falls into run's outer catch.
	 */
	private static int parseInt(String string) {
		Integer integer = Integer.valueOf(string);
		return integer.intValue();
	}

	public String getResult() {
		return this.result;
	}

	/**
	 * 添加请求参数
	 */
	public void addParam(String name, String value) {
		// params starts as null, so clearParams must be called before the first addParam; for
		// example, adding a=1 and then b=2 gives "a=1&b=2".
		if (!params.equals(""))
			params += "&";
		params += (name + "=" + value);
	}

	/**
	 * 清除已添加的请求参数
	 */
	public void clearParams() {
		params = "";
	}

	/**
	 * 对指定的url发起post请求
	 */
	public synchronized void run() {
		result = "";
		HttpConnection hc = null;
		DataOutputStream dos = null;
		InputStream is = null;
		// GameCanvas.active is cleared before any network work starts.
		GameCanvas.active = false;
		try {
			hc = (HttpConnection) Connector.open(url);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("X-Online-Host", "billing.example");
			hc.setRequestProperty("Accept", "*/*");
			hc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			byte[] buffer = this.params.toString().getBytes();
			hc.setRequestProperty("Content-Length",
					Integer.toString(buffer.length));
			dos = hc.openDataOutputStream();
			dos.write(buffer);
			dos.close();
			responseCode = hc.getResponseCode();

			if (responseCode == HttpConnection.HTTP_OK) {
				is = hc.openInputStream();
				// getLength is -1 when the server sends no length, so result then stays empty.
				int len = (int) hc.getLength();
				if (len > 0) {
					byte[] buf = new byte[len];
					is.read(buf);
					result = new String(buf);
				}
			} else {
				result = "1"; // HTTP 响应码不是 200
			}
		} catch (Exception e) {
			System.out.println("error" + e.getMessage());
			responseCode = -1;
			result = "2"; // 请求异常
		} finally {
			try {
				if (hc != null)
					hc.close();
				if (dos != null)
					dos.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		// The raw reply is kept for the catch message; for example, result "1" has no "status=",
		// so substring(6) throws and the message shows code 1.
		lastResult = result;
		try {
			result.substring(result.indexOf("hRet=") + 5);
			// For a body containing "status=1301\r\n" this yields "1301"; without a following
			// "\r", substring throws and the catch reports failure.
			String resultcode = result.substring(result.indexOf("status=") + 7);
			resultcode = resultcode.substring(0, resultcode.indexOf("\r"));
			String str = resultcode.trim();
			if (str.trim().equals("1300")) {
				success = false;
				ready = true;
				result = "您已购买成功，本次激活扣费8元,请继续游戏。（状态码：1300）";
			} else if (str.trim().equals("1301")) { // 成功
				ready = true;
				success = true;
				result = "激活成功，本次激活不扣费，请继续游戏。（状态码：1301）";
			} else if (str.trim().equals("1312")) { // 套餐错误
				ready = true;
				result = "用户请求消费业务所属的套餐不存在订购关系（状态码：1312）";
			} else if (str.trim().equals("1316")) { // 无关系
				ready = true;
				result = "用户不存在该套餐订购关系（状态码：1316）";
			} else if (str.trim().equals("115")) { // 点播未订购
				ready = true;
				result = "您还没有订购本业务，请先订购（状态码：115）";
			} else if (str.trim().equals("118")) { // 已订购
				ready = true;
				result = "您已经订购本业务（状态码：118）";
			} else if (str.trim().equals("139")) { // 点播号码错误
				ready = true;
				result = "您的手机号码无法使用本业务（状态码：139）";
			} else if (str.trim().equals("140")) { // 点播未订购
				ready = true;
				result = "您没有点播本业务（状态码：140）";
			} else if (str.trim().equals("141")) { // 点播号码错误
				ready = true;
				result = "您的手机号码无法使用本业务（状态码：141）";
			} else if (str.trim().equals("1832")) {
				ready = true;
				result = "此业务未上线，敬请期待（状态码：1832）";
			} else if (str.trim().equals("1836")) {
				ready = true;
				result = "此业务代测试（状态码：1836）";
			} else if (str.trim().equals("1874")) {
				ready = true;
				result = "您的手机号码无法使用本业务（状态码：1874）";
			} else if (str.trim().equals("1875")) {
				ready = true;
				result = "无法获取您的手机号，请稍候再试（状态码：1875）";
			} else if (str.trim().equals("1877")) {
				ready = true;
				result = "请使用手机访问（状态码：1877）";
			} else if (parseInt((str)) >= 9000) { // 平台错误

				ready = true;
				result = "系统繁忙,现在无法使用,请您稍后再试（状态码：" + parseInt((str)) + "）";
			} else {
				ready = true;
				result = "激活失败（状态码：" + str + "），请返回重试";
			}
		} catch (Exception e) {

			ready = true;
			result = "激活失败（状态码：" + lastResult + "），请返回重试";

		}
		((ChessGame) null).playOnceFromMenu();
	}
}
