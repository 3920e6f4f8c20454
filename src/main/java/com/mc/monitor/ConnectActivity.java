/*
 * An Activity that connects to a device over a socket, either from an IP and port the user types
 * or by finding the device on the local network with a UDP broadcast. In the manual path, a
 * background thread stores a new SocketConnect in StaticMember and calls connectToServer; results
 * come back as messages to the static handler, which shows a toast or, on CONNECT_SUCCESS, opens
 * WifiDeviceDetailActivity. In the auto path, one thread broadcasts a fixed probe once a second
 * from a socket bound to port 9999 while a second thread waits for a fixed reply. The first reply
 * claimed opens a SocketConnect to the sender's address. The threads share the socket field and
 * the isStart flag: each checks isStart and clears it before acting, so a reply and a timeout are
 * not both acted on.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.util.WifiManage;
import com.mc.wifi.ConfigUdpBroadcast;
import com.mc.wifi.SocketConnect;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ConnectActivity extends Activity {

    private TextView activityTitle;
    private ImageButton backBtn;
    private ImageButton rightBtn;
    private EditText ipEdit;
    private EditText portEdit;
    private Button connectBtn;
    private Button autoBtn;
    private TextView hintText;
    /**
     * Filled on the UI thread just before the connect thread starts and then read from that
     * thread.
     */
    private String ipStr = "";
    private String portStr = "";
    private Context context;
    private String currentSSID = "";

    private String mSsid;
    private String broadcastIp;
    /**
     * Set by the manual connect thread and cleared by every message the handler receives; while it
     * is true the auto button does nothing.
     */
    private boolean isConnecting = false;

    /**
     * Public and static so other classes can post connection results to it; it is replaced each
     * time onCreate runs.
     */
    public static Handler handler;
    /**
     * Receives only auto-discovery outcomes: what 1 is the sender thread's timeout, and what 2
     * follows a successful connect by the receiver thread. Both restore the auto button.
     */
    Handler UIHandler;

    private WifiManage mWifiAdmin;
    private ConfigUdpBroadcast mConfigBroadUdp;

    /**
     * The socket is bound to this port and the probe is also sent to it, so the device's reply
     * comes back to the same bound socket.
     */
    final int DEFAULT_PORT = 9999;
    final String DEFAULT_DATA = "xinyaconnect";
    final String DEFAULT_RETURN_DATA = "xinyareturn";
    int MAX_DATA_PACKET_LENGTH = 1024;
    DatagramSocket socket;
    DatagramPacket dataPacket;

    /**
     * True from an auto tap until a reply is claimed or the timeout fires; both discovery threads
     * loop on it, and the connect button is ignored while it is set.
     */
    boolean isStart = false;
    int MAX_RECV_PACKET_LENGTH = 1024;
    byte[] recvBuffer = new byte[MAX_RECV_PACKET_LENGTH];
    /**
     * A single 1024-byte packet is reused for every receive, so datagrams longer than that are
     * truncated.
     */
    DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.socket_connect);

        context = this;
        ApplicationList.getInstance().addActivity(this);
        // getStringExtra gives null when the launching intent carries no "ssid" extra.
        currentSSID = getIntent().getStringExtra("ssid");

        activityTitle = (TextView) findViewById(R.id.title_bar_name);
        backBtn = (ImageButton) findViewById(R.id.title_top_left);
        rightBtn = (ImageButton) findViewById(R.id.title_top_right);
        ipEdit = (EditText)findViewById(R.id.ip_edit);
        portEdit = (EditText)findViewById(R.id.port_edit);
        connectBtn = (Button)findViewById(R.id.connect_btn);
        autoBtn = (Button)findViewById(R.id.auto_btn);
        hintText = (TextView) findViewById(R.id.hint_text);

        activityTitle.setText("连接设备");

        //提示框信息点击事件
        CharSequence hintStr = getText(R.string.auto_connect_tip_text);
        String hint = getResources().getString(R.string.auto_connect_tip_text);
        // Both characters must appear in the tip text, with 配 before 置; the clickable, coloured
        // span runs from the first up to and including the second, hence end + 1.
        int start = hint.indexOf("配");
        int end = hint.indexOf("置");
        SpannableString spannableString = new SpannableString(hintStr);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(context, SmartConfigActivityDemoBak.class);
                startActivity(intent);
            }
        }, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(
                R.color.button_bg_blue)), start, end + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintText.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        hintText.setMovementMethod(LinkMovementMethod.getInstance());

        backBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        rightBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(context, SmartConfigActivityDemoBak.class);
                startActivity(intent);
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any result, success or failure, ends the connecting state, so the auto button
                // works again.
                isConnecting = false;
                if( msg.what == SocketConnect.TIME_OUT ) {
                    Bundle b = msg.getData();
                    // The toast text is whatever the sender put in the Bundle under this key.
                    Toast.makeText(ConnectActivity.this, b.getString("recv_timeout"), Toast.LENGTH_SHORT).show();
                }else if( msg.what == SocketConnect.UNKNOWN_HOST ){
                    Bundle b = msg.getData();
                    Toast.makeText(ConnectActivity.this, b.getString("unknown_host"), Toast.LENGTH_SHORT).show();
                }else if( msg.what == 1 ) {
                    Toast.makeText(ConnectActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                }else if( msg.what == SocketConnect.CONNECT_SUCCESS ) {
                    // 连接成功跳转到设备详细页面
                    Intent intent = new Intent();
                    intent.setClass(ConnectActivity.this, WifiDeviceDetailActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from the detail page does not come
                    // back here.
                    finish();
                }
                super.handleMessage(msg);
            }
        };

        UIHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if( msg.what == 1 ) {
                    autoBtn.setEnabled(true);
                    autoBtn.setText("自动连接");
                    //提示超时
                    Toast.makeText(ConnectActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
                }else if( msg.what == 2 ) {
                    autoBtn.setEnabled(true);
                    autoBtn.setText("自动连接");
                }
                super.handleMessage(msg);
            }
        };

        connectBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Manual connects are refused while auto discovery is running.
                if( isStart ) {
                    return;
                }

                ipStr = ipEdit.getText().toString();
                portStr = portEdit.getText().toString();
                System.out.println(ipStr+"/"+portStr);
                if( !ipStr.equals("") && !portStr.equals("") )
                {
                    if( isIp(ipStr)) {
                        new Thread() {
                            public void run() {
                                try {
                                    // 请求连接网关
                                    isConnecting = true;
                                    StaticMember.isStop = false;
                                    // The port text is not validated: for "abc", parseInt throws,
                                    // the catch posts what 1 and the handler shows "连接失败".
                                    StaticMember.socketConnect = new SocketConnect(ipStr, Integer.parseInt(portStr));
                                    StaticMember.socketConnect.connectToServer();

                                } catch (Exception e) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                                super.run();
                            }
                        }.start();
                    }else {
                        Toast.makeText(ConnectActivity.this, "IP不合法", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(ConnectActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
                }
            }
        });

        autoBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if(isConnecting) {
                    return;   // 当连接还在尝试的时候，返回
                }

                try {
                    // 如果socket为空，则重新定义socket
                    if( socket == null ) {
                        // A socket left open by an earlier tap is reused rather than bound again.
                        socket = new DatagramSocket(DEFAULT_PORT);
                    }
                    isStart = true;
                    // The receiver thread is started before the first probe is sent.
                    receive();        // 开启接收连接线程
                } catch (SocketException e1) {
                    // e.g. port 9999 is taken: nothing is started and the button stays usable
                    e1.printStackTrace();
                    Toast.makeText(ConnectActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                    return;
                }

                autoBtn.setText("正在连接...");
                // Stays disabled until UIHandler receives what 1 or 2.
                autoBtn.setEnabled(false);
                new Thread() {
                    public void run() {
                        try {
                            // 开始定义udp广播包
                            byte[] data = DEFAULT_DATA.getBytes();
                            byte[] buffer = new byte[data.length];
                            dataPacket = new DatagramPacket(buffer, data.length);

                            // 往包里装填数据
                            dataPacket.setData(data);
                            dataPacket.setLength(data.length);
                            dataPacket.setPort(DEFAULT_PORT);

                            InetAddress broadcastAddr;
                            // Any exception from here on, such as an unresolvable
                            // broadcastAddress, lands in the catches below, is printed, and ends
                            // the sender thread.
                            broadcastAddr = InetAddress.getByName(StaticMember.broadcastAddress);
                            dataPacket.setAddress( broadcastAddr );

                            // Sends 11 packets one second apart (10 sleeps), so the timeout comes
                            // about 10 seconds after the tap.
                            // The socket is read once per round, as the receiver thread or onDestroy
                            // may null the field at any time.
                            int count = 0;
                            DatagramSocket sendSocket;
                            while( isStart && (sendSocket = socket) != null  ) {
                                sendSocket.send( dataPacket );
                                count++;
                                if(count > 10) {
                                    // Re-checked so no timeout is reported after the receiver has
                                    // already claimed a reply. Clearing isStart and closing the
                                    // socket end the receiver loop and free port 9999 for the next tap.
                                    if( isStart ) {
                                        isStart = false;
                                        sendSocket.close();
                                        socket = null;
                                        Message msg = new Message();
                                        msg.what = 1;
                                        UIHandler.sendMessage(msg);
                                    }
                                    break;
                                }
                                sleep(1000);
                            }

                        } catch (SocketException e) {
                            // This is also how the loop ends when the receiver closes the socket
                            // between the null check and send.
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        super.run();
                    }
                }.start();
            }
        });

    }

    private void receive() {
        new Thread() {
            public void run() {
                // Each pass blocks in receive until a datagram arrives or the socket is closed.
                while (isStart){

                    try {
                        if(socket == null) {
                            isStart = false;
                        }
                        // When another thread closes the socket, the blocked receive throws
                        // SocketException. It is caught below, and the loop then exits because
                        // isStart is already false.
                        socket.receive(recvPacket);
                        // Offset and length limit the text to the bytes actually received, not the
                        // whole 1024-byte buffer.
                        String recvContent = new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength());
                        System.out.println(recvContent);
                        // The match is exact, so a reply with extra bytes such as a trailing
                        // newline is printed and ignored.
                        if (recvPacket.getLength() != 0
                                && recvContent.equals(DEFAULT_RETURN_DATA)) {

                            // Checked again so that a reply arriving after the sender thread has
                            // timed out is not acted on.
                            if(isStart) {
                                isStart = false;
                                String ipAddress = recvPacket.getAddress().toString();
                                ipAddress = ipAddress.replace("/", "");
                                int port = recvPacket.getPort();
                                socket.disconnect();
                                // Closing here frees port 9999 and makes the sender's next send
                                // fail, which stops the broadcasts.
                                socket.close();
                                socket = null;
                                try {
                                    StaticMember.isStop = false;
                                    // Connects to the replying host on a fixed port 8088, not on
                                    // the port the reply came from.
                                    StaticMember.socketConnect = new SocketConnect(ipAddress, 8088);
                                    StaticMember.socketConnect.connectToServer();
                                    Message msg = new Message();
                                    msg.what = 2;
                                    // Restores the auto button; a failure goes to the static
                                    // handler instead.
                                    UIHandler.sendMessage(msg);
                                } catch (Exception e) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    } catch (IOException e1) {
                        // Other errors are printed and the loop continues while isStart is still
                        // true.
                        e1.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                super.run();
            }
        }.start();
    }



    public boolean isIp(String IP) {
        boolean b = false;
        if (IP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String[] s = IP.split("\\.");
            if (Integer.parseInt(s[0]) <= 255)
                if (Integer.parseInt(s[1]) <= 255)
                    if (Integer.parseInt(s[2]) <= 255)
                        if (Integer.parseInt(s[3]) <= 255)
                            b = true;
        }
        return b;
    }

    @Override
    protected void onDestroy() {
        // Closing releases port 9999 and wakes a receiver blocked in receive. Nulling the field
        // stops the sender loop at its next check.
        if(socket != null){
            socket.close();
            socket = null;
        }
        super.onDestroy();
    }
}
