/*
 * Broadcasts configuration bytes over UDP to port 8800 and listens on local port 8801 for device
 * replies that carry a MAC address. open() must run before send() or receive(), because both check
 * the shared socket and handle no packets while it is null. receive() starts a background thread
 * that reads into one reused 512-byte buffer. That thread checks the A0 B0 header and a sum
 * checksum, then hands each valid MAC to the DataListener. stopReceive() and close() end the loop.
 */
package com.velmevan.easy.joine.lib;

import android.util.Log;

import com.mc.wifi.HEXUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ConfigUdpBroadcast {
	private String TAG = ConfigUdpBroadcast.class.getSimpleName();
	private int port = 8800;
	private int localPort = 8801;
	private InetAddress inetAddress;
	private DatagramPacket packetToSend, dataPacket;
	private volatile DatagramSocket socket;
	private DataListener dataListener;
	private volatile boolean receiveFlag = true;
	private byte[] receiveByte = new byte[512];
	private byte[] SUCCESS_FLAGS = { (byte)'\u00A0', (byte) '\u00B0'};

	/**
	 * If the address can't be resolved, the exception is only printed. Both inetAddress and
	 * dataListener then stay null, because the listener is assigned after the lookup.
	 */
	public ConfigUdpBroadcast(String broadcastIp, DataListener dataListener) {
		try {
			inetAddress = InetAddress.getByName(broadcastIp);
			this.dataListener = dataListener;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开udp广播传输
	 */
	public void open() {
		try {
			// The socket is created unbound so that address reuse can be enabled before bind.
			// setReuseAddress only takes effect on a socket that is not yet bound.
			socket = new DatagramSocket(null);
			socket.setBroadcast(true); // 设置能够发送广播消息
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(localPort));
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * 发送广播消息，内容：字节数组
	 */
	public void send(byte[] byteArray) {
		if (socket != null) {
			packetToSend = new DatagramPacket(byteArray, byteArray.length,
					inetAddress, port);
			try {
				socket.send(packetToSend);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接收广播消息
	 */
	public void receive() {
		// Each call starts a new thread. The flag is reset here so that calling receive again
		// after stopReceive runs the loop again.
		receiveFlag = true;
		dataPacket = new DatagramPacket(receiveByte, receiveByte.length);
		new Thread() {
			@Override
			public void run() {
				// The flag is checked only between packets. After stopReceive, the thread stays
				// blocked in receive until a packet arrives or close() makes receive throw.
				while (receiveFlag) {
					Log.i(TAG, "config udp receive thread enter....");
					try {
						if (socket != null) {
							socket.receive(dataPacket);
							int len = dataPacket.getLength();
							// A0 B0, six MAC bytes and the checksum: a shorter reply would be read
							// with an earlier reply's bytes still in the buffer.
							if (len >= 9) {
								Log.i(TAG, "recevie: "+ HEXUtil.bytesToHexString(dataPacket.getData()));
								byte[] data = dataPacket.getData();
								boolean isSuccess = data[0] == SUCCESS_FLAGS[0]
										&& data[1] == SUCCESS_FLAGS[1];
								if (isSuccess) {
									int checksum = 0;
									int field_checksum = 0;
									// bytes 2..7 carry the MAC, byte 8 their sum modulo 256
									for (int i = 2; i <= 7; i++) {
										checksum += data[i] & 0xff;
									}
									// For example, MAC bytes 10 11 12 13 14 15 (hex) sum to 111,
									// so byte 8 must be 0x6F.
									checksum = checksum % 256;
									field_checksum = data[8] & 0xff;
									Log.i(TAG,"cal_checksum:"+checksum+",data[8] checksum:"+field_checksum);
									if(checksum == field_checksum){
										byte[] macBuffer = new byte[6];
										System.arraycopy(data, 2, macBuffer, 0, 6);
										String smac = HEXUtil.bytesToHexString(macBuffer);
										// errcode 0 marks a reply that passed both the header
										// check and the checksum check.
										ConfigRetObj retobj = new ConfigRetObj();
										retobj.mac = smac;
										retobj.errcode = 0;
										if (dataListener != null) {
											dataListener.onReceive(retobj);
										}
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(TAG, "receive thread timeout or exception ....");
					}
				}
				Log.i(TAG, "config udp receive thread stop ....");
			}
		}.start();
	}

	public void stopReceive() {
		receiveFlag = false;
	}

	public static interface DataListener {
		public void onReceive(ConfigRetObj retObj);
	}

	public static class ConfigRetObj implements Serializable {
		private static final long serialVersionUID = 1L;
		public String mac;
		public int errcode;
		public String ip;
	}

	/**
	 * Hex digits are not zero-padded, so byte 0x0A becomes "A" and the output length varies with
	 * the values.
	 */
	private String bytesToHexStr(byte[] bytes) {
		StringBuilder hexResult = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hexResult.append(Integer.toHexString(bytes[i] & 0xff).toUpperCase());
		}
		return hexResult.toString();
	}
}
