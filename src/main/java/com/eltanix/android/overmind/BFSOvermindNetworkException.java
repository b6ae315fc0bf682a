/*
 * Checked exception for transport failures: an HTTP status other than 200, or an I/O error during
 * a request.
 */
package com.eltanix.android.overmind;

public class BFSOvermindNetworkException extends Exception
{
    private static final long serialVersionUID = 7935975977804140202L;

    public BFSOvermindNetworkException()
    {
        super();
    }
    
    public BFSOvermindNetworkException(String detailMessage) 
    {
        super(detailMessage);
    }
}
