// Replacement of POSLink's BatchResponse: the closed batch's number and credit and debit totals.
package com.pax.poslink;

public class BatchResponse {

    public String ResultCode, ResultTxt, BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount;
}
