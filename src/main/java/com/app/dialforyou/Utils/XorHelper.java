/*
 * Combines the strings char by char over at most 16 positions, appending each XOR as decimal
 * digits: 'A' with 'C' gives "2".
 */
package com.app.dialforyou.Utils;

public class XorHelper {

    public String xor(String a, String b) {
        StringBuilder output = new StringBuilder();
        int len = Math.min(Math.min(16, a.length()), b.length());
        for (int i = 0; i < len; i++) {
            output.append(a.charAt(i) ^ b.charAt(i));
        }

        return output.toString();
    }
}
