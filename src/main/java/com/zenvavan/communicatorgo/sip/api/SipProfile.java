package com.zenvavan.communicatorgo.sip.api;

/**
 * The SIP account, filled from the PBX profile when the wizard finishes and by the SIP service at
 * each start, which registers with it.
 */
public class SipProfile {

    private static SipProfile instance;

    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String[] proxies;
    public String realm;
    public String username;
    /**
     * The secret, plain text when datatype is 0.
     */
    public String data;
    public String scheme;
    public int datatype;
    public String wizard;
    public boolean use_rfc5626;
    public String rfc5626_instance_id;

    public static synchronized SipProfile getInstance() {
        if (instance == null) {
            instance = new SipProfile();
        }
        return instance;
    }
}
