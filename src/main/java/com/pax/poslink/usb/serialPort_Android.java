/*
 * Adapts a SerialDriver to the ASerialPort contract. open maps the port name to a driver id and
 * opens it with baud,8,n,1 settings. readData first drains bytes left over from earlier reads in
 * the inherited m_uart_buffer, then does one timed driver read and stores any surplus there for
 * the next call. open must run before readData, writeData or reset, because they use serialDriver
 * directly.
 */
package com.pax.poslink.usb;

import android.content.Context;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.Log;
import com.pax.poslink.internal.SerialDriver;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.Arrays;

public class serialPort_Android extends ASerialPort {

    private SerialDriver serialDriver;
    private Context context;

    public serialPort_Android(Context context){
        // Keeps the application context, which open hands to each new SerialDriver.
        this.context = context.getApplicationContext();

    }

    /**
     * port name to serial driver's port id
     * @param portName COM1, COM2 or PINPAD, case-insensitive
     * @return the port id, 0 for unknown names
     */
    private static byte toPortId(String portName){
        portName = portName.toUpperCase();
        byte portId = 0;
        // For example, "pinpad" is upper-cased to PINPAD and yields 3.
        switch(portName){
            case "COM1":
                portId = 0;
                break;
            case "COM2":
                portId = 1;
                break;
            case "PINPAD":
                portId = 3;
                break;
        }
        return portId;
    }

    @Override
    public void close(){
        // The null check lets close run more than once; after it, a new open is needed before any
        // I/O.
        if (serialDriver != null) {
            serialDriver.close();
            mSerialPort = null;
            m_uart_buffer = null;
            serialDriver = null;
        }
    }

    @Override
    public int open(String portName, String baudRate) {
        // serial settings ex: 57600,8,n,1
        this.serialDriver = new SerialDriver(context, toPortId(portName));
        // A non-numeric baudRate throws NumberFormatException here, after the driver has been
        // constructed.
        String serialStrings = Integer.parseInt(baudRate) + ",8,n,1";
        int iRet = this.serialDriver.open(serialStrings);

        LogStaticWrapper.getLog().v("Open ret=" +iRet);

        return iRet;

    }

    @Override
    public int readData(byte[] databuffer, int length)
    {
        byte buffer[];
        buffer = new byte[1024];

        int nread = 0;

        //First deal with the m_uart buffer data
        if (m_uart_bufferLen > 0)
        {
            // Takes at most length bytes from the leftover.
            if (m_uart_bufferLen > length)
                nread = length;
            else
                nread = m_uart_bufferLen;

            System.arraycopy(m_uart_buffer, 0, databuffer, 0, nread);
            // Moves the unread leftover to the front. For example, with 10 buffered bytes and
            // length 4, bytes 4 to 13 shift to index 0 and the count drops to 6.
            System.arraycopy(m_uart_buffer, nread, buffer, 0, m_uart_bufferLen);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length,(byte)0);
            System.arraycopy(buffer, 0, m_uart_buffer, 0, m_uart_bufferLen);
            m_uart_bufferLen = m_uart_bufferLen - nread;
        }

        if (nread == length)
            return nread;

        // Asks for the full length with a 500 timeout, so the result can exceed what is still
        // needed.
        byte[] lenBuf = serialDriver.read(length, 500);

        if (lenBuf.length < 0) {
            return -1;
        }
        else if (lenBuf.length + nread <= length)
        {
            System.arraycopy(lenBuf, 0, databuffer, nread, lenBuf.length);

            nread += lenBuf.length;

            return nread;
        }
        else
        {
            // For example, with length 8, nread 3 and 8 bytes read, 5 go to databuffer and 3 are
            // kept for the next call.
            int expectedRead = length - nread;

            System.arraycopy(lenBuf, 0, databuffer, nread, expectedRead);
            nread += expectedRead;
            m_uart_bufferLen = lenBuf.length - expectedRead;
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte)0);
            System.arraycopy(lenBuf, expectedRead, m_uart_buffer, 0, m_uart_bufferLen);
            return nread;
        }
    }

    @Override
    public void reset(){
        serialDriver.reset();
    }

    @Override
    public int writeData(String message) {
        try{
            byte[] sendBuf = CommUtil.getSendBuf(message);
            serialDriver.write(sendBuf);
        }catch (IOException e) {
            Log.exceptionLog(e);
            serialDriver.close();
            return -1;
        }
        return 0;
    }
}
