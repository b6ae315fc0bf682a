/*
 * Wraps a single Apache HttpClient request whose method is GET, POST or PUT. The constructor picks
 * the request type and builds a client on the given connection manager with 60-second timeouts.
 * Callers then set the URL, headers, body and timeout, and call execute. execute stores the
 * response, and the getters read from that stored response. getResponseData consumes the body and
 * clears the stored response, so after it the response code reads 503 and the header getters
 * return null.
 */
package com.eltanix.android.http;

import com.eltanix.android.debug.BFSDebug;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class BFSHTTPConnection
{
	// members
	private DefaultHttpClient m_client = null;
	private HttpRequestBase m_request_base = null;
	private HttpResponse m_response = null;
	private String m_method = "GET";

	public BFSHTTPConnection(ClientConnectionManager manager, String method)
	{
		// clear
		m_request_base = null;

		// Matching is case sensitive, so "get" counts as an unknown method.
		if (method.equals("GET") == true)
		{
			m_request_base = new HttpGet();
		}
		else if (method.equals("POST") == true)
		{
			m_request_base = new HttpPost();
		}
		else if (method.equals("PUT") == true)
		{
			m_request_base = new HttpPut();
		}

		// With an unknown method, m_client and m_request_base both stay null, and the setters that
		// check m_request_base do nothing.
		if (m_request_base == null)
		{
			BFSDebug.w("bfsplatform", "BFSHTTPConnection create with invalid method");
			return;
		}

		// The connect timeout and the socket read timeout both start at 60000 ms, and
		// setTimeoutSec can replace them.
		final int timeoutMSec = 60000;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMSec);
		HttpConnectionParams.setSoTimeout(params, timeoutMSec);

		// create connection
		m_client = new DefaultHttpClient(manager, params);

		// set method
		m_method = method;
	}

	public void execute()
	{
		try
		{
			HttpContext localContext = new BasicHttpContext();
			m_response = m_client.execute(m_request_base, localContext);
		}
		catch (IOException e)
		{
			// On failure m_response keeps its earlier value, which is null unless an earlier
			// execute succeeded.
			BFSDebug.i("bfsplatform", "BFSHTTPConnection execute failed", e);
		}
	}

	public int getResponseCode()
	{
		// Service unavailable is reported when execute has not run or has failed.
		if (m_response == null)
			return HttpStatus.SC_SERVICE_UNAVAILABLE;

		StatusLine status = m_response.getStatusLine();
		return status.getStatusCode();
	}

	public String[] getResponseHeaderNames()
	{
		if (m_response == null)
			return null;
		Header[] headers = m_response.getAllHeaders();
		// A response with no headers yields null rather than a zero-length array.
		if (headers.length <= 0)
			return null;
		String[] headerNames = new String[headers.length];
		for (int i = 0; (i < headers.length); i++)
		{
			headerNames[i] = headers[i].getName();
		}
		return headerNames;
	}

	public String getResponseHeader(String headerName)
	{
		if (m_response == null)
			return null;
		// When a header name repeats, only the first value is returned.
		Header header = m_response.getFirstHeader(headerName);
		if (header == null)
			return null;
		return header.getValue();
	}

	public byte[] getResponseData()
	{
		if (m_response == null)
			return null;
		HttpEntity entity = m_response.getEntity();
		if (entity == null)
			return null;
		byte[] result = null;
		try
		{
			result = EntityUtils.toByteArray(entity);
		}
		catch (IOException e)
		{
			BFSDebug.i("bfsplatform", "BFSHTTPConnection getResponseData failed", e);
			result = null;
		}
		// The entity can be read only once, so a second call returns null instead of rereading the
		// consumed stream.
		m_response = null;
		return result;
	}

	public void setURL(String url)
	{
		if (m_request_base == null)
			return;
		try
		{
			m_request_base.setURI(new URI(url));
		}
		catch(URISyntaxException e)
		{
			// A URL that cannot be parsed leaves the request's previous URI unchanged.
			BFSDebug.i("bfsplatform", "BFSHTTPConnection setURL failed", e);
		}
	}

	public void addHeader(String name, String value)
	{
		if (m_request_base == null)
			return;
		// setHeader replaces any header with the same name, so repeated calls keep only the last
		// value.
		m_request_base.setHeader(name, value);
	}

	public void setTimeoutSec(int timeout)
	{
		HttpParams params = m_client.getParams();
		// Seconds become milliseconds, so 30 gives 30000 ms for both the connect and the read
		// timeout.
		HttpConnectionParams.setConnectionTimeout(params, (timeout * 1000));
		HttpConnectionParams.setSoTimeout(params, (timeout * 1000));
		m_client.setParams(params);
	}

	public void setBody(byte[] data)
	{
		if (m_request_base == null)
			return;
		// For GET the body is dropped, because HttpGet carries no entity.
		if (m_method.equals("POST") == true)
		{
			HttpPost post = (HttpPost)m_request_base;
			post.setEntity(new ByteArrayEntity(data));
		}
		else if (m_method.equals("PUT") == true)
		{
			HttpPut put = (HttpPut)m_request_base;
			put.setEntity(new ByteArrayEntity(data));
		}
	}
}
