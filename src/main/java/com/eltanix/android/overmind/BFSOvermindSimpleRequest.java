/*
 * Sends one signed POST and checks the signed JSON reply. setParameters must be called first. It
 * joins the parameters into a payload, derives a nonce from the current time and a random number,
 * hashes nonce and payload with SHA-1, and stores the body H=signature&P=payload&N=nonce.
 * synchronousRequest then posts that body and rejects non-200 statuses and nonzero error codes. It
 * accepts a reply only if its sig field equals SHA-1 of the stored request signature followed by
 * the nonce plus one, so m_nonce and m_signature are the state that links the two calls.
 */
package com.eltanix.android.overmind;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;
import com.eltanix.android.util.Base64DecoderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BFSOvermindSimpleRequest
{
    private static final String THE_OVERMIND = "https://api-server.example";
    /**
     * System property naming another server address, so runs can point requests at a stand-in.
     */
    public static final String SERVER_PROPERTY = "bfs.overmind.url";
    /**
     * Holds the target address fixed at construction; setParameters supplies its body.
     */
    private HttpPost m_post = null;
    
    /**
     * Both are kept from setParameters so synchronousRequest can recompute the signature it
     * expects in the reply.
     */
    private long                m_nonce = 0;
    private byte[]              m_signature = null;

    public BFSOvermindSimpleRequest( String endpoint )
    {
        // When the system property is set, its value replaces the default base address; the
        // endpoint is appended exactly as given.
        m_post = new HttpPost(System.getProperty(SERVER_PROPERTY, THE_OVERMIND) + endpoint);
    }
    
    public void setParameters( Map< String, String > parametersMap )
    {
        try
        {
            // Pairs are written as key=value joined by &, in the map's iteration order and without
            // escaping; for example, {a=1, b=2} gives a=1&b=2.
            StringBuilder sb = new StringBuilder();

            Set< String > keys = parametersMap.keySet();
            int i = 0;
            for( String key : keys )
            {
                if( i > 0 )
                {
                    sb.append( '&' );
                }
                
                sb.append( key );
                sb.append( '=' );
                sb.append( parametersMap.get( key ) );
                i++;
            }
            
            byte[] b = sb.toString().getBytes( "UTF-8" );
            
            {   // signature
                // Seconds since the epoch fill the upper 32 bits and the random int the lower
                // ones; for example, time 5 and rand 7 give 5*2^32+7 = 21474836487.
                long time = System.currentTimeMillis() / 1000; // factor out ms
                long rand = new SecureRandom().nextInt();
                m_nonce = Math.abs( (time<<32) | rand ); // make sure this is always positive
                String sNonce = Long.toString( m_nonce ); 
                byte[] bNonce = sNonce.getBytes("UTF-8");

                // The signature is SHA-1 over the nonce's decimal text followed by the payload
                // bytes, for example "21474836487" then "a=1&b=2".
                MessageDigest md = MessageDigest.getInstance( "SHA-1" );
                
                md.update( bNonce );
                md.update( b );
                
                m_signature = md.digest();
                
                // Payload and signature are sent Base64-encoded, while the nonce is sent as plain
                // decimal text.
                String sPayload = Base64.encode( b );
                String sSignature = Base64.encode( m_signature );
                
                StringBuffer fullMessageBuffer = new StringBuffer();
                fullMessageBuffer.append("H=");
                fullMessageBuffer.append( sSignature );
                fullMessageBuffer.append('&');
                
                fullMessageBuffer.append("P=");
                fullMessageBuffer.append( sPayload );
                fullMessageBuffer.append('&');
                
                fullMessageBuffer.append("N=");
                fullMessageBuffer.append( sNonce );
                
                String fullMessage = fullMessageBuffer.toString();

                // The assembled message, not the raw payload, becomes the request body.
                b = fullMessage.getBytes("UTF-8");
            }
            
            m_post.setEntity(new ByteArrayEntity(b));
        }
        catch( NoSuchAlgorithmException e )
        {
            // If SHA-1 or UTF-8 is unavailable, a log line is the only effect and no body is set
            // on the request.
            BFSDebug.e( "bfsplatform", "BFSOvermindSimpleRequest.setParameters()" );
        }
        catch( UnsupportedEncodingException e )
        {
            BFSDebug.e( "bfsplatform", "BFSOvermindSimpleRequest.setParameters()" );
        }
    }
    
    public JSONObject synchronousRequest() throws BFSOvermindNetworkException, BFSOvermindServerException, BFSOvermindSecurityException
    {
        JSONObject retVal = null;
        
        try 
        {
            HttpClient httpclient = new DefaultHttpClient();

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(m_post);
            
            // A status other than 200 becomes a network exception, which escapes the catch blocks
            // below because it is not an IOException.
            if ( response.getStatusLine().getStatusCode() != 200 )
            {
                throw new BFSOvermindNetworkException("Non-200 HTTP Resonse: " + response.getStatusLine().getStatusCode());
            }
            
            HttpEntity entity = response.getEntity();
            
            // A response without an entity makes the method return null without an error.
            if (entity != null) 
            {
                String data = EntityUtils.toString(entity);
                if (data != null) 
                {
                    JSONObject jo = new JSONObject( data );
                    
                    // optString yields an empty string for a missing key, so a reply without
                    // errorcode also fails this test and is reported as a server error.
                    String error = jo.optString("errorcode");
                    
                    if ( error != null && ( !error.equals( "0" ) ) )
                    {
                        String errormsg = jo.optString("errormsg");
                        
                        throw new BFSOvermindServerException("BFSOvermindSimpleRequest.synchronousRequest(): Server Error (" + error + "): " + errormsg);
                    }
                    
                    String sig = jo.optString("sig");
                    
                    byte[] expectedSig = Base64.decode( sig );
                    
                    // The expected signature hashes the request signature followed by the nonce
                    // plus one, for example 21474836488 for the nonce above. Because m_nonce is
                    // incremented in place, a second call on the same object expects the nonce
                    // plus two.
                    m_nonce++;
                    String sNonce = Long.toString( m_nonce ); 
                    byte[] bNonce = sNonce.getBytes("UTF-8");
                    
                    MessageDigest md = MessageDigest.getInstance( "SHA-1" );
                    md.update(m_signature);
                    md.update(bNonce);
                    
                    byte[] calculatedSig = md.digest();

                    // MessageDigest.isEqual compares the two digests in full.
                    if( ! MessageDigest.isEqual( expectedSig, calculatedSig ) )
                    {
                        throw new BFSOvermindSecurityException("Integrity check failed");
                    }
                    
                    retVal = jo;
                }
            }
        } 
        catch ( JSONException e )
        {
            // JSON, protocol, digest and Base64 failures are only logged, so in those cases the
            // method returns null instead of throwing.
            BFSDebug.e( "bfsplatform", "BFSOvermindSimpleRequest.synchronousRequest()", e );
        } 
        catch ( ClientProtocolException e ) 
        {
            BFSDebug.e( "bfsplatform", "BFSOvermindSimpleRequest.synchronousRequest()", e );
        } 
        catch( NoSuchAlgorithmException e )
        {
            BFSDebug.e( "bfsplatform", "BFSOvermindSimpleRequest.synchronousRequest()", e );
        } 
        catch( Base64DecoderException e )
        {
            BFSDebug.e( "bfsplatform", "BFSOvermindSimpleRequest.synchronousRequest()", e );
        }
        catch ( IOException e )
        {
            // Any other I/O failure is rethrown as a network exception carrying the original
            // exception's text.
            throw new BFSOvermindNetworkException(e.toString());
        }
   
        return retVal;
    }
}
