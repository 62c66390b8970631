package org.pjsip.pjsua2;

/** Stand-in for pjsua2's StringVector (pjsip is not served here): a list of strings. */
public class StringVector extends java.util.ArrayList<String> {
}
