package com.eltanix.android.util;

import com.eltanix.android.debug.BFSDebug;

import java.io.UnsupportedEncodingException;

public class BFSStringUtilities {
    /**
     * Null or empty input returns null, not "". Tries "UTF-32LE", then "UTF32", and returns null if
     * neither charset name is supported.
     */
    public static final String stringFromUTF32LEBytes(byte[] utf32Bytes) {
        String retVal = null;
        
        if (utf32Bytes != null && utf32Bytes.length != 0) {
            try {
                retVal = new String(utf32Bytes, "UTF-32LE");
            } catch (UnsupportedEncodingException excLE) {
                try {
                    retVal = new String(utf32Bytes, "UTF32");
                } catch (UnsupportedEncodingException excGeneral) {
                    // nothing left to try, return null.
                    BFSDebug.w("bfsplatform", "BFSStringUtilities.stringFromUTF32LEBytes(): Unable to get UTF32le bytes.");
                }
            }
        }
        
        return retVal;
    }

    /**
     * Mirrors stringFromUTF32LEBytes: null or empty input gives null. Each code point takes 4
     * bytes, so "ab" encodes to 8 bytes.
     */
    public static final byte[] getUTF32LEBytes(String str) {
        byte[] retVal = null;
        
        if (str != null && str.length() != 0) {
            try {
                retVal = str.getBytes("UTF-32LE");
            } catch (UnsupportedEncodingException excLE) {
                try {
                    retVal = str.getBytes("UTF32");
                } catch (UnsupportedEncodingException excGeneral) {
                    // nothing left to try, return null.
                    BFSDebug.w("bfsplatform", "BFSStringUtilities.getUTF32LEBytes(): Unable to get UTF32le bytes.");
                }
            }
        }
        
        return retVal;
    }
}
