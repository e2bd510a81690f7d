package com.pelrovia.api;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 用于局域网广播发送和组播发送
class UDPClient {
    
    /**
     * Eager singleton; every send() shares this one socket.
     */
    private static final UDPClient INSTANCE = new UDPClient();
    
    private DatagramSocket socket = null;
    
    private ExecutorService executor = Executors.newCachedThreadPool();
    
    private UDPClient () {
        
        try {
            socket = new DatagramSocket();
            // Broadcast is enabled so send() can target a subnet broadcast address. If this fails,
            // socket stays null.
            socket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        
    }
    
    public static InetAddress getBroadcastAddress (WifiManager wifiManager) throws IOException {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) 
        {
            Log.e("UDPHelper", "Could not get dhcp info");
            return null;
        }
        
        int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask; // broadcast address
        
        byte[] quads = new byte[4];
        // DhcpInfo stores the address with its first octet in the lowest byte, so quads are filled
        // from the low byte up.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
        return InetAddress.getByAddress(quads);
    }
    
    public static UDPClient getInstance () {
        
        return INSTANCE;
    }
    
    /**
     * Sends on the caller's thread. A failed lookup drops the packet after logging it.
     */
    public void send (String payLoad, String ip, int port) {
        InetAddress ipAddress = null;
        try {
            ipAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return;
        }
        byte[] bytes = payLoad.getBytes();
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ipAddress, port);
        try {
            socket.send(packet);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void sendAndRecv (String payLoad, String ip, int port, UDPListener listener, int timeOut) {
        
        try {
            InetAddress inetaddr = InetAddress.getByName(ip);
            // Multicast targets are refused here, but an unresolvable host is only logged and the
            // task still starts.
            if (inetaddr.isMulticastAddress()) 
            {
                Log.e("", "Calling _send_ on an multicast address is not allowed");
                return;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            socket.setSoTimeout(timeOut);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        
        // Runs on the cached pool so that tasks run in parallel rather than one after another on
        // AsyncTask's default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            new UDPTask(payLoad, ip, port, listener, timeOut).executeOnExecutor(executor);
        }
        else
        {
            new UDPTask(payLoad, ip, port, listener, timeOut).execute();
        }
        
    }
    
    class UDPTask extends AsyncTask<Void, Void, Void> {
        
        private String message;
        private String host;
        private int port;
        private UDPListener listener;
        private int timeOut;
        
        public UDPTask (String payLoad, String ip, int port, UDPListener listener, int timeOut) {
            
            this.timeOut = timeOut;
            host = ip;
            this.port = port;
            message = payLoad;
            this.listener = listener;
        }
        
        /**
         * Runs in the background and uses its own socket with the given timeout, so listener
         * callbacks also run off the main thread.
         */
        private Void sendAndReceive () {
            
            InetAddress address = null;
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            
            DatagramSocket s = null;
            try {
                s = new DatagramSocket();
                s.setSoTimeout(timeOut);
            } catch (SocketException e) {
                e.printStackTrace();
                return null;
            }
            
            String result = null;
            byte[] bytes = message.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
            try {
                s.send(packet);
                byte[] buf = new byte[1024];
                packet = new DatagramPacket(buf, buf.length);
                // Reads only one reply of up to 1024 bytes, and result covers just the received
                // length.
                s.receive(packet);
                result = new String(buf, 0, packet.getLength());
            } catch (SocketTimeoutException timeoutException) {
                if (listener != null) 
                {
                    listener.onTimeout();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) 
                {
                    listener.onIOException();
                }
            }
            // The socket is closed before onMessage, and onMessage fires only after a reply was
            // received.
            s.close();
            if (listener != null && result != null) 
            {
                listener.onMessage(result);
            }
            return null;
        }
        
        @Override
        protected Void doInBackground (Void... params) {
            return sendAndReceive();
        }
    }
    
    public interface UDPListener {
        
        void onMessage (String resp);
        void onTimeout ();
        void onIOException ();
    }
    
}
