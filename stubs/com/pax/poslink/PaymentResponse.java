// Replacement of POSLink's PaymentResponse: the terminal's answer to a PaymentRequest.
package com.pax.poslink;

public class PaymentResponse {

    public String ResultCode, ResultTxt, Timestamp, RefNum, ApprovedAmount, BogusAccountNum, RemainingBalance,
            ExtraBalance, CardType, AuthCode, SignData, ExtData;
}
