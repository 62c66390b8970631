package org.pjsip.pjsua2;

/** Stand-in for pjsua2's CallMediaInfoVector (pjsip is not served here): a call's media streams. */
public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
