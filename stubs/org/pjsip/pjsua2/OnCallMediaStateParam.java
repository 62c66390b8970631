package org.pjsip.pjsua2;

/** Stand-in for pjsua2's OnCallMediaStateParam (pjsip is not served here): a call media change. */
public class OnCallMediaStateParam {
}
