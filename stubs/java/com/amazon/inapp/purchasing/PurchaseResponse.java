// Stand-in for Amazon's in-app purchasing SDK (PurchaseResponse): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_ENTITLED
	}

	private final String m_requestId;
	private final PurchaseRequestStatus m_status;

	public PurchaseResponse(String requestId, PurchaseRequestStatus status)
	{
		m_requestId = requestId;
		m_status = status;
	}

	public String getRequestId()
	{
		return m_requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return m_status;
	}
}
