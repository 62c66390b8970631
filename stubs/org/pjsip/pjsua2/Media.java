package org.pjsip.pjsua2;

/** Stand-in for pjsua2's Media (pjsip is not served here): a media port. */
public class Media {
}
