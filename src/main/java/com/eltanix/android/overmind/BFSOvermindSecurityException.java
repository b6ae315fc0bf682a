/*
 * Checked exception thrown when a reply's sig field does not match the signature computed from the
 * request.
 */
package com.eltanix.android.overmind;

public class BFSOvermindSecurityException extends Exception
{
    private static final long serialVersionUID = 7398297908949681213L;

    public BFSOvermindSecurityException()
    {
        super();
    }
    
    public BFSOvermindSecurityException(String detailMessage) 
    {
        super(detailMessage);
    }
}
