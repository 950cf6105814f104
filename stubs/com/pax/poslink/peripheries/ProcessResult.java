// Replacement of POSLink's peripheries ProcessResult: why a peripheral call failed.
package com.pax.poslink.peripheries;

public class ProcessResult {

    String code, message;

    public ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
