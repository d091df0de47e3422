package com.zenvavan.communicatorgo.ui.settings;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.sip.SipRig;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.Events;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/** The codec order the priority screen saves is the order the SIP service offers. */
@RunWith(RobolectricTestRunner.class)
public class CodecOfferTest {

    @Rule
    public final SipRig sip = new SipRig();

    @Test
    public void callOffersTheSavedCodecOrder() {
        // as the priority screen leaves it after G722 is dragged down past two rows
        App.app.prefs.edit().putString("codecPriority", "GSM/8000/1|PCMA/8000/1|G722/16000/1|PCMU/8000/1|"
                + "ILBC/8000/1|ISAC/16000/1|speex/32000/1|speex/16000/1|speex/8000/1").commit();
        sip.server.dialPlan.put("1001", 200);
        sip.register();
        sip.post(new Events.MakeCall("1001"));
        sip.next(SipCallSession.InvState.CONFIRMED);
        assertEquals("[GSM, PCMA, G722]", sip.server.calls.get(0).codecs.stream().limit(3)
                .map(c -> c.split("/")[0]).collect(Collectors.toList()).toString());
    }
}
