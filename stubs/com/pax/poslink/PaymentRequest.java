// Replacement of POSLink's PaymentRequest: SALE, VOID, ADJUST, RETURN and INQUIRY requests; amounts in cents.
package com.pax.poslink;

public class PaymentRequest {

    public int TransType, TenderType;
    public String Amount, TipAmt, TaxAmt, CashBackAmt, SurchargeAmt, ECRRefNum, OrigRefNum, AuthCode, ExtData;

    public int ParseTransType(String name) {
        return PosLink.TRANS.indexOf(name);
    }

    public int ParseTenderType(String name) {
        return PosLink.TENDERS.indexOf(name);
    }
}
