/*
 * Sends a password and an optional SSID to a listening device by encoding them in the destination
 * addresses and lengths of UDP multicast packets, not in the payload. send starts a background
 * thread that calls sendContent in rounds. For each byte, sendContent builds a 228.x.y.z address
 * and a packet length, XORed with a randomly chosen table row, and sendPacket emits them. All
 * state is static and shared: one socket, the sendFlag switch and the current thread. stopSend
 * clears the flag and closes the socket, and a later send reopens it.
 */
package com.velmevan.easy.joine.lib;

import android.util.Log;

import com.mc.util.StaticMember;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * 发送配网数据类
 */
public class SmartConfigTool2 {

    /**
     * Created lazily by send, then closed and set to null by stopSend.
     */
    private static MulticastSocket multicastSocket;
    /** 8个加密表，每次随机选取其中一个进行异或 */
    private static int[][] desTables = { { 0x0f, 0x0c, 0x08, 0x02 },
            { 0x0d, 0x08, 0x0A, 0x01 }, { 0x01, 0x0A, 0x0D, 0x00 },
            { 0x03, 0x0F, 0x00, 0x06 }, { 0x0B, 0x08, 0x0C, 0x07 },
            { 0x04, 0x03, 0x02, 0x0C }, { 0x06, 0x0B, 0x0D, 0x08 },
            { 0x02, 0x01, 0x0E, 0x07 } };
    /** 标识符SSID */
    private static final int CONTENT_TYPE_SSID = 0;
    /** 标识符密码 */
    private static final int CONTENT_TYPE_PWD = 1;
    /** 类名 */
    private static String TAG = SmartConfigTool2.class.getSimpleName();
    /**时间, 20 毫秒*/
    public static int CODE_TIME = 20;
    /** 每个包重复发送次数*/
    public static int CODE_TIMES = 5;
    /** 循环次数，8次*/
    public static int CODE_INTERVAL_TIMES = 8;
    /** 循环时间， 500毫秒*/
    public static int CODE_INTERVAL_TIME = 500;
    /** 是否继续发包的标志位*/
    private static volatile boolean sendFlag = true;
    /** 当前发包线程，较早的线程见到不是自己即退出*/
    private static volatile Thread sendThread;
    
    /**
     * 
     * @param ssidStr    SSID
     * @param passwordStr   密码
     */
    public static void send(final String ssidStr, final String passwordStr) {
        // If opening fails, the error is only printed, and sendPacket sends nothing while the
        // socket stays null.
        if (multicastSocket == null) {
            try {
                multicastSocket = new MulticastSocket();
                if (StaticMember.multicastInterface != null) {
                    multicastSocket.setNetworkInterface(NetworkInterface.getByName(StaticMember.multicastInterface));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Resetting the flag lets a new send work after stopSend.
        sendFlag = true;
        // Replacing sendThread makes any older thread exit at its next loop check, so only the
        // newest one keeps sending.
        sendThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (sendFlag && sendThread == Thread.currentThread()) {
                    Log.i(TAG, "sendFlag:"+sendFlag);
                    int count = 0 ;
                    // Each round sends the password, then the SSID if non-empty, then pauses 500
                    // ms. After 8 rounds, the outer loop checks sendFlag again. Once the flag is
                    // cleared, sendContent and sendPacket send nothing more.
                    while (count < CODE_INTERVAL_TIMES && sendThread == Thread.currentThread()) {

                        Log.i(TAG, "count:" + count + ",sendFlag:" + sendFlag + ",password.length:" + passwordStr.length());
                        sendContent(passwordStr, CONTENT_TYPE_PWD);
                        if (ssidStr != null && ssidStr.length() > 0) {
                            Log.i(TAG, "count:" + count + ",sendFlag:" + sendFlag + ",ssid.length:" + ssidStr.length());
                            sendContent(ssidStr, CONTENT_TYPE_SSID);
                        }
                        count++;
                        try {
                            Thread.sleep(CODE_INTERVAL_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        sendThread.start();
    }
    
    /**
     * 发包发送密码
     * @param passwordStr
     */
    public static void send(final String passwordStr) {
        send(null, passwordStr);
    }

    /**
     * 发包发送内容
     * @param passwordStr
     * @param type
     */
    public static void sendContent(String passwordStr, int type) {
        // Encoded with the platform default charset.
        byte[] content = passwordStr.getBytes();
        // 内容为空时发送8个值为1的字节
        if (content.length == 0) {
            // An empty string becomes eight bytes of value 1, so len is 8.
            content = new byte[8];
            for (int x = 0; x < 8; x++) {
                content[x] = 1;
            }
        }
       
        int len = content.length;
        int index = 0;
        for (int i = 0; i < content.length && sendFlag; i++) {
            byte con = content[i];
            index = i;
            // 按内容类型标记序号：SSID 清除第7位，密码置位第7位
            if (type == CONTENT_TYPE_SSID) {
                // For example, byte 70 of an SSID gets index 70 & 0x3F = 6, and byte 3 of a
                // password gets 3 | 0x40 = 67.
                index = index & 0x3F;
            } else if (type == CONTENT_TYPE_PWD) {
                index = index | 0x40;
            }
            // The CRC covers the length, the tagged index and the byte, and is masked to 0..255.
            int crc8 = CRC8.calcCrc8(new byte[] { (byte) len, (byte) index, con }) & 0xff;
            // according des table
            Log.i(TAG, "dec:228." + len + "." + index + ",type:"
                    + type);
            // A new row is picked for each byte, and all four values of that byte use the same
            // row.
            int[] desTab = getDesTable();
            int desLen = len ^ desTab[0];
            int desIndex = index ^ desTab[1];
            int desByte = (con & 0xff) ^ desTab[2];
            int desCrc = crc8 ^ desTab[3];
            // The first octet, 228, keeps the address in the IPv4 multicast range 224–239.
            String enc2String = "228." + desLen + "." + desIndex + "."
                    + desByte;
            Log.i(TAG, "enc:228." + desLen + "." + desIndex + ",type:" + type);
            // Each encoded byte is sent five times, then a 20 ms pause follows.
            for (int j = 0; j < CODE_TIMES; j++) {
                sendPacket(enc2String, desCrc);
            }
            try {
                Thread.sleep(CODE_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * @des 获取进行加密的8个表中的一个
     * 
     * @return
     */
    private static int[] getDesTable() {
        // Picks uniformly among the eight rows.
        Random random = new Random();
        // get desTables one line
        int lineCnt = random.nextInt(desTables.length);
        return desTables[lineCnt];
    }

    /**
     * Builds a payload of len identical bytes. The value carried is the packet length, not the
     * content.
     */
    private static byte[] getBytes(int len) {

        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = 0x41;
        }
        return b;
    }

    private static void sendPacket(String enc2String, int desCrc) {
        if (sendFlag) {
            try {
                InetAddress ia = InetAddress.getByName(enc2String);
                byte[] bs = getBytes(desCrc);
                // Sent to port 8888. The length is desCrc, which is 0..255, so a value of 0 gives
                // an empty datagram.
                DatagramPacket dp = new DatagramPacket(bs, desCrc, ia, 8888);
                // The field is copied to a local first, so a stopSend that sets it to null between
                // the check and the send cannot cause a NullPointerException. A send on a socket
                // that was just closed throws an IOException, which is caught.
                MulticastSocket socket = multicastSocket;
                if(socket!=null){
                    socket.send(dp);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }

    /**
     * 停止发包
     */
    public static void stopSend() {
        // Closing the socket makes any send in flight fail with an IOException, which sendPacket
        // catches.
        sendFlag = false;
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        multicastSocket = null;
        Log.i(TAG, "stopSend................" + sendFlag);
    }

    public static int signedByteToInt(byte b) {
        // For example, (byte)0xF0, which is -16, becomes 240.
        return (int) b & 0xFF;
    }
}
