package org.quavono.client;

/** Signal identifiers */
public class Signals {
    /** Disconnected */
    public final static int IDR_DISCONNECT = 1;
    /** Connected to station */
    public final static int IDR_CONNECT = 2;
    /** End of RX from station */
    public final static int IDR_RX_END = 3;
    /** Chat text from station */
    public final static int IDR_CHAT_TEXT = 4;
    /** Status ALARM On */
    public final static int IDR_ALARM = 5;
    
    /* Push to Talk */
    /** Start of TX to station */
    public final static int IDR_TX_START = 6;
    /** End of TX to station */
    public final static int IDR_TX_END = 7;
}
