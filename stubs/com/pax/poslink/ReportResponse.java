// Replacement of POSLink's ReportResponse: totals per tender or one transaction's details.
package com.pax.poslink;

public class ReportResponse {

    public String ResultCode, ResultTxt, BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount, GiftCount,
            GiftAmount, EBTCount, EBTAmount, CashCount, CashAmount, CHECKCount, CHECKAmount;
    public String PaymentType, EDCType, Timestamp, RefNum, ECRRefNum, ApprovedAmount, BogusAccountNum, CardType,
            AuthCode, ExtData;
}
