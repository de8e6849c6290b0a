/*
 * Holds one store product's identifier, name, description, currency code, numeric price and a
 * display price string. It is filled either with the empty defaults below or from passed-in
 * values, and the bridge builds one for each in-app SKU after an inventory query.
 */
package com.pelretia;

public class ProductInfo {
	public ProductInfo()
	{
		
		identifier 				= "";
		name 					= "";
		description 			= "";
		currencycode 			= "$";
		formattedprice 			= "$ 0.00";
		price					= 0.0f;
	}
	
	public ProductInfo(String identifier, String name, String description, String currencycode, float price)
	{
		this.identifier = identifier;
		this.name = name;
		this.description = description;
		this.currencycode = currencycode;
		this.price = price;

		this.formattedprice = _generateFormattedPrice(currencycode, price);
	}
	
	/**
	 * Joins the code and price with one space using Java's float-to-string form, so ("EUR", 1.5f)
	 * gives "EUR 1.5", not a two-decimal amount.
	 */
	private String _generateFormattedPrice(String currencycode, float price)
	{
		return currencycode + " " + price;
	}
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getCurrencyCode()
	{
		return currencycode;
	}
	
	public String getFormattedPrice()
	{
		return formattedprice;
	}
	
	public float getPrice()
	{
		return price;
	}
	
	public String identifier = "";
	public String name = "";
	public String description = "";
	public String currencycode = "";
	public String formattedprice = "";
	public float price = 0.0f;
}
