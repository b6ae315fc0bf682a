// Stand-in for Amazon's in-app purchasing SDK (Item): a product's price as the store shows it.
package com.amazon.inapp.purchasing;

public class Item
{
	private final String m_price;

	public Item(String price)
	{
		m_price = price;
	}

	public String getPrice()
	{
		return m_price;
	}
}
