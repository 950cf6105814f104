// Replacement of POSLink's ASerialPort, the base of its serial ports, written from its callers.
package com.pax.poslink;

public abstract class ASerialPort {

    protected Object mSerialPort;
    /** Bytes read from the port but not yet handed out by readData. */
    protected byte[] m_uart_buffer = new byte[1024];
    protected int m_uart_bufferLen = 0;

    public abstract int open(String portName, String baudRate);

    public abstract int readData(byte[] databuffer, int length);

    public abstract int writeData(String message);

    public abstract void reset();

    public abstract void close();
}
