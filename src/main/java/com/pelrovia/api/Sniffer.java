package com.pelrovia.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Lazy singleton that encodes two tags into a stream of multicast destination addresses and
 * reports devices that answer on UDP port 6001.
 */
public class Sniffer {
    
    private static String TAG = "Sniffer"; 
    
    private static int repeatCount = 5;
    
    private static char xorKey = 'w'; // 校验用的xor key
    
    private static int sendPort = 8000; // 发送的端口
    
    private static Sniffer instance; 
    
    private String firstTag;   // 第一个自定义用户数据
    
    private String secondTag;  // 第二个自定义用户数据
    
    private Boolean stopped;   // 发送线程结束标识
    
    private SendData sendData; // snifferThread用于发送的数据描述类
    
    private UDPClient udpClient; // UDP客户端
    
    private SnifferThread snifferThread;
    
    private RecvThread recvThread;
    
    int sessionId;
    
    private Sniffer () {
        sendData = new SendData();
        udpClient = UDPClient.getInstance();
        recvThread = new RecvThread();
    }
    
    public static Sniffer getInstance () {
        
        // Lazily created on the first call, which also builds mHandler, so that first call must
        // come from a thread with a Looper (normally the main thread).
        if (instance == null) 
        {
            instance = new Sniffer();
        }
        return instance;
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so
     * onDeviceOnline always runs on that thread.
     */
    private Handler mHandler = new Handler () {
        
        @Override 
        public void handleMessage (Message msg) {
            
            if (msg.what == 1) 
            { // 收到UDP
                DatagramPacket packet = (DatagramPacket) (msg.obj);
                if (listener != null) {
                    
                    // Only replies whose first byte equals the current sessionId count, so replies
                    // to an earlier session are ignored.
                    if (packet.getData()[0] == sessionId) {
                        // Passes the InetAddress.toString() form, which carries a leading slash,
                        // not a bare dotted address.
                        listener.onDeviceOnline(packet.getAddress().toString()); 
                    }
                }
            }
        }
    };
    
    public static String getVersion () {

        return "V1.1";
    }
    
    public void setListener (EventListener listener) {

        this.listener = listener;
    }

    private EventListener listener;
    public interface EventListener {
        
        void onDeviceOnline (String deviceId);
    }

    public interface Callback {
        
        void onFinish ();
    }

    public void startSniffer (String firstTag, String secondTag) {

        if (firstTag == null) {
            return;
        }
        
        if (secondTag == null) {
            secondTag = "";
        }
        
        this.firstTag = firstTag;
        this.secondTag = secondTag;
        // Session id from 1 to 50. It is sent as the start packet's extra payload length and is
        // matched against the first reply byte.
        sessionId = Math.abs((new Random()).nextInt()) % 50 + 1;
        
        if (snifferThread == null) {
            snifferThread = new SnifferThread();
        }
        
        // If the sender is already running, no new thread starts, but it reads the new tags and
        // sessionId on its next round.
        switch (snifferThread.getState()) {

            case NEW:
                stopped = false;
                snifferThread.start();
                break;
            case TERMINATED:
                snifferThread = new SnifferThread();
                stopped = false;
                snifferThread.start();
                break;
            default:
                Log.e(TAG, "The sniffing thread is in state " + snifferThread.getState().toString());
                break;
        }
        // A receiver that is still alive makes this return before start(); the sender above has
        // already been handled by then.
        switch (recvThread.getState()) {

            case NEW:
                break;
            case TERMINATED:
                recvThread = new RecvThread();
                break;
            default:
                Log.e(TAG, "The recving thread is in state " + recvThread.getState().toString());
                return ;

        }
        recvThread.start();
    }

    public void stopSniffer () {

        // The sender finishes its current round before it sees this flag; the receiver stops
        // within one socket timeout.
        stopped = true;
        recvThread.stopp();
    }
      
    /**********
    *   发送线程  *
    **********/
    class SnifferThread extends Thread {

        @Override
        public void run () {
            
            byte mode = 0;
            byte checksum = 0;
            byte index = 0;
            byte header = 0 ;
            String payLoad;
            
            // The 32-character limit keeps every index within the 5 bits of the header; a longer
            // tag ends the thread without sending.
            if (firstTag == null || secondTag == null || firstTag.length() > 32 || secondTag.length() > 32) 
            {
                return;
            }
            
            while (!stopped) 
            {
                // 发送起始包
                {
                    mode = 0;
                    sendData.mode = mode;
                    sendData.index = 0;
                    // The mode goes in the top 3 bits and the index in the low 5, e.g. mode 1,
                    // index 3 gives 0x23.
                    header = (byte) (((sendData.mode << 5) | (sendData.index & 0x1F)) & 0xff) ;
                    sendData.header = header;
                    sendData.length = (byte) firstTag.length();
                    // The receiver can check each triple by XOR, since header ^ length ^ xorKey ^
                    // checksum is zero.
                    sendData.checksum = (byte) ((sendData.header ^ sendData.length ^ xorKey) & 0xff);
                    // The zero bytes carry nothing; only the payload length (41 to 90) tells the
                    // receiver which session this is.
                    payLoad = new String(new byte[sessionId + 40]);
                    for (int i = 0; i < repeatCount; i++) 
                    {
                        udpClient.send(payLoad, sendData.getData(), sendPort);
                    }
                    
                }
                
                // 发送ASCII包
                {
                    mode = 1;
                    sendData.mode = mode;
                    
                    for (int i = 0; i < firstTag.length(); i++) 
                    {
                        index = (byte) i;
                        sendData.index = index;
                        header = (byte) (((sendData.mode << 5) | (sendData.index & 0x1F)) & 0xff);
                        sendData.header = header;
                        // The cast keeps only the low 8 bits of each char.
                        sendData.length = (byte) firstTag.charAt(i);
                        checksum = (byte) ((sendData.header ^ sendData.length ^ xorKey) & 0xff);
                        sendData.checksum = checksum;
                        payLoad = new String(new byte[40]);
                        udpClient.send(payLoad, sendData.getData(), sendPort);
                    }
                                     
                }
                
                // 发送secondTag长度包
                {
                    mode = 2;
                    sendData.mode = mode;
                    sendData.index = 0;
                    header = (byte) ((sendData.mode << 5 | sendData.index ) & 0xff);
                    sendData.header = header;
                    sendData.length = (byte) secondTag.length();
                    sendData.checksum = (byte) ((sendData.header ^ sendData.length ^ xorKey) & 0xff);
                    payLoad = new String(new byte[40]);
                    for (int i = 0; i < repeatCount; i++) 
                    {
                        udpClient.send(payLoad, sendData.getData(), sendPort);
                    }
                    
                }
                
                // 发送secondTag
                {
                    mode = 3;
                    sendData.mode = mode;
                    
                    for (int i = 0; i < secondTag.length(); i++) 
                    {
                        index = (byte) i;
                        sendData.index = index;
                        header = (byte) ((sendData.mode << 5 | sendData.index) & 0xff);
                        sendData.header = header;
                        sendData.length = (byte) secondTag.charAt(i);
                        checksum = (byte) ((sendData.header ^ sendData.length ^ xorKey) & 0xff);
                        sendData.checksum = checksum;
                        payLoad = new String(new byte[40]);
                        udpClient.send(payLoad, sendData.getData(), sendPort);
                    }
                }
                               
                try 
                {
                    // A short pause between full rounds keeps the broadcast rate down.
                    Thread.sleep(20);
                }
                catch (InterruptedException e) 
                {
                    e.printStackTrace();
                }
                
            }
            
        }
    }
       
    class SendData {
        
        public byte header;
        public byte mode;
        public byte index;
        public byte length;
        public byte checksum;
        
        /**
         * Builds the address 224.header.length.checksum, so the destination address itself carries
         * the data; e.g. header 0 and length 5 give "224.0.5.<checksum>".
         */
        public String getData () {
            
            byte[] baseIp = new byte[] {(byte) 224, 0, 0, 0};
            // The bytes are signed in Java, but getByAddress reads them as unsigned octets, so
            // 0x80 becomes 128.
            baseIp[3] = checksum;
            baseIp[2] = length;
            baseIp[1] = header;
            
            String data = null;
            try {
                
                InetAddress inetAddress = InetAddress.getByAddress(baseIp);
                data = inetAddress.toString();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // An address built without a host name prints as "/a.b.c.d"; this drops the slash.
            data = data.substring(1);
            return data;
        }
    }
    
    /*********
     * 接收线程 *
     *********/
    class RecvThread extends Thread {
        
        private DatagramSocket socket;
        private boolean running;
        
        /**
         * Opens the socket before the thread starts. If binding port 6001 fails, the thread stays
         * NEW and the next startSniffer call tries again.
         */
        @Override
        public void start () {
            
            running = true;
            if (socket == null) 
            {
                try {
                    socket = new DatagramSocket(6001);
                    // The one-second timeout lets the loop check running at least once a second.
                    socket.setSoTimeout(1000);
                } catch (SocketException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    return;
                }
                
            }
            super.start();
        }

        @Override
        public void run () {
            
            byte[] buf = new byte[1024];
            
            while (running) 
            {
                try 
                {
                    // 每个包用新的缓冲区: 包交给UI线程处理时不会被下一个包覆盖
                    DatagramPacket packet = new DatagramPacket(new byte[buf.length], buf.length);
                    socket.receive(packet);
                    
                    // 处理接收到的结果
                    if (listener != null) 
                    {
                        // Packets are dropped while no listener is set.
                        mHandler.sendMessage(mHandler.obtainMessage(1, packet));
                    }
                    
                }
                catch (SocketTimeoutException timeoutException) 
                {
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
        }

        public void stopp () {
            
            running = false;
        }
    }
    
}
