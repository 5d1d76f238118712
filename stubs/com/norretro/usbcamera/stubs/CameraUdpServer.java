/*
 * Stand-in for the camera's UDP command port (50000), which CmdSocket.sendCommand talks to. It
 * listens on 127.0.0.1 only, answers each command that it understands with that command, and
 * stays silent on others. Runs by itself:
 *   java stubs/com/norretro/usbcamera/stubs/CameraUdpServer.java [port]
 */
package com.norretro.usbcamera.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class CameraUdpServer extends Thread {

	private final DatagramSocket socket;

	public CameraUdpServer(int port) throws SocketException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	/** A new name or password, the clear-password payload, or a restart. */
	static boolean understands(String command) {
		return (command.startsWith("APNAME=") && (command.length() > 7))
				|| (command.startsWith("APPASS=") && (command.length() > 7))
				|| command.equals("ClearPass_____") || command.equals("RestartServer_");
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				String command = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
				System.out.println("camera port: " + command);
				if (understands(command)) {
					socket.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws SocketException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 50000;
		System.out.println("camera port stand-in on 127.0.0.1:" + port);
		new CameraUdpServer(port).run();
	}
}
