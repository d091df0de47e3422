package com.zenvavan.communicatorgo.ui.phone.call;

/**
 * One named value of the call details shown for a call, such as its state or codec.
 */
public class CallInfoParameter {

    public String name;
    public String value;

    public CallInfoParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
