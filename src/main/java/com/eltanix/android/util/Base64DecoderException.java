/*
 * Checked exception that Base64.decode throws when its input is malformed.
 */
package com.eltanix.android.util;

public class Base64DecoderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String detailMessage)
    {
        super(detailMessage);
    }
}
