package org.pjsip.pjsua2;

/** Stand-in for pjsua2's AuthCredInfoVector (pjsip is not served here): a list of credentials. */
public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
