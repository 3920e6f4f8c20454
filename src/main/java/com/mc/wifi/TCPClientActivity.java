/*
 * A test screen for SocketConnect. The user enters a host and port, and a background thread
 * connects and starts the receive loop with the static handler only if the connection is up. Send
 * turns the typed hex text into bytes, appends the CRC from CRCUtil.calcCrc16 and writes the
 * result. Received frames arrive as what=1 messages and are appended to the receive box.
 * Disconnect sets StaticMember.isStop before closing, which keeps the receive loop from
 * reconnecting.
 */
package com.mc.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mc.monitor.R;
import com.mc.util.StaticMember;

public class TCPClientActivity extends Activity
{
	private EditText ipEdit = null;
	private EditText receiveEdit = null;
	private EditText sendEdit = null;

	private Button connectBtn = null;		
	private Button disconnectBtn = null;
	private Button sendBtn = null;
	private Button clearBtn = null;

	private EditText portEdit = null;
	private LinearLayout connectLayout = null;
	private LinearLayout sendLayout = null;

	private String ipStr = "";
	private String portStr = "";
	private String receiveStr = "";
	private String sendStr = "";
	/**
	 * Replaced on each connect press; the send and disconnect buttons use the connection made
	 * last.
	 */
	SocketConnect connection;
	public static boolean isStop = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcp_client);
		findView();
		init();
	}

	private void findView()
	{
		connectLayout = (LinearLayout)findViewById(R.id.connect_layout);
		sendLayout = (LinearLayout)findViewById(R.id.send_layout);
		ipEdit = (EditText)findViewById(R.id.ip_edit);
		receiveEdit = (EditText)findViewById(R.id.receive_edit);
		sendEdit = (EditText)findViewById(R.id.send_edit);
		connectBtn = (Button)findViewById(R.id.connect_btn);
		sendBtn = (Button)findViewById(R.id.send_btn);
		portEdit = (EditText)findViewById(R.id.port_edit);

		disconnectBtn = (Button)findViewById(R.id.disconnect_btn);
		clearBtn = (Button)findViewById(R.id.clear_btn);
	}

	private void init()
	{
		connectLayout.setVisibility(View.VISIBLE);
		sendLayout.setVisibility(View.GONE);

		connectBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ipStr = ipEdit.getText().toString();
				portStr = portEdit.getText().toString();
				if(ipStr.equals("") || portStr.equals(""))
				{
					Toast.makeText(TCPClientActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
				}
				else
				{
					//连接操作
					try {
						// Connecting runs off the UI thread, because Android refuses network calls
						// on the main thread.
						new Thread(){
							public void run() {
								try
								{
									// Cleared before connecting so that a receive loop started
									// after an earlier disconnect does not return at once.
									StaticMember.isStop = false;
									// A port that is not a number throws NumberFormatException,
									// which is caught below, and no connection is made.
									connection = new SocketConnect(ipStr, Integer.parseInt(portStr));
									// connectToServer reports its outcome to
									// ConnectActivity.handler, not to this screen.
									connection.connectToServer();
									if (connection.isConnected()) connection.SocketReceive(handler);
								}
								catch(Exception exception)
								{
									exception.printStackTrace();
								}
								super.run();
							}
						}.start();
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}


					// The screen switches to the send layout as soon as the thread starts, before
					// the outcome of the connection is known.
					connectLayout.setVisibility(View.GONE);
					sendLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				String msg = sendEdit.getText().toString();
				if(msg.equals(""))
				{
					Toast.makeText(TCPClientActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
				}
				else if(connection == null || !connection.isConnected())
				{
					Toast.makeText(TCPClientActivity.this, "未连接", Toast.LENGTH_SHORT).show();
				}
				else
				{
					try{
					// The parsed bytes come first and the CRC bytes follow them in the frame that
					// is written.
					byte[] hex = HEXUtil.hexStringToBytes(msg);
					byte[] crc = CRCUtil.calcCrc16(hex);
					hex = combineTowBytes(hex,crc);
					connection.SocketWrite(hex);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		});

		// Static, so it outlives this Activity instance. It reads the Bundle key "order".
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// Only what=1 is handled; the codes 2 and 3 that SocketConnect sends to this
				// handler around reconnects fall through.
				if(msg.what == 1)
				{
					Bundle bundle = msg.getData();
					// Each frame is appended after a "/" so that frames stay apart in one text
					// box.
					String str = receiveEdit.getText().toString() + "/";
					receiveEdit.setText(str + bundle.getString("order"));
				}
				super.handleMessage(msg);
			}
		};

		disconnectBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Set before socketDisconnect so the receive thread ends when its read fails and
				// socketReconnect declines to reconnect.
				StaticMember.isStop = true;
				if (connection != null) connection.socketDisconnect();
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				receiveEdit.setText("");
			}
		});
	}

	/**
	 * The same low-byte-first layout as SocketConnect.intToByte.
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

	static Handler handler;

	/**
	 * Concatenates with bytes1 first: a 2-byte array and a 2-byte array give a 4-byte array.
	 */
	public byte[] combineTowBytes(byte[] bytes1,byte[] bytes2)
	{
		byte[] bytes3 = new byte[bytes1.length+bytes2.length];  
		System.arraycopy(bytes1, 0, bytes3, 0, bytes1.length);  
		System.arraycopy(bytes2, 0, bytes3, bytes1.length, bytes2.length);  

		return bytes3;
	}

}
