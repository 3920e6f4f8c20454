/*
 * Sends UDP broadcast packets to port 8088 and listens on local port 8088 for device replies that
 * confirm a configuration. Call open() before send or receive: both only use the socket once
 * open() has created it, and close() drops it. receive() starts a thread that reads into one
 * shared packet and buffer until stopReceive(). A reply counts only if it has at least nine bytes,
 * starts with SUCCESS_FLAGS and has a checksum over its six MAC bytes that matches. The listener
 * then gets a ConfigRetObj with the MAC as hex and errcode 0.
 */
package com.mc.wifi;

import android.util.Log;


import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ConfigUdpBroadcast {
	private String TAG ;
	private int port = 8088;
	private int localPort = 8088;
	private byte[] receiveByte;
	private InetAddress inetAddress;
	private DatagramPacket dataPacket;
	/**
	 * Volatile because close() can run on another thread while the receive thread reads the field.
	 */
	private volatile DatagramSocket socket;
	private DatagramPacket packetToSend;
	private DataListener dataListener;
	/**
	 * Checked once per loop pass, so stopReceive() takes effect only after the blocked receive
	 * call returns.
	 */
	private volatile boolean receiveFlag;
	private byte[] SUCCESS_FLAGS ={-96,-80};// 设备配置成功返回值

	public interface DataListener{
		public void onReceive(ConfigRetObj obj);
	}
	public  ConfigUdpBroadcast(String broadcastIp,DataListener dataListener){
		receiveByte = new byte[512];
		receiveFlag = true;
		try {
			inetAddress = InetAddress.getByName(broadcastIp);
			// The listener is only stored when the address lookup succeeds.
			this.dataListener = dataListener;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	public  void open() {
		try {
			// The socket is created unbound so that address reuse can be set before bind, where
			// Java applies it.
			socket = new DatagramSocket(null);
			socket.setBroadcast(true);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(localPort));
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	public  void close(){
		if(socket != null){
			socket.close();
			socket = null;
		}
	}
	public  void send(byte[] data) {
		if(socket != null){
			packetToSend = new DatagramPacket(data,data.length,inetAddress,port);
			try {
				socket.send(packetToSend);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void receive(){
		receiveFlag = true;
		// One packet and its 512-byte buffer are reused for every datagram, and socket.receive
		// blocks until one arrives.
		dataPacket = new DatagramPacket(receiveByte,receiveByte.length);
		new Thread() {
			public void run() {
				while (receiveFlag) {
					Log.i(TAG, "config udp receive thread enter....");
					try {
						if(socket != null){
							socket.receive(dataPacket);
							Log.e("ip","1111");
							Log.e("ip",dataPacket.getAddress().getHostAddress()+" "+dataPacket.getAddress().getHostName());
							int len = dataPacket.getLength();
							// A0 B0, six MAC bytes and the checksum: a shorter reply would be read
							// with an earlier reply's bytes still in the buffer.
							if(len >= 9){
								Log.i(TAG, "recevie: " + HEXUtil.bytesToHexString(dataPacket.getData()));
								byte[] data = dataPacket.getData();
								if(data[0] == SUCCESS_FLAGS[0] && data[1] == SUCCESS_FLAGS[1]){
									int sum = 0;
									for(int i = 2;i<=7;i++){
										sum += (data[i] & 0xff);
									}
									// The checksum is the byte sum of data[2..7] mod 256: MAC
									// bytes that add up to 300 need a checksum of 44.
									int cal_checksum = sum % 256;
									int checksum = data[8] & 0xff;
									Log.i(TAG,"cal_checksum:"+cal_checksum+",data[8] checksum:"+checksum);
									if(cal_checksum == checksum){
										byte[] macs =new byte[6];
										System.arraycopy(data,2,macs,0,6);
										String mac=HEXUtil.bytesToHexString(macs);
										ConfigRetObj obj = new ConfigRetObj();
										obj.mac = mac;
										obj.errcode = 0;
										if(dataListener != null){
											dataListener.onReceive(obj);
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
	
	public void stopReceive(){
		receiveFlag = false;
	}

	private String bytesToHexStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Bytes are not zero-padded, so 0x05 comes out as 5.
			sb.append(Integer.toHexString(bytes[i] & 0xff).toUpperCase());
		}
		return sb.toString();
	}
	

	public static class ConfigRetObj implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Upper-case hex of the six MAC bytes from the reply.
		 */
		public String mac;
		public String ip;
		public int errcode;
	}
}
