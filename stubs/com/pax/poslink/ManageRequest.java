// Replacement of POSLink's ManageRequest: INIT and PRINTER requests.
package com.pax.poslink;

public class ManageRequest {

    public int TransType;
    public String PrintData;

    public int ParseTransType(String name) {
        return PosLink.TRANS.indexOf(name);
    }
}
