/*
 * Tests CmdSocket with a main-looper Handler that records each message code and copies the list
 * from message 82. setUp names the frames folder, creates CmdSocket and waits for its first
 * message, so every test starts with sizes already filled. sendCMD settings report 80 for done and
 * 81 for failed. sendCommand is expected to report 0 when CameraUdpServer echoes the command and 1
 * when nothing answers.
 */
package com.zennora.icamera;

import static com.norretro.usbcamera.Host.pass;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norretro.usbcamera.Host;
import com.norretro.usbcamera.stubs.CameraUdpServer;
import com.norretro.usbcamera.stubs.ShadowICameraOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmdSocketTest {

	/** A camera whose size list announces three sizes and sends one and a half. */
	@Implements(ICameraOperation.class)
	public static class ShadowCutSizeList extends ShadowICameraOperation {
		@Implementation
		protected static byte[] getResolution() {
			// The test expects only the one complete size from these bytes, "2000*1100". The
			// cut-off remainder must be dropped.
			return new byte[] { 3, (byte) 0xD0, 0x07, 0x4C, 0x04, 30, (byte) 0x80, 0x02 };
		}
	}

	private final ArrayList<Integer> messages = new ArrayList<Integer>();
	private List<?> sizes = null;
	private CmdSocket cmdSocket;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
			if (msg.what == 82) {
				// The list is copied because CmdSocket refills the same object.
				sizes = new ArrayList<Object>((List<?>) msg.obj);
			}
		}
	};

	@Before
	public void setUp() throws InterruptedException {
		System.setProperty("icamera.frames", Host.FRAMES);
		cmdSocket = new CmdSocket(RuntimeEnvironment.getApplication(), handler);
		// This takes the first message, the size list, which the assertions on sizes depend on.
		// That includes the ShadowCutSizeList test, which waits for nothing itself.
		next();
	}

	@After
	public void tearDown() {
		cmdSocket.stopSocket();
		System.clearProperty("icamera.frames");
	}

	/** The next message that the handler gets, within 5 s. */
	private int next() throws InterruptedException {
		for (int i = 0; (i < 100) && messages.isEmpty(); i++) {
			pass(50);
		}
		// After 100 passes of 50 ms with no message, remove(0) throws, so the test fails with an
		// exception.
		return messages.remove(0);
	}

	@Test
	public void sdkSettingsReportDoneAndKeepTheName() throws InterruptedException {
		assertEquals(Arrays.asList("320*240", "640*480", "1280*720"), sizes);
		cmdSocket.sendCMD(CmdSocket.CMD_SET_WIFI_NAME, "Cam2", null, 0, 0, 0);
		assertEquals(80, next());
		cmdSocket.sendCMD(CmdSocket.CMD_SET_WIFI_PASSWORD, null, "12345678", 0, 0, 0);
		assertEquals(80, next());
		cmdSocket.sendCMD(CmdSocket.CMD_SET_WIFI_CLEAR_PASSWORD, null, null, 0, 0, 0);
		assertEquals(80, next());
		cmdSocket.sendCMD(CmdSocket.CMD_SET_REBOOT, null, null, 0, 0, 0);
		assertEquals(80, next());
		assertEquals("Cam2", cmdSocket.getDefaultWifiName());
	}

	@Test
	public void aRefusedSettingReportsFailed() throws InterruptedException {
		cmdSocket.sendCMD(CmdSocket.CMD_SET_WIFI_NAME, "", null, 0, 0, 0);
		assertEquals(81, next());
		// The test expects a height of 481 to be refused.
		cmdSocket.sendCMD(CmdSocket.CMD_SET_CAMERA_RESOLUTION, null, null, 0, 640, 481);
		assertEquals(81, next());
		assertEquals("FLY_SZB_fa", cmdSocket.getDefaultWifiName());
		// stopSocket closes the command channel that the constructor opened
		cmdSocket.stopSocket();
		cmdSocket.sendCMD(CmdSocket.CMD_SET_REBOOT, null, null, 0, 0, 0);
		assertEquals(81, next());
	}

	@Test
	public void udpSettingsReportDoneWhenTheCameraAnswers() throws Exception {
		CameraUdpServer camera = new CameraUdpServer(50000);
		// The server must already be listening on port 50000 before the first sendCommand. The
		// finally block frees the port for the next test.
		camera.start();
		try {
			cmdSocket.sendCommand(CmdSocket.CMD_SET_WIFI_NAME, "Cam3", null, 0, 0, 0);
			assertEquals(0, next());
			cmdSocket.sendCommand(CmdSocket.CMD_SET_WIFI_PASSWORD, null, "12345678", 0, 0, 0);
			assertEquals(0, next());
			cmdSocket.sendCommand(CmdSocket.CMD_SET_WIFI_CLEAR_PASSWORD, null, null, 0, 0, 0);
			assertEquals(0, next());
			cmdSocket.sendCommand(CmdSocket.CMD_SET_REBOOT, null, null, 0, 0, 0);
			assertEquals(0, next());
			assertEquals("Cam3", cmdSocket.getDefaultWifiName());
			// a command that the camera doesn't understand gets no answer
			cmdSocket.sendCommand(CmdSocket.CMD_SET_WIFI_NAME, "", null, 0, 0, 0);
			// The empty name gets no echo, so the result is 1.
			assertEquals(1, next());
		} finally {
			camera.close();
		}
	}

	@Test
	public void anUnansweredUdpSettingReportsFailed() throws InterruptedException {
		cmdSocket.sendCommand(CmdSocket.CMD_SET_REBOOT, null, null, 0, 0, 0);
		assertEquals(1, next());
	}

	@Test
	@Config(shadows = ShadowCutSizeList.class)
	public void theSizeListStopsAtTheBytesThatCame() {
		assertEquals(Arrays.asList("2000*1100"), sizes);
	}
}
