// Replacement of POSLink's ManageResponse: the terminal's answer to a ManageRequest.
package com.pax.poslink;

public class ManageResponse {

    public String ResultCode, ResultTxt, SN;
}
