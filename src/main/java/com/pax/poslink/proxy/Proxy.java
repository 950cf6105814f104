package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.internal.FieldSplitter;
import com.pax.poslink.internal.util.NumberParser;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy
{
	public final static String CMD_P00_REQUEST_CONNECT = "P00";
	public final static String CMD_P01_RESPONSE_CONNECT = "P01";
	
	public final static String CMD_P02_REQUEST_SEND = "P02";
	public final static String CMD_P03_RESPONSE_SEND = "P03";
	
    public final static String CMD_P04_REQUEST_RECV = "P04";
    public final static String CMD_P05_RESPONSE_RECV = "P05";
    
    public final static String CMD_P06_REQUEST_DISCONECT = "P06";
    public final static String CMD_P07_RESPONSE_DISCONECT = "P07";
    
    public final static String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";
    public final static String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";
    public final static String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";
    
  
    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;
    private List<CommandHandler> commandHandlers;
    
    
    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection, List<CommandHandler> commandHandlers)
    {
    	this.posConnection = posConnection;
    	this.hostConnection = hostConnection;
    	this.commandHandlers = commandHandlers;
    }
    
    public static String packRequest(String CMD, String CommType, String strPort, String Message)
    {
        StringBuilder sbACK = new StringBuilder(CMD);
        sbACK.append((char) 0x1c);
        sbACK.append("1.61");
        sbACK.append((char) 0x1c);
        sbACK.append(CommType);
        sbACK.append((char) 0x1c);
    	sbACK.append(strPort);
    	// pad the port field to 32 characters
    	if(strPort.length() < 32)
    	{
    		for (int loop = 0; loop < (32 - strPort.length()); loop++)
    		{
    			sbACK.append(" "); 
    		}
    		
    	}
    	
    	if(CMD.equals(CMD_P01_RESPONSE_CONNECT) || CMD.equals(CMD_P03_RESPONSE_SEND) || CMD.equals(CMD_P07_RESPONSE_DISCONECT))
        {
        	sbACK.append((char) 0x03);
        }
        else if(CMD.equals(CMD_P05_RESPONSE_RECV))
        {
        	sbACK.append((char) 0x1c);
        	sbACK.append(Message);
            sbACK.append((char) 0x03);
        }
       

        sbACK.append(POSLinkCommon.lrc(sbACK.toString()));
        
        return (char) 0x02 + sbACK.toString();
    }
    
    public static RespondsMsg unpack(String strResponse)
    {
    	String message = FieldSplitter.getField(strResponse, "\u0003", 0, 1);
    	String TransCode = FieldSplitter.getField(message, "\u001c", 1, 1);
    	int TransTimeout = 5000;
    	int ExpException = 0;
    	String HostAddress = "";
    	String HostMessage = "";
    	int HostPort = 0;
    	
    	if(TransCode.equals(CMD_P00_REQUEST_CONNECT))
    	{
    		HostAddress = FieldSplitter.getField(message, "\u001c", 3, 1);
    		HostPort = NumberParser.parseInt(FieldSplitter.getField(message, "\u001c", 4, 1));
    	}
    	else if(TransCode.equals(CMD_P02_REQUEST_SEND))
        {
    		HostMessage = FieldSplitter.getField(message, "\u001c", 3, 1);
    		
        }
    	else if(TransCode.equals(CMD_P04_REQUEST_RECV))
        {
    		ExpException = NumberParser.parseInt(FieldSplitter.getField(message, "\u001c", 3, 1));
    		TransTimeout = NumberParser.parseInt(FieldSplitter.getField(message, "\u001c", 4, 1));
    	}
    	
    	return new RespondsMsg(TransCode, HostMessage, ExpException, TransTimeout, HostAddress, HostPort);
    }
    
    
    
    
    
    
    
    public ProxyPosConnection getPosConnection()
    {
        return posConnection;
    }

    public String proxyProcess(String commandStr)
    {
    	RespondsMsg respondsMsg = null;
        try
        {
        	try
        	{
        		String message = FieldSplitter.getField(commandStr, "\u0003", 0, 1);
        		String TransCode = FieldSplitter.getField(message, "\u001c", 0, 1);
        		String HostAddress = FieldSplitter.getField(message, "\u001c", 2, 1);
        		int HostPort = NumberParser.parseInt(FieldSplitter.getField(message, "\u001c", 3, 1));
        		int TransTimeout = NumberParser.parseInt(FieldSplitter.getField(message, "\u001c", 4, 1));
        		int ExpException = 0;
        		String HostMessage = "";
        		
        		respondsMsg = new RespondsMsg(TransCode, HostMessage, ExpException, TransTimeout, HostAddress, HostPort);
        	}
        	catch (Exception e)
        	{
				e.printStackTrace();
				Log.exceptionLog(e);
			}
            
            int openResponse = posConnection.open();
            
            if (openResponse < 0)
            {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return Proxy.POS_CONNECT_ERROR;
            }
            
            String revMsg0 = "";
            for(CommandHandler handler : commandHandlers)
            {
                if (handler.shouldHandleTheCommand(respondsMsg.cmd) && handler instanceof CommandP00Handler)
                {
                    HandleResult handleResult = ((CommandP00Handler)handler).handleFirstP00(commandStr, respondsMsg, posConnection, hostConnection);
                    if(handleResult.action == 1)
                    {
                    	return handleResult.msg;
                    }
                    else if(handleResult.action == 2)
                    {
                    	revMsg0 = handleResult.msg;
                    }
                    break;
                }
            }
            
            while (true)
            {
            	StringBuffer sbRecMsg = new StringBuffer();
                int exChangeResponse = posConnection.exchange(revMsg0, sbRecMsg);
                if (isError(exChangeResponse))
                {
                	return Proxy.POS_CONNECT_ERROR;
                }
                else
                {
                	RespondsMsg msg = unpack(sbRecMsg.toString());
                	String strRec = sbRecMsg.toString();
                	
                    // without a new message to send, the previous one is sent again
                    for(CommandHandler handler : commandHandlers)
                    {
                        if (handler.shouldHandleTheCommand(msg.cmd))
                        {
                            HandleResult handleResult = handler.handle(strRec, msg, posConnection, hostConnection);
                            if(handleResult.action == 1)
                            {
                            	return handleResult.msg;
                            }
                            else if(handleResult.action == 2)
                            {
                            	revMsg0 = handleResult.msg;
                            }
                            break;
                        }
                    }
                }
                
            }
		} 
        finally
        {
            for(CommandHandler handler : commandHandlers)
            {
                if (handler instanceof CommandP04Handler)
                {
                    ((CommandP04Handler)handler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }
    	
    }

    public static boolean isError(int res)
    {
        return res < 0;
    }
    
    
    public static class RespondsMsg
    {
    	public String cmd;
    	public String hostMessage;
    	public int timeout;
    	public int urlPort;
    	public String url;
    	public int expectLen;

    	public RespondsMsg(String cmd, String hostMessage, int expectLen, int timeout, String url, int urlPort)
    	{
    		this.cmd = cmd;
    		this.hostMessage = hostMessage;
    		this.expectLen = expectLen;
    		this.timeout = timeout;
    		this.url = url;
    		this.urlPort = urlPort;
    	}

		@Override
		public String toString() {
			return String.format("%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d", cmd,
					hostMessage, expectLen, timeout, url, urlPort);
		}
    	
    	
    }    
    
}
