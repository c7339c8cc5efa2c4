package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.SipException;

public interface JmxTcpTransportMBean {
    /**
     * @return the Socket Timeout (ms) for TCP transports
     */
    public int getTcpSoTimeout()  throws SipException;

    /**
     * set the Socket Timeout (ms) for TCP transports
     *
     * @param timeout
     */
    public void setTcpSoTimeout(int timeout)  throws SipException;

    public int getKeepAliveTime();
 
    public void setKeepAliveTime(int timeMs);

    /**
     * get maximum number of accepted tcp connections for TCP transports
     */
    public int getMaxOpenSockets();

    /**
     * set the maximum opened sockets for TCP transports
     *
     * @param maxOpenSockets
     */
    public void setMaxOpenSockets(int maxOpenSockets)  throws SipException;

    /**
     * get the cleaning interval (ms) of TCP connection
     *
     * @return the cleaning interval
     */
    public int getCleaningInterval();

    /**
     * set cleaning interval inactivity tcp connection
     * @param ms
     */
    public void setCleaningInterval(int ms);

    /**
     * get number of TCP connections in the connection table
     */
    public int getTcpConnectionNumber();
    
    /**
     * clear TCP Connection Table
     * 
     */
    public void clearTcpConnections();
    
    /**
     * get Tcp Connection info by key
     * @param key
     */
    public String getTcpConnection(String key);

}
