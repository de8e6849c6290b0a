/*
 * Carries the data returned to the caller for one transaction: the transaction identifier, taken
 * from the developer payload, the encoded receipt and the product identifier, all empty strings
 * until filled.
 */
package com.pelretia;

public class TransactionInfo
{
	public TransactionInfo()
	{
		transactionidentifier 	= "";
		receiptdata 			= "";
		productidentifier 		= "";
	}

	public TransactionInfo(String transactionidentifier, String receiptdata, String productidentifier)
	{
		this.transactionidentifier = transactionidentifier;
		this.receiptdata = receiptdata;
		this.productidentifier = productidentifier;
	}
	
	public String getTransactionIdentifier()
	{
		return transactionidentifier;
	}
	
	public String getReceiptData()
	{
		return receiptdata;
	}
	
	public String getProductIdentifier()
	{
		return productidentifier;
	}
	
	public String transactionidentifier = "";
	public String receiptdata = "";
	public String productidentifier = "";
}
