/*
 * Drives a native camera library. A capture thread starts the video server, pulls encoded frames,
 * decodes them onto a MySurfaceView and, when asked, saves a photo or feeds frames to a recording
 * thread. takePhoto, takeVideoRecord and stopCapture only set boolean fields, and the running
 * threads poll those fields and act on them. A separate command thread sends a payload on the
 * native command channel and logs the replies. The class also declares native calls for decoding
 * files, audio and the camera settings that CmdSocket uses.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.norretro.usbcamera.lib.MySurfaceView;
import com.norretro.usbcamera.util.PathConfig;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ICameraOperation {
	private static  final String TAG = "ICameraOperation";
	private Context context;
	private Handler handler;
	private MySurfaceView mSurfaceView;

	private boolean isStop = false; //是否停止采集
	private boolean isStopCmd = false; //是否停止命令控制
	private boolean need_take_photo = false;
	private boolean need_take_video = false;
	private boolean isRecording = false; //是否正在录像
	/**
	 * Set by the capture thread when recordData changes and cleared by the recording thread after
	 * it inserts that frame, so a frame is not inserted again on every 20 ms poll.
	 */
	private boolean has_new_frame = false;

	private final String parentName ="MJPEGDEMO" ;
	private String photoName ;
	private String videoName ;

	public final static byte CMD_UART_SENDDATA = 5; //UART发送数据
	public final static byte CMD_UART_RECVDATA = 8; //UART接收数据
	/**
	 * The latest frame handed to the recording thread; the array reference is replaced on each
	 * frame.
	 */
	private byte[] recordData = null;

	private Thread captureThread;
	private Thread cmdThread;

	/**
	 * Turns true, with message 3, on the first decoded frame.
	 */
	private boolean isWifiConnected = false;

	static {
		System.loadLibrary("icamera");
	}

	public ICameraOperation(Context context, Handler handler, MySurfaceView mSurfaceView) {
		this.context = context;
		this.handler = handler;
		this.mSurfaceView = mSurfaceView;
	}

	/*
	 * 启动采集线程
	 */
	public void startCapture() {
		// Only one capture thread runs at a time, so a call made while the previous thread is
		// still alive does nothing. A stop followed quickly by a start can therefore leave capture
		// stopped until the old thread has ended.
		if ((captureThread == null) || (!captureThread.isAlive())) {
			// Cleared before the thread starts, so a stopCapture() right after this still holds.
			isStop = false;
			captureThread = new Thread(new Runnable() {
				public void run() {
					int errorCount = 0;

					int ret = iCameraServerStart();
					// Retries every 100 ms with no limit, until the server starts or
					// stopCapture() is called.
					while(ret <= 0 && !isStop) {
						ret = iCameraServerStart();
						msleep(100);
					}
					while(!isStop) {
						byte[] data = iCameraGetFrame();
						if ( (data != null) && (data.length> 0) ) {

							// A frame that fails to decode is dropped, and errorCount is not
							// changed.
							Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (bmp != null) {
								errorCount = 0;

								if (!isWifiConnected) {
									handler.sendEmptyMessage(3);
									isWifiConnected = true;
								}
								mSurfaceView.setBitmap(bmp);
								Log.d(TAG, "data len:" + data.length);
								// The photo is written from the raw received bytes, not from the
								// decoded bitmap, and only once per request.
								if (need_take_photo) {
									PathConfig.savePhoto(context, PathConfig.getPhotoPath(), data);
									need_take_photo = false;
								}
								// The first frame after recording is requested starts the
								// recording thread. Every frame after that, this one included,
								// becomes the latest recordData.
								if (need_take_video) {
									if (!isRecording) {
										isRecording = true;
										startRecordThread(data,data.length);
									}
									setRecordData(data, data.length);
								}
							}
						} else {
							// Each empty poll sleeps 5 ms, so more than 500 in a row, at least
							// about 2.5 s without a frame, marks the link as down; the next good
							// frame sends message 3 again.
							msleep(5);
							errorCount++;
							if (errorCount > 500) {
								isWifiConnected = false;
							}
						}
					}
					isStop = true;
					// The capture thread stops the server itself, after its last iCameraGetFrame.
					iCameraServerStop();
				}
			});
			captureThread.start();
		}
	}

	/**
	 * Needs more than 100 units of free storage as PathConfig reports it, otherwise it sends
	 * message 57. The capture loop saves the photo on its next decoded frame, so nothing is saved
	 * while capture is stopped.
	 */
	public void takePhoto() {
		if (PathConfig.getSdcardAvilibleSize() >100) {
			need_take_photo = true;
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault());
			long time = System.currentTimeMillis();
			Date curDate = new Date(time);
			String timeString = format.format(curDate);
			photoName = timeString + ".jpg";
		} else {
			handler.sendEmptyMessage(57);
		}
	}

	/**
	 * Works as a toggle. The first call arms recording for the next frame, and a call made while
	 * recording clears both flags and stops the native recorder directly. The free-space check of
	 * more than 300 units applies to both calls, so with low space a stop request gets message 57
	 * instead.
	 */
	public void takeVideoRecord() {
		if (PathConfig.getSdcardAvilibleSize() > 300) {
			if (!isRecording) {
				need_take_video = true;

			} else {
				isRecording = false;
				need_take_video = false;
				iCameraRecStop();
			}
		} else {
			handler.sendEmptyMessage(57);
		}

	}

	/**
	 * 设置录相数据
	 * @param data 录相数据
	 * @param length 数据长度
	 */
	private void setRecordData(byte [] data,int length) {
		// Stores the array reference itself and ignores an empty array.
		if(data.length > 0){
			has_new_frame = true;
			recordData = data;
		}
	}

	/**
	 * 启动录像线程
	 * @param imageData
	 * @param imageSize
	 */
	private void startRecordThread(byte [] imageData,int imageSize){
		// Runs on the capture thread at the first recorded frame. It sends message 17, sets
		// 640x480 with frameCount 15 and opens the file path from PathConfig. The new thread then
		// inserts the latest frame every 20 ms until isRecording turns false, and then it stops
		// the recorder and sends message 19.
		videoName = PathConfig.getLW83VideoPath();
		handler.sendEmptyMessage(17);
		iCameraRecSetParams(640, 480, 15);

		iCameraRecStart(videoName);

		new Thread(new Runnable() {
			public void run() {

				while (isRecording) {
					if(has_new_frame){
						iCameraRecInsertData(recordData, recordData.length);
						has_new_frame = false;
					}
					msleep(20);
				}
				iCameraRecStop();
				handler.sendEmptyMessage(19);
			}
		}).start();

	}

	/**
	 * Only sets flags. The capture thread sees isStop at its next loop check and stops the server
	 * itself, and the recording thread ends once it sees isRecording false.
	 */
	public void stopCapture() {
		need_take_photo = false;
		need_take_video = false;
		isRecording = false;
		isStop = true;
	}

	/**
	 * 开启一个socket命令通道
	 */
	public void startCmdThread() {


		// Each cycle sends the same 7-byte payload with type 1 and CMD_UART_SENDDATA, waits 500
		// ms, reads one reply and only logs it; an empty reply adds another 30 ms. isStopCmd is
		// cleared inside the new thread, after this method has returned.
		if ((cmdThread == null) || (!cmdThread.isAlive())) {
			cmdThread = new Thread(new Runnable() {
				public void run() {
					isStopCmd = false;
					while (!isStopCmd) {
						byte [] senddata = new byte[7];
						senddata[0] = 'a';
						senddata[1] = 'b';
						senddata[2] = 'c';
						senddata[3] = 'd';
						senddata[4] = 'e';
						senddata[5] = 'f';
						senddata[6] = 'g';
						iCameraInsertCmdData(senddata, senddata.length, 1, CMD_UART_SENDDATA);
						msleep(500);
						byte [] data = iCameraGetCmdData();
						if ((data != null) && (data.length > 0)) {
							Log.e(TAG, "data len:" + data.length + " data:" +new String(data));

						} else {
							msleep(30);
						}
					}
				}
			});
			cmdThread.start();
		}
	}

	/**
	 * An interruption is printed and otherwise ignored, so the loops that call this can only be
	 * ended through their flags.
	 */
	private void msleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 关闭命令socket
	 */
	public void stopCmdSocket() {
		// The command thread ends at its next loop check, after its current sleep.
		isStopCmd = true;
		iCameraCloseSocket();
	}
	/**
	 * 开启命令通道
	 * @return -1:失败     1:成功
	 */
	public native static int iCameraInitSocket();
	/**
	 * 发送Socket命令，具体可以修改Jni代码
	 * @param writeBuffer 数据内容
	 * @param dataLen 数据长度
	 * @param type 类型  supported by server side
	 * @param cmd 类型   supported by server side
	 */
	public native static void iCameraInsertCmdData(byte [] writeBuffer, int dataLen, int type, byte cmd);
	/**
	 * 获取CMD命令消息内容
	 * @return 数据内容
	 */
	public native static byte[] iCameraGetCmdData();
	/**
	 * 关闭socket连接
	 * @return
	 */
	public native static int iCameraCloseSocket();
	/**
	 * 启动视频服务器，开始采集图像
	 * @return 1表示成功，-1表示失败，当打开失败时可以尝试再次打开
	 */
	public native static int iCameraServerStart();
	/**
	 * 停止采集图像
	 */
	public native static void iCameraServerStop();
	/**
	 * 获得当前帧内容
	 * @return 当前帧数据
	 */
	public native static byte[] iCameraGetFrame();


	//录制视频相关函数
	public native static void iCameraRecInsertData(byte[] data,int len);

	public native static void iCameraRecStart(String filepath);

	public native static void iCameraRecSetParams(int width,int height,int frameCount);

	public native static void iCameraRecStop();
	
	//--decoder
    public native static int iCameraGetTotalFrame();//视频文件总帧数
	
    public native static double iCameraGetTotalTime();//视频文件总时长

	public native static byte [] iCameraGetOneFrame(int index);//获取第N帧数据

	public native static byte [] iCameraGetOneSecond(double sec);
	
	public native static void iCameraOpenFile(String filepath);
	
	public native static void iCameraCloseFile();
	
	//----audio
	public native static byte [] iCameraGetVoice(double time);
	
	public native static void iCameraOpenVoice();
	
	public native static  void  iCameraCloseVoice();
	
	public native static void iCameraWriteData(final byte [] data);

	/**
	 * 发送更改wifi名称命令
	 * @param newName 新的wifi名称
	 * @return 0,失败，1，成功
	 */
	public native static int sendChangeName(String newName);
	/**
	 * 发送更改wifi密码命令
	 * @param newPass 新的密码
	 * @return 0,失败，1，成功
	 */
	public native static int sendChangePassword(String newPass);

	/**
	 * Like the other send calls, CmdSocket counts any positive result as success.
	 */
	public native static int sendClearPassword();

	public native static int sendReboot();

	public native static int sendChangeResolution(int width,int height,int fps);

	/**
	 * Returns the packed resolution list that CmdSocket decodes: a count byte followed by five
	 * bytes per entry.
	 */
	public native static byte [] getResolution();
}
