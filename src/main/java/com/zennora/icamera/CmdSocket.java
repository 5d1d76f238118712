/*
 * Sends configuration commands to a networked camera and reports each outcome to a Handler.
 * sendCMD goes through the native methods of ICameraOperation, while sendCommand writes text or
 * byte commands over its own UDP socket through senddata and waits for any reply. Each call starts
 * a new thread, so results arrive only as handler messages and never as return values. A Wi-Fi
 * name change that succeeds is also saved in shared preferences. stopSocket closes the native
 * socket and the UDP socket when the object is finished.
 */
package com.zennora.icamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class CmdSocket {
	private static final String TAG = "CmdSocket";

	private DatagramSocket udpsocket = null;
	private InetAddress Inetaddress = null;
	private DatagramPacket sendpacket = null;
	private String cmdString = null;
	/**
	 * A fixed 14-byte frame that sendCommand refills before each clear-password send; all sending
	 * threads share the same array.
	 */
	private byte[] cmdBuffer = new byte[14];


	private Context context;
	private Handler handler;
	private ICameraOperation iCameraOperation;
	/**
	 * Entries take the form "width*height". The same list object is cleared and refilled on every
	 * resolution request and is passed in each message 82, so a receiver that keeps it sees later
	 * rewrites.
	 */
	private ArrayList<String> params= new ArrayList<String>();

	/*
	 * 发送命令类型
	 * 1:wifi名称修改
	 * 2:wifi密码修改
	 * 3:wifi密码清除
	 * 4:服务器重启
	 */
	public static final int CMD_SET_WIFI_NAME = 1; 			// WIFI 名称修改
	public static final int CMD_SET_WIFI_PASSWORD = 2;  	// WIFI 密码修改
	public static final int CMD_SET_WIFI_CLEAR_PASSWORD = 3;// WIFI 密码清除
	public static final int CMD_SET_REBOOT = 4;				// 服务器重启
	public static final int CMD_SET_CAMERA_RESOLUTION = 8;	// SET Camera resolution
	public static final int CMD_GET_CAMERA_RESOLUTION = 9;	// GET Camera resolution


	/**
	 * Opens the UDP socket and the native command socket, then asks for the resolution list in
	 * the background. The list arrives later as handler message 82.
	 */
	public CmdSocket(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		socketinit();
		// The native socket is opened before the resolution request below, whose worker thread
		// calls ICameraOperation.getResolution.
		ICameraOperation.iCameraInitSocket();
		sendCMD(CMD_GET_CAMERA_RESOLUTION, null, null, 0, 0, 0);
	}
	/**
	 * 发送命令
	 * @param cmdType	命令类型
	 * @param wifiName	wifi名称
	 * @param password	wifi密码
	 */
	public boolean sendCMD(final int cmdType, final String wifiName, final String password, final int frameRate, final int width, final int height) {
		// The command runs on a new thread, so the true returned at the end only means the thread
		// was started. The result arrives as message 80 when the native call returns a positive
		// value, 81 otherwise, and 82 with the list of resolutions.
		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (cmdType) {
				case CMD_SET_WIFI_NAME:
					if (ICameraOperation.sendChangeName(wifiName) > 0) {
						handler.sendEmptyMessage(80);
						// The name is saved only after the camera accepts it, so
						// getDefaultWifiName returns its fallback until the first success.
						setDefaultWifiName(wifiName);
					}  else {
						handler.sendEmptyMessage(81);
					}
					break;
				case CMD_SET_WIFI_PASSWORD:
					if (ICameraOperation.sendChangePassword(password) > 0) {
						handler.sendEmptyMessage(80);
					}  else {
						handler.sendEmptyMessage(81);
					}
					break;
				case CMD_SET_WIFI_CLEAR_PASSWORD:
					if (ICameraOperation.sendClearPassword() > 0) {
						handler.sendEmptyMessage(80);
					}  else {
						handler.sendEmptyMessage(81);
					}
					break;
				case CMD_SET_REBOOT:
					int ret = ICameraOperation.sendReboot();
					Log.d(TAG, "ret:" + ret);
					if (ret > 0) {
						handler.sendEmptyMessage(80);
					}  else {
						handler.sendEmptyMessage(81);
					}
					break;
				case CMD_SET_CAMERA_RESOLUTION:
					// Width and height are passed through, and the frame rate is always 25.
					if (ICameraOperation.sendChangeResolution(width, height, 25) > 0) {
						handler.sendEmptyMessage(80);
					}  else {
						handler.sendEmptyMessage(81);
					}
					break;
				case CMD_GET_CAMERA_RESOLUTION:
					int mWidth, mHeight, fps;
					params.clear();
					byte[] buf_tmp = ICameraOperation.getResolution();
					// Nothing is sent when the reply is null or empty, so in that case the handler
					// gets no message at all.
					if ( (buf_tmp != null) && (buf_tmp.length > 0)) {
						// Byte 0 holds the entry count, followed by 5 bytes per entry: width low,
						// width high, height low, height high and fps. The count is capped by the
						// bytes actually present, so a 16-byte reply that claims 4 entries yields
						// min(4, 15/5) = 3.
						int count = Math.min(buf_tmp[0], (buf_tmp.length - 1) / 5);
						for (int i = 0; i < count; i++) {
							// The low byte is read unsigned through byteToInt. For example, bytes
							// 0x80 and 0x02 give 128 + 2*256 = 640.
							mWidth = byteToInt(buf_tmp[i*5+1]);
							mWidth +=  buf_tmp[i*5+2] << 8;
							mHeight = byteToInt(buf_tmp[i*5+3]);
							mHeight += buf_tmp[i*5+4] << 8;
							fps = buf_tmp[i*5+5];
							params.add(mWidth + "*" + mHeight);
							Log.e(TAG, Integer.toString(mWidth) + "*"
									+ mHeight + " " + fps);
						}
						Message msg = new Message();
						msg.obj = params;
						msg.what = 82;
						handler.sendMessage(msg);
					}
					break;
				default:
					break;
				}
			}

		}).start();
		return true;
	}
	/**
	 * Maps a signed byte to the range 0..255, so -1 becomes 255 and 127 stays 127.
	 */
	private static int byteToInt(byte x) {
		int i = x;
		if (i < 0) {
			i += 256;
		}
		return i;
	}

	/**
	 * Follows the same thread-and-handler pattern as sendCMD but uses the plain UDP socket. It
	 * sends message 0 when senddata gets a reply and 1 otherwise. Only the Wi-Fi name, password,
	 * clear-password and reboot commands are handled; any other type does nothing.
	 */
	public void sendCommand(final int cmdType, final String wifiName, final String password, final int frameRate, final int width, final int height) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (cmdType) {
				case CMD_SET_WIFI_NAME:
					// The text is turned into bytes by getBytes, which uses the platform default
					// charset.
					cmdString = "APNAME=" + wifiName;
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
						setDefaultWifiName(wifiName);
					}  else {
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_WIFI_PASSWORD:
					cmdString = "APPASS=" + password;
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
					}  else {
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_WIFI_CLEAR_PASSWORD:
					// All 14 bytes of the shared buffer are overwritten here, and the whole buffer
					// is sent.
					cmdBuffer[0] = 0x43;
					cmdBuffer[1] = 0x6C;
					cmdBuffer[2] = 0x65;
					cmdBuffer[3] = 0x61;
					cmdBuffer[4] = 0x72;
					cmdBuffer[5] = 0x50;
					cmdBuffer[6] = 0x61;
					cmdBuffer[7] = 0x73;
					cmdBuffer[8] = 0x73;
					cmdBuffer[9] = 0x5F;
					cmdBuffer[10] = 0x5F;
					cmdBuffer[11] = 0x5F;
					cmdBuffer[12] = 0x5F;
					cmdBuffer[13] = 0x5F;

					if (senddata(cmdBuffer) > 0) {
						handler.sendEmptyMessage(0);
					}  else {
						handler.sendEmptyMessage(1);
					}
					break;
				case CMD_SET_REBOOT:
					cmdString = "RestartServer_";
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
					}  else {
						handler.sendEmptyMessage(1);
					}
					break;
				default:
					break;
				}
			}

		}).start();
	}

	/**
	 * Each failure is only logged, and the field it was setting stays null.
	 */
	private void socketinit() {
		try {
			// No port is given, so the system picks one; this same socket sends commands and
			// receives the replies.
			udpsocket = new DatagramSocket();
			Log.e("", " Socket 创建成功！");
		} catch (SocketException e) {
			Log.e("", " Socket 创建失败！");
			e.printStackTrace();
		}
		try {
			// The camera's address is a setting; runs off the camera point it at 127.0.0.1.
			Inetaddress = InetAddress.getByName(System.getProperty("icamera.address", "192.168.10.123"));
			Log.e("", "Inetaddress 创建成功！");
		} catch (UnknownHostException e) {
			Log.e("", "Inetaddress 创建失败！");
			e.printStackTrace();
		}
	}

	/**
	 * 发送命令
	 * @param data
	 * @return
	 */
	public int senddata(byte [] data){
		// Sends one datagram to port 50000 and waits for one reply. It returns 1 once anything
		// comes back, whatever its content, and 0 on a timeout or other IOException.
		int retVal = 0;
		try {
			sendpacket = new DatagramPacket(data, data.length, Inetaddress, 50000);
			udpsocket.send(sendpacket);
			byte [] recvBuf = new byte[1024];
			DatagramPacket getPacket = new DatagramPacket(recvBuf,recvBuf.length);
			// The timeout is set before receive, so a camera that stays silent costs at most 500
			// ms per command instead of blocking the thread forever.
			udpsocket.setSoTimeout(500);
			udpsocket.receive(getPacket);
			String backMessage = new String(recvBuf,0, getPacket.getLength());
			Log.e("", backMessage);
			retVal = 1;
		} catch (IOException e) {
			Log.e("", "connect failed!");
			retVal = 0;
		}
		return retVal;
	}

	/**
	 * Call this once the object is finished with, since it closes both channels.
	 */
	public void stopSocket() {
		// The constructor opened the native command socket, so it is always closed here.
		ICameraOperation.iCameraCloseSocket();
		if (udpsocket != null) {
			udpsocket.close();
		}
	}

	/**
	 * commit writes synchronously; the callers inside this class reach it from worker threads.
	 */
	public void setDefaultWifiName(String wifiName) {
		SharedPreferences sp = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("DefaultWifiName", wifiName);
		edit.commit();
	}

	/**
	 * Returns the name last saved by setDefaultWifiName, or a built-in default if nothing has been
	 * saved yet.
	 */
	public String getDefaultWifiName() {
		SharedPreferences sp = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
		return sp.getString("DefaultWifiName", "FLY_SZB_fa");
	}

}
