// Replacement of POSLink's BatchRequest: BATCHCLOSE.
package com.pax.poslink;

public class BatchRequest {

    public int TransType;

    public int ParseTransType(String name) {
        return PosLink.TRANS.indexOf(name);
    }
}
