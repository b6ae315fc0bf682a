/*
 * Checked exception thrown when a reply's errorcode is anything other than 0, carrying the code
 * and message.
 */
package com.eltanix.android.overmind;

public class BFSOvermindServerException extends Exception
{
    private static final long serialVersionUID = 8219010877490674832L;

    public BFSOvermindServerException()
    {
        super();
    }
    
    public BFSOvermindServerException(String detailMessage) 
    {
        super(detailMessage);
    }
}
