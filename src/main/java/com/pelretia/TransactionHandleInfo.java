/*
 * Pairs a transaction's info with an integer purchase status and keeps the billing Purchase it
 * came from, which consuming needs later.
 */
package com.pelretia;

import com.pelretia.util.Purchase;

public class TransactionHandleInfo {
	public TransactionHandleInfo()
	{
		info 		= new TransactionInfo();
		status 		= 0;
	}
	
	public TransactionHandleInfo(TransactionInfo info, int status)
	{
		this.info = info;
		this.status = status;
	}
	
	public Purchase getExtraData() {
		return extradata;
	}
	
	public void setExtraData(Purchase p) {
		extradata = p;
	}
	
	public TransactionInfo info;
	public int status;
	
	private Purchase extradata;
}
