// Stand-in for Amazon's in-app purchasing SDK (ItemDataResponse): the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
	public enum ItemDataRequestStatus
	{
		SUCCESSFUL,
		SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
		FAILED
	}

	private final String m_requestId;
	private final ItemDataRequestStatus m_status;
	private final Map<String, Item> m_itemData;
	private final Set<String> m_unavailableSkus;

	public ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus)
	{
		m_requestId = requestId;
		m_status = status;
		m_itemData = itemData;
		m_unavailableSkus = unavailableSkus;
	}

	public String getRequestId()
	{
		return m_requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return m_status;
	}

	public Map<String, Item> getItemData()
	{
		return m_itemData;
	}

	public Set<String> getUnavailableSkus()
	{
		return m_unavailableSkus;
	}
}
