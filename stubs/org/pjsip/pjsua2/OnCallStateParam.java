package org.pjsip.pjsua2;

/** Stand-in for pjsua2's OnCallStateParam (pjsip is not served here): a call state change. */
public class OnCallStateParam {
}
