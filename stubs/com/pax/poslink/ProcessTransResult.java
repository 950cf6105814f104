// Replacement of POSLink's ProcessTransResult: how PosLink.ProcessTrans went.
package com.pax.poslink;

public class ProcessTransResult {

    public enum ProcessTransResultCode { OK, ERROR, TimeOut }

    public ProcessTransResultCode Code;
    public String Msg;
}
