/*
 * Keeps one TCP connection to a configured host and port and moves raw byte frames over it,
 * reporting events to Android Handlers as Message codes. connectToServer opens the socket.
 * SocketReceive starts a thread that reads, holds back short reads until at least 24 bytes are
 * gathered, checks the CRC and posts each frame as hex under the key "order". SocketWrite sends
 * each buffer on its own thread. Reader and writer share the socket field, and when either fails
 * it calls the synchronized socketReconnect with the socket it used, so one failure leads to one
 * replacement. StaticMember.isStop stops the reader and blocks reconnects, and socketDisconnect
 * closes everything after a one-second delay.
 */
package com.mc.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mc.monitor.ConnectActivity;
import com.mc.util.StaticMember;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SocketConnect 
{
	/**
	 * Defaults used by the no-argument constructor; the two-argument constructor overwrites both.
	 */
	private String ipAddress = "192.168.1.57";
	private int port  = 5678;
	private Socket socket;
	/**
	 * Shared fields: os is set by every write thread and is by the receive loop, and
	 * socketDisconnect closes whichever stream each holds last.
	 */
	private OutputStream os = null;
	private InputStream is = null;
	private Handler receiveHanlder;
	/**
	 * Message.what codes; connectToServer sends CONNECT_SUCCESS, TIME_OUT or UNKNOWN_HOST, and
	 * sends 1 for any other I/O failure.
	 */
	public static final int RECV_HANDLER = 9;
	public static final int TIME_OUT = 10;
	public static final int UNKNOWN_HOST = 12;
	public static final int CONNECT_SUCCESS = 2;

	private static final String ENCODE   = "utf-8";

	public SocketConnect()
	{

	}

	public SocketConnect(String ipAddress, int port)
	{
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public void connectToServer()
	{
		// One Message serves whichever outcome occurs, and only the branch taken sets what.
		Message msg = new Message();
		try 
		{
			// Returns without reconnecting while the current socket is still open, so calling
			// again does not drop a live connection.
			if (socket != null) {
				System.out.println(socket.isConnected()+" "+socket.isClosed());
				if (socket.isConnected() == true && socket.isClosed() == false) {
					System.out.println("socket is connecting");
					return;
				}
			}
			// A fresh Socket is made for each attempt, because a Socket that has been closed
			// cannot be connected again.
			socket = new Socket();
			//初始化连接，设置超时时间为5000ms
			socket.connect(new InetSocketAddress(ipAddress, port),5000);
			//false, nagle启用: 待发送的数据会被缓存起来, 合并成较大的数据块再发送
			socket.setTcpNoDelay(false);
			System.out.println("cs socket connected");
			// Success goes to ConnectActivity.handler only when that handler exists; callers can
			// also check isConnected afterwards.
			msg.what = CONNECT_SUCCESS;
			if (ConnectActivity.handler != null) ConnectActivity.handler.sendMessage(msg);
		} 
		catch (SocketTimeoutException timeOut) 
		{
			System.out.println("服务器连接失败！请检查配置信息是否有误");
			msg.what = TIME_OUT;
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putString("recv_timeout", "服务器连接失败！请检查配置信息是否有误");
			msg.setData(bundle);
			ConnectActivity.handler.sendMessage(msg);
		} 
		catch (UnknownHostException e)
		{
			System.out.println("服务器未知错误");
			msg.what = UNKNOWN_HOST;
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putString("unknown_host", "服务器未知错误！");
			msg.setData(bundle);
			ConnectActivity.handler.sendMessage(msg);
			e.printStackTrace();
		}
		catch (IOException exception)
		{
			System.out.println("连接错误");
			// Any other IOException, such as a refused connection, is reported as what=1 with no
			// Bundle.
			msg.what = 1;
			ConnectActivity.handler.sendMessage(msg);
			exception.printStackTrace();
		}
	}

	public boolean isConnected()
	{
		// False before the first connectToServer, after a failed connect, and after any close.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void SocketWrite(final byte[] data)
	{
		// Each call starts its own thread, so several writes can run at once and call order does
		// not fix their order on the wire.
		Thread writeThread = new Thread()
		{

			@Override
			public void run() 
			{
				// The socket this write goes out on: a reconnect replaces it only if it is still current.
				Socket current = socket;
				if(null != current)
				{
					try
					{
						// Stored in the shared os field so that socketDisconnect can close it.
						os = current.getOutputStream();
						System.out.println("write");
						int contentLength = data.length;

						System.out.println("content length: "+contentLength+"/"+"packet: "+HEXUtil.bytesToHexString(data));

						//写入到对方Socket
						os.write(data);
						os.flush();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// Relies on SocketReceive having set receiveHanlder; the failure is
						// reported as what=2 before the reconnect attempt.
						Message msg = new Message();
						msg.what = CONNECT_SUCCESS;
						receiveHanlder.sendMessage(msg);	
						//重连成功后重发数据；接收线程读到旧连接失败后在新连接上重新开始接收
						if(true == socketReconnect(current))
						{
							// The resend starts another write thread with the same bytes on
							// whichever socket is current, including one that another thread
							// already put in place.
							SocketWrite(data);
						}
					}

				}
			}

		};
		//启用线程
		writeThread.start();
	}

	//读取服务器返回来的数据
	public void SocketReceive(final Handler handler)
	{
		// Stored so that write failures and reconnects report to the same Handler, and so a
		// restarted receive thread gets it back.
		setReceiveHandler(handler);
		Thread receiveThread = new Thread()
		{
			//过短的数据包留下，接在下次读到的数据前面
			byte[] rest = new byte[0];

			@Override
			public void run()
			{
				while (true)
				{
					byte[] result = null;
					// The loop ends through this flag, checked once per pass and after a failed read,
					// or when a reconnect hands reading over to a new receive thread.
					if(StaticMember.isStop == true)
					{
						return;
					}
					// Read once per pass so the catch reconnects from exactly the socket this read
					// used; if it is null, the NullPointerException reaches the catch and
					// socketReconnect(null) opens a first connection.
					Socket current = socket;
					try
					{
						is = current.getInputStream();
						result = CommunicationUtil.combineTwoBytes(rest, readStream(is));
						//过短的数据包等待后续数据
				        if (result == null || result.length < 24) 
				        {
				        	rest = result;
				        	continue;
						}
				        // Cleared only once a result of 24 bytes or more is accepted, so nothing
				        // is carried into the next pass.
				        rest = new byte[0];
					}
					catch (Exception e) 
					{
						// socketDisconnect closed the socket under a blocked read.
						if(StaticMember.isStop == true)
						{
							return;
						}
						Message msg = new Message();
						msg.what = 2;
						receiveHanlder.sendMessage(msg);
						// On success this thread hands reading to a new receive thread on the new
						// socket and ends, so one reader goes on; on failure the loop goes round
						// again with result still null.
						if(true == socketReconnect(current))
						{
							SocketReceive(getReceiveHandler());
							return;
						}
						e.printStackTrace();
					}
					if (result != null && result.length != 0)
					{
				        // Frames that fail crcCheck are dropped without any message to the
				        // handler.
				        if(!CommunicationUtil.crcCheck(result))
        				{
        					System.out.println("CRC ERROR");
        					continue;
        				}
				        // Posted as what=1 with the frame as a hex string under "order", the form
				        // TCPClientActivity's handler reads.
				        String resultStr = HEXUtil.bytesToHexString(result);
			    		System.out.println("recv Length:"+result.length + "/" + "result:" +resultStr);
			            Message msg = new Message();
			            msg.what = 1;
			            Bundle bundle = new Bundle();
			            bundle.putString("order", resultStr);
			            msg.setData(bundle);						
			            handler.sendMessage(msg);
			            // Together the two sleeps pause the loop about 60 ms after each delivered
			            // frame.
			            try {
			            	sleep(10);
			            } catch (InterruptedException e) {
			            	e.printStackTrace();
			            }
			            try {
			            	sleep(50);
			            } catch (InterruptedException e) {
			            	e.printStackTrace();
			            }
					}
				}
			}
		};
		receiveThread.start();

	}

	private Handler getReceiveHandler()
	{
		return this.receiveHanlder;
	}

	private void setReceiveHandler(Handler handler)
	{
		this.receiveHanlder = handler;
	}

	/**
	 * Closes failed and replaces it with a new socket, using the same 5000 ms timeout. Every failure
	 * sends what=3. Returns false without trying when StaticMember.isStop is set, and true without
	 * trying when another thread has already replaced failed.
	 */
	private synchronized boolean socketReconnect(Socket failed)
	{
		boolean isConnect = false;
		if(socket != failed)
		{
			return true;
		}
		if(StaticMember.isStop == false)
		{
			try 
			{
				if(failed != null)
				{
					// Closing the failed socket makes a read still blocked on it in another thread
					// throw, so that thread reaches its own reconnect call and finds the socket
					// already replaced.
					failed.close();
				}
				// Assigned before connect, so if connect fails the field holds an unconnected
				// socket and isConnected reports false.
				socket = new Socket();
				socket.connect(new InetSocketAddress(ipAddress, port),5000);
				socket.setTcpNoDelay(false);
				isConnect = true;
				System.out.println("socket reconnected success");
			} 
			catch (SocketTimeoutException timeOut) 
			{
				System.out.println("服务器连接失败！请检查网络是否打开");
				isConnect = false;
				timeOut.printStackTrace();		
				Message msg = new Message();
				msg.what = 3;
				receiveHanlder.sendMessage(msg);
			} 
			catch (UnknownHostException e)
			{
				System.out.println("服务器未知错误");
				isConnect = false;
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				receiveHanlder.sendMessage(msg);
			}
			catch (IOException exception)
			{
				System.out.println("连接错误");
				isConnect = false;
				exception.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				receiveHanlder.sendMessage(msg);
			}
		}
		return isConnect;
	}
	
	public void socketDisconnect()
	{
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the UI thread, and the closing below runs on that thread.
		final Handler handler = new Handler()
				{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if(socket != null)
					{
						// Shutting down input makes a read blocked in the receive thread see end
						// of stream, so readStream throws EOFException; callers set
						// StaticMember.isStop first so that thread returns instead of
						// reconnecting.
						socket.shutdownInput();
						socket.shutdownOutput();
						if(is != null)
						{
							is.close();
						}
						if(os != null)
						{
							os.close();
						}
						socket.close();

					}
				}
				catch(IOException exception)
				{
					System.out.println("socket disconnect failed");
					exception.printStackTrace();
				}
				finally
				{
					System.out.println("socket disconnect success");
				}
				super.handleMessage(msg);
			}
				};

				//延时1秒后再断开连接
				Runnable  runnable = new Runnable()
				{
					@Override
					public void run() 
					{	
						try {
							// The wait runs on a background thread, so the caller is not held for
							// the second.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg = new Message();
						handler.sendMessage(msg);
					}
				};

				Thread thread = new Thread(runnable);
				thread.start();
	}

	/**
	 * Blocks until bytes arrive, then returns them with whatever else is buffered. If 30 bytes are
	 * waiting, a 30-byte array comes back, which may hold part of a frame or several frames. Throws
	 * EOFException once the peer has closed the connection.
	 */
	public byte[] readStream(InputStream inStream) throws Exception
	{
		//等待直到流中有可读数据（对方关闭连接时返回-1）
		int first = inStream.read();
		if (first == -1)
		{
			throw new EOFException("connection closed by peer");
		}
		// available() counts the bytes readable without blocking; when nothing more is buffered,
		// count is 0 and a 1-byte array comes back.
		int count = inStream.available();

		//创建合适大小的数组
		byte[] b = new byte[count + 1];
		b[0] = (byte) first;
		//读入包内容
		inStream.read(b, 1, count);
		return b;
	}

	/**
	 * Same as above; socket is not used.
	 */
	public byte[] readStream(InputStream inStream,Socket socket) throws Exception
	{
		return readStream(inStream);
	}

	/**
	 * Returns the first four bytes; content shorter than four makes arraycopy throw an index
	 * exception.
	 */
	public static byte[] getPackLength(byte[] content)
	{
		byte[] packlength = new byte[4];
		System.arraycopy(content, 0, packlength, 0, 4);
		return packlength;
	}

	/**
	 * Drops a four-byte prefix: with length 10, bytes 4 to 9 of content become a 6-byte array, so
	 * length must be from 4 up to content.length.
	 */
	public static byte[] getResultByte(byte[] content,int length)
	{
		System.out.println(length+"");
		System.out.println(content.length+"");
		byte[] result = new byte[length-4];
		System.arraycopy(content,4,result,0,length-4);
		return result;
	}

	/**
	 * Low byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; each cast keeps only the low 8
	 * bits, so the sign that >> 24 carries for a negative number has no effect.
	 */
	public static byte[] intToByte(int number) {
		byte[] b = new byte[4];
		// "int"->byte[4] 的转换公式
		b[0] = (byte) (number & 0xFF);
		b[1] = (byte) ((number & 0xFF00) >> 8);
		b[2] = (byte) ((number & 0xFF0000) >> 16);
		b[3] = (byte) ((number & 0xFF000000) >> 24);
		return b;
	}


	/**
	 * byte[]->int的逆转换，低位字节在前
	 *
	 * @param bytes
	 * @return
	 */
	public static int bytesToInt(byte[] bytes) {
		// Each byte is masked to undo sign extension: {0x01, 0x02, 0x00, 0x00} gives 0x0201, which
		// is 513, and bytesToInt(intToByte(n)) returns n.
		int addr = bytes[0] & 0xFF;
		addr |= ((bytes[1] << 8) & 0xFF00);
		addr |= ((bytes[2] << 16) & 0xFF0000);
		addr |= ((bytes[3] << 24) & 0xFF000000);
		return addr;
	}
}
