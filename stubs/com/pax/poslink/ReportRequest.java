// Replacement of POSLink's ReportRequest: LOCALTOTALREPORT and LOCALDETAILREPORT requests.
package com.pax.poslink;

public class ReportRequest {

    /** CardType 0 means every card type. */
    public int TransType, EDCType, CardType;
    public String RefNum;

    public int ParseTransType(String name) {
        return PosLink.TRANS.indexOf(name);
    }

    public int ParseEDCType(String name) {
        return PosLink.TENDERS.indexOf(name);
    }
}
