/*
 * Wraps the in-app billing helper in a polled interface: the caller calls Initialize and polls
 * GetInitializeStatus, sets product identifiers, calls RequestProducts and polls
 * IsRequestProductsFinished, then calls Purchase and polls IsPurchaseFinished before
 * ClaimPurchaseResult and Consume. Helper callbacks arrive asynchronously, write into shared maps
 * of products, transactions and prepurchases, and return _state from BUSY to FREE. Transactions
 * are keyed by product identifier, so at most one per product is tracked at a time. Inventory
 * queries also gather already-owned purchases, which ClaimPrepurchaseResult moves into the
 * transaction map one at a time.
 */
package com.pelretia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelretia.util.IabBroadcastReceiver;
import com.pelretia.util.IabException;
import com.pelretia.util.IabHelper;
import com.pelretia.util.IabResult;
import com.pelretia.util.Inventory;
import com.pelretia.util.Purchase;
import com.pelretia.util.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class QNStoreBridge implements IabBroadcastReceiver.IabBroadcastListener
{
	/**
	 * Each construction stores itself as the shared instance returned by Instance(), so the most
	 * recently constructed bridge wins; it starts in state NONE with empty collections.
	 */
	private QNStoreBridge()
	{
		_sharedinstance = this;
		
		_base64publickey 			= "";
		_state		 				= STORESTATE_NONE;
		_storeactivity 			= STOREACTIVITY_NONE;
		_requestproductsrefcount 	= 0;
		_lasttransactionhandle 		= 0;
		
		_productidentifiers 		= new Vector<String>();
		_prepurchased				= new HashMap<String, TransactionHandleInfo>();
		_productsavailable 			= new HashMap<String, ProductInfo>();
		_transactions 				= new HashMap<String, TransactionHandleInfo>();
	}
	
    /**
     * Initialize must be called afterward; the context is used to create the helper and to
     * register the purchases-updated receiver, and the activity is used to launch the purchase
     * flow.
     */
    public QNStoreBridge(Activity activity, Context context, String base64publickey)
    {
    	this();

        _base64publickey = base64publickey;
        _activityref = activity;
        _context = context;
    }

	/**
	 * Only allowed from state NONE with no helper and a non-null context. Returning true means
	 * setup was started, not that it finished; the outcome arrives later in _initstatus, so poll
	 * GetInitializeStatus until it leaves SETUP_WAITING.
	 */
	public boolean Initialize()
	{
		boolean iabstartupsuccess = false;

		if(_state != STORESTATE_NONE)
		{
			logError("Cannot initialize when storestate is not none.");
		}
		else
		{
			if(_helper != null)
			{
				logError("helper already exists! You must be misusing this.");
			}
			else if (_context == null)
			{
				logError("An activity's context is required to initialize.");
			}
			else
			{
				logDebug("Creating IAB helper.");

				_initstatus = SETUP_WAITING;
				_requestproductsrefcount 	= 0;
				_lasttransactionhandle 		= 0;

				// Identifiers, products and transactions from an earlier session are dropped, and
				// state moves to FREE at once even though setup is still running.
				_productidentifiers.clear();
				_productsavailable.clear();
				_transactions.clear();
				
				_state = STORESTATE_FREE;
				_storeactivity = STOREACTIVITY_NONE;
				_broadcastreceiver = null;

				_helper = new IabHelper(_context, _base64publickey);

				// enable debug logging (for a production application, you should set this to false).
				_helper.enableDebugLogging(true);

				iabstartupsuccess = _startSetup();

				if (iabstartupsuccess) {
					logDebug("Call Setup successful! Ready.");
				}
				else {
					logError("Error: Call Setup unsuccessful.");
				}
			}
		}
		
		return iabstartupsuccess;
	}

	/**
	 * Returns one of the SETUP_ constants: 0 waiting, 1 success, 2 billing failure or disposed
	 * helper, 3 remote exception.
	 */
	public int GetInitializeStatus(){
		return _initstatus;
	}
	
	/**
	 * Only succeeds in state FREE, so it is refused while a product request or purchase is
	 * outstanding; the receiver is unregistered before the helper is disposed, and state returns
	 * to NONE so Initialize can run again.
	 */
	public boolean Shutdown()
	{
		boolean shutdownsuccess = false;
		
		if(_state != STORESTATE_FREE)
		{
			logError("Cannot shutdown when storestate is not free.");
		}
		else
		{
			if(_helper != null)
			{
				if(_broadcastreceiver != null){
					_context.unregisterReceiver(_broadcastreceiver);
					_broadcastreceiver = null;
				}

				logDebug("Destroying helper.");
				_helper.disposeWhenFinished();
				_helper = null;
			}

			_productsavailable.clear();
			_transactions.clear();
			_initstatus = SETUP_WAITING;
			_state = STORESTATE_NONE;
			_storeactivity = STOREACTIVITY_NONE;

			shutdownsuccess = true;
		}
		
		return shutdownsuccess;
	}
	
	/**
	 * Keeps the caller's vector itself rather than a copy, so later changes by the caller alter
	 * which identifiers are queried; refused unless state is FREE.
	 */
	public boolean SetProductIdentifiers(Vector<String> productidentifiers)
	{
		boolean setproductidentifierssuccess = true;
		
		if(_state != STORESTATE_FREE)
		{
			logError("Cannot set product identifiers if store state is not free.");
			
			setproductidentifierssuccess = false;
		}
		else
		{
			_productidentifiers = productidentifiers;
		}
		
		return setproductidentifierssuccess;
	}
	
	/**
	 * Starts an asynchronous inventory query with SKU details for every stored identifier and
	 * returns true once it has been started. The count incremented here is decremented by the
	 * inventory listener, so results are ready when IsRequestProductsFinished reports true.
	 */
	public boolean RequestProducts()
	{
		boolean requestproductssuccess = false;
				
		if(_state != STORESTATE_FREE)
		{
			logError("Cannot request products when storestate is not free.");
		} else {
			_state = STORESTATE_BUSY;
			_storeactivity = STOREACTIVITY_REQUESTPRODUCTS;
			++_requestproductsrefcount;

			logDebug("Querying inventory.");

			try {
				ArrayList<String> pidlist = new ArrayList<String>();
				for (String pid : _productidentifiers)
					pidlist.add(pid);
				_helper.queryInventoryAsync(true, pidlist, null, _gotinventorylistener);
				requestproductssuccess = true;

			} catch (IabHelper.IabAsyncInProgressException e) {
				// Restores FREE so another request can be attempted once the running async
				// operation ends.
				_state = STORESTATE_FREE;
				_storeactivity = STOREACTIVITY_NONE;

				logError("Error querying inventory. Another async operation in progress.");
			}
		}
		
		return requestproductssuccess;
	}

	/**
	 * Compares the number of started inventory queries minus those the listener has finished with
	 * zero.
	 */
	public boolean IsRequestProductsFinished(){
		return _requestproductsrefcount == 0;
	}
	
	/**
	 * Returns the live map filled by the inventory listener, keyed by SKU; changes made by the
	 * caller alter the bridge's own data.
	 */
	public HashMap<String, ProductInfo> GetProductsAvailable()
	{
		return _productsavailable;
	}
	
	public boolean HasPrepurchases()
	{
		return !_prepurchased.isEmpty();
	}

	// pick the first prepurchased product available
	public TransactionInfo ClaimPrepurchaseResult()
	{
		TransactionInfo tinfo = null;

		String productidentifier = "";
		// HashMap iteration order is unspecified, so the key taken is whichever the map yields
		// first; when the map is empty nothing is taken, the lookup below misses and null is
		// returned.
		for(String key : _prepurchased.keySet())
		{
			productidentifier = key; // simply take the first element
			break; // we just want the first element anyway.
		}

		logDebug("ClaimPrepurchaseResult to process: " + productidentifier);

		if(!_prepurchased.containsKey(productidentifier))
			logDebug("ClaimPrepurchaseResult product: " + productidentifier + " does not belong to prepurchased collection.");
		else{
			// Moving the entry into _transactions, replacing any transaction already held for that
			// product, lets ClaimPurchaseResult, IsPurchaseFinished and Consume find it; its
			// status is already COMPLETED, so the claim returns its info at once.
			TransactionHandleInfo thinfo = _prepurchased.get(productidentifier);
			_transactions.put(productidentifier, thinfo);
			_prepurchased.remove(productidentifier);

			tinfo = ClaimPurchaseResult(productidentifier);
		}

		return tinfo;
	}
	
	/**
	 * Refused for identifiers not in _productsavailable, so a product request must have finished
	 * first. Returns true once the purchase flow has launched; the outcome is written later into
	 * the transaction's status by the listener.
	 */
	public boolean Purchase(final String productidentifier, final String payload)
	{
		boolean purchasesuccess = false;

		if(!_productsavailable.containsKey(productidentifier))
			logError("Cannot purchase " + productidentifier + " because it is not available.");
		else{
			_state = STORESTATE_BUSY;
			_storeactivity = STOREACTIVITY_PURCHASE;

			// A fresh handle with status NONE replaces any earlier transaction for this product,
			// so IsPurchaseFinished reads false until the callback records a result.
			TransactionHandleInfo thinfo = new TransactionHandleInfo(new TransactionInfo(), PURCHASERESULT_NONE);
			thinfo.info.productidentifier = productidentifier;
			_transactions.put(productidentifier, thinfo);

			logDebug("Launching purchase flow for " + productidentifier);

            try {
                _helper.launchPurchaseFlow(_activityref,
                        productidentifier, RC_REQUEST,
                        new IabHelper.OnIabPurchaseFinishedListener() {

                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                logDebug("Purchase finished: " + result + ", purchase: " + purchase);

                                // State is freed first for every result, including when the helper
                                // has been disposed and the callback returns early below.
                                _state = STORESTATE_FREE;
                                _storeactivity = STOREACTIVITY_NONE;

                                int topurchaseresult = PURCHASERESULT_NONE;

                                // Maps the billing response to a PURCHASERESULT value: OK becomes
                                // 1, response 7 becomes 2, USER_CANCELED becomes 3, and any other
                                // code becomes 4 (FAILED).
                                switch (result.getResponse()) {
                                    case 7: // item already owned
                                        topurchaseresult = PURCHASERESULT_RESTORED;
                                        break;

                                    case IabHelper.BILLING_RESPONSE_RESULT_OK:
                                        topurchaseresult = PURCHASERESULT_COMPLETED;
                                        break;

                                    case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                                        topurchaseresult = PURCHASERESULT_CANCELED;
                                        break;

                                    default:
                                        topurchaseresult = PURCHASERESULT_FAILED;
                                        break;
                                }

                                if (_helper == null) return;

                                String sku;
                                // Without a purchase object the SKU cannot be read, so the
                                // identifier captured from the Purchase call finds the
                                // transaction, whose status is then set to CANCELED so polling
                                // sees it as finished.
                                if (purchase == null) {
                                    sku = productidentifier;
                                    logError("Has no purchase for " + sku);

                                    if (QNStoreBridge.this._transactions.containsKey(sku)) {
                                        TransactionHandleInfo thinfo = QNStoreBridge.this._transactions.get(sku);

                                        if (thinfo != null) {
                                            logError("Already owned.");
                                            thinfo.status = PURCHASERESULT_CANCELED;
                                        }
                                    }
                                } else {
                                    logDebug("Has a purchase.");
                                    sku = purchase.getSku();

                                    if (!_transactions.containsKey(sku))
                                        logError("Error purchasing. Purchased product doesn't have a transaction associated.");
                                    else {
                                        TransactionHandleInfo thinfo = _transactions.get(sku);

                                        if (thinfo == null)
                                            logError("Error purchasing. Purchased product doesn't have a transaction associated.");
                                        else {
                                            // The mapped result is stored first and then
                                            // overridden: FAILED when the result reports failure,
                                            // COMPLETED with receipt data when the payload
                                            // matches; when the payload check fails, the mapped
                                            // value stays and no receipt is filled in.
                                            thinfo.status = topurchaseresult;

                                            if (result.isFailure()) {
                                                logError("Error purchasing: " + result);
                                                thinfo.status = PURCHASERESULT_FAILED;
                                            } else if (!_verifyDeveloperPayload(purchase, payload)) {
                                                logError("Error purchasing. Authenticity verification failed.");
                                            } else {
                                                logDebug("Purchase successful.");
                                                // The developer payload serves as the transaction
                                                // identifier, and the Purchase is kept on the handle
                                                // because Consume needs it later.
                                                thinfo.info.transactionidentifier = purchase.getDeveloperPayload();
                                                thinfo.setExtraData(purchase);
                                                thinfo.info.receiptdata = _generateReceipt(purchase);
                                                thinfo.status = PURCHASERESULT_COMPLETED;
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        payload);
                purchasesuccess = true;
            } catch (IabHelper.IabAsyncInProgressException e) {
                _state = STORESTATE_FREE;
                _storeactivity = STOREACTIVITY_NONE;
                logError("Error launching purchase flow. Another async operation in progress.");
            }
        }

	    return purchasesuccess;
	}
	
	/**
	 * Gives false when no transaction exists for the product, so an unknown product matches no
	 * status, not even NONE.
	 */
	public boolean IsPurchaseStatus(String productidentifier, int expectedstatus)
	{
		boolean ispurchasestatus = false;
		
		if(	_transactions.containsKey(productidentifier))
		{
			TransactionHandleInfo thinfo = _transactions.get(productidentifier);
			
			if(thinfo.status == expectedstatus)
			{				
				ispurchasestatus = true;
			}
		}
		
		return ispurchasestatus;
	}
	
	/**
	 * Any status above NONE (1 to 4) counts as finished, so canceled and failed purchases also
	 * report true.
	 */
	public boolean IsPurchaseFinished(String productidentifier)
	{
		boolean ispurchasefinished = false;
		
		if(	_transactions.containsKey(productidentifier))
		{
			TransactionHandleInfo thinfo = _transactions.get(productidentifier);
			
			if(thinfo.status > PURCHASERESULT_NONE)
				ispurchasefinished = true;
		}
		
		return ispurchasefinished;
	}
	
	public boolean IsPurchaseSuccess(String productidentifier)
	{
		return IsPurchaseStatus(productidentifier, PURCHASERESULT_COMPLETED);
	}
	
	/**
	 * Returns the handle's own TransactionInfo object, or null until the purchase is finished; the
	 * transaction stays in the map until Consume removes it, so claiming twice returns the same
	 * object.
	 */
	public TransactionInfo ClaimPurchaseResult( String productidentifier )
	{	
		TransactionInfo ti = null;
		
		if(!IsPurchaseFinished(productidentifier))
		{
			// this doesn't belong to finished purchases yet
		}
		else
		{
			TransactionHandleInfo thinfo = _transactions.get(productidentifier);
			
			ti = thinfo.info;
		}
		
		return ti;
	}
	
	/**
	 * Uses the Purchase stored on the handle; the transaction is removed only when consumption
	 * succeeds, so a failed consume leaves it in place for another attempt.
	 */
	public boolean Consume(String productidentifier)
	{
		boolean b = false;
		if(!_transactions.containsKey(productidentifier))
		{
			logError("Failed to consume purchase: " + productidentifier + " because there was no transaction for it.");
		}
		else
		{
			TransactionHandleInfo thinfo = _transactions.get(productidentifier);
			
			Purchase product = thinfo.getExtraData();
			if(!_consume(product))
			{
				logError("Failed to consume purchase: " + product.getSku() + " from order: " + product.getOrderId());
			}
			else
			{
				logDebug("Successfully consumed purchase: " + product.getSku() + " from order: " + product.getOrderId());
				_transactions.remove(productidentifier);
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * Returns the most recently constructed bridge, or null before any construction.
	 */
	public static final QNStoreBridge Instance()
	{
		return _sharedinstance;
	}

	/**
	 * Called through the receiver registered after setup; re-queries inventory with the same
	 * listener without changing _state, and counts the query only after it has actually started.
	 */
	@Override
	public void receivedBroadcast() {
		logDebug("Received broadcast notification. Querying inventory.");
		try {
			ArrayList<String> pidlist = new ArrayList<String>();
			for (String pid : _productidentifiers)
				pidlist.add(pid);
			_helper.queryInventoryAsync(true, pidlist, null, _gotinventorylistener);
			++_requestproductsrefcount;
		}
		catch (IabHelper.IabAsyncInProgressException e) {
			logDebug("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * Returns true only when a helper exists and reports the activity result as handled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		boolean b = false;
		if(_helper != null) {
			// Pass on the activity result to the helper for handling
			if (_helper.handleActivityResult(requestCode, resultCode, data)) {
				logDebug("onActivityResult handled by IABUtil.");
				b = true;
			}
		} else {
			logError("handleActivityResult was not handled because there was no IABHelper.");
		}
		return b;
	}

	/**
	 * Setup runs asynchronously and this always returns true; the listener later sets _initstatus
	 * to SETUP_SUCCESS or to a failure code.
	 */
	private boolean _startSetup()
	{
		_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					logError("Error: " + result);

					// A remote exception gets its own status (3); every other failure is reported
					// as 2.
					switch(result.getResponse()) {
						case IabHelper.IABHELPER_REMOTE_EXCEPTION:
							_initstatus = SETUP_FAIL_REMOTEEXCEPTION;
							break;
						default:
							_initstatus = SETUP_FAIL_GOOGLEPLAY;
							break;
					}

				} else {

					// Have we been disposed of in the meantime? If so, quit.
					if (_helper == null) {
						logError("IABhelper has been disposed upon reaching finishing of setup.");

						_initstatus = SETUP_FAIL_GOOGLEPLAY;

					} else {
						// IAB is fully set up.
						logDebug("Setup finished.");

						// register our broadcaster
						_broadcastreceiver = new IabBroadcastReceiver(QNStoreBridge.this);
						// Registering for the purchases-updated broadcast lets receivedBroadcast
						// re-query inventory when purchases change; Shutdown unregisters this
						// receiver.
						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						_context.registerReceiver(_broadcastreceiver, broadcastFilter);

						_initstatus = SETUP_SUCCESS;
					}
				}
			}
		});

		return true;
	}

	/**
	 * Shared by RequestProducts and receivedBroadcast. It frees the state, then on success walks
	 * every requested identifier, recording owned purchases into _prepurchased and in-app SKU
	 * details into _productsavailable. The count is decremented after a success or failure is
	 * handled, but not on the early return when the helper is gone.
	 */
	private IabHelper.QueryInventoryFinishedListener _gotinventorylistener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

			_state = STORESTATE_FREE;
			_storeactivity = STOREACTIVITY_NONE;

			if (_helper == null) return;

			if (result.isFailure()) {
				logError("Failed to query inventory: " + result);
			}
			else {
				logDebug("Query inventory was successful.");

				// put this loop here to extract prepurchased items
				for (String pid : _productidentifiers) {
					logDebug("Iterating for skudetails pid: " + pid);

					// check for purchased
					Purchase prepurchaseditem = inventory.getPurchase(pid);

					// An owned item is recorded only when its payload check passes; the entry is
					// already COMPLETED with receipt data and waits for ClaimPrepurchaseResult.
					if (prepurchaseditem != null && _verifyDeveloperPayload(prepurchaseditem, prepurchaseditem.getDeveloperPayload())){
						logDebug("Prepurchased: " + pid + " found. Restoration not implemented yet. Auto-consuming.");

						TransactionHandleInfo thinfo = new TransactionHandleInfo(new TransactionInfo(), PURCHASERESULT_NONE);

						thinfo.info.productidentifier = pid;
						thinfo.info.transactionidentifier = prepurchaseditem.getDeveloperPayload();
						thinfo.setExtraData(prepurchaseditem);
						thinfo.info.receiptdata = _generateReceipt(prepurchaseditem);
						thinfo.status = PURCHASERESULT_COMPLETED;

						_prepurchased.put(pid, thinfo);
					}

					SkuDetails skudetails = inventory.getSkuDetails(pid);

					if(skudetails != null){
						// Only "inapp" SKUs are offered; details of any other type are skipped, so
						// those products are refused by Purchase.
						if(skudetails.getType().equals("inapp")){
							String sku = skudetails.getSku();
							String name = skudetails.getTitle();
							String description = skudetails.getDescription();
							String currencycode = skudetails.getPriceCurrencyCode();

							// The price string is parsed with the device's default-locale currency
							// format; if it does not fit that format, the price stays 0.0, an
							// error is logged, and the product is still added.
							NumberFormat format = NumberFormat.getCurrencyInstance();

							float price = 0.0f;
							try {
								price = format.parse(skudetails.getPrice()).floatValue();
							} catch (Exception e) {
								logError("Price parsing exception: " + e.toString());
							}

							// Keyed by the SKU from the details; a repeated query overwrites
							// earlier entries for the same SKU.
							_productsavailable.put(sku, new ProductInfo(sku, name, description, currencycode, price));
							logDebug("Product found: " + sku + " found. Name: " + name + " Price: " + currencycode + price + ".");
						}
					}

				}

				logDebug("Initial inventory query finished.");
			}

			--_requestproductsrefcount;
		}
	};

	private boolean _verifyDeveloperPayload(Purchase p, String originalpayload) {
		String payload = p.getDeveloperPayload();
		return payload.equals(originalpayload);
	}

	/**
	 * An IabException from the helper yields false instead of propagating; other exceptions are
	 * not caught here.
	 */
	private boolean _consume(Purchase purchasedproduct) {
		boolean consumesuccess = false;

		try {
			_helper.consume(purchasedproduct);
			logDebug("Successfully consumed product: " + purchasedproduct.getSku());

			consumesuccess = true;
		} catch(IabException e) {
			logDebug("Cannot consume product: " + purchasedproduct.getSku() + " because of exception: " +  e);
		}

		return consumesuccess;
	}

	// Receipt is the base64 of a JSON object holding the base64 purchase data and signature
	private String _generateReceipt(Purchase purchase)
	{
		// Bytes and strings use the platform default charset. For example, data "{}" encodes to
		// "e30=", goes into {"data":"e30=","signature":...}, and that JSON text is Base64-encoded
		// again; a JSONException leaves the result empty.
		Base64 base64 = new Base64();

		String googledata = purchase.getOriginalJson();
		String googlesig = purchase.getSignature();

		String s = "";

		JSONObject json = null;
		try {
			json = new JSONObject("{}");
			json.put("data", new String(base64.encode(googledata.getBytes())));
			json.put("signature", new String(base64.encode(googlesig.getBytes())));
			String jsonstring = json.toString();
			s = new String(base64.encode(jsonstring.getBytes()));

			logDebug("before JSON string = " + jsonstring);
			logDebug("base64 string of JSON = " + s);
		} catch (JSONException e) {
		}

		return s;
	}

	private String _base64publickey;
	
	/**
	 * NONE before Initialize and after Shutdown, FREE when idle, BUSY while a product request or
	 * purchase flow is outstanding; most public entry points check it.
	 */
	private int _state;

	private int _storeactivity;
	private long _requestproductsrefcount;
	private long _lasttransactionhandle;
	private int _initstatus;
	
	private Vector<String> _productidentifiers;
	/**
	 * Owned purchases found by inventory queries and waiting to be claimed, keyed by product
	 * identifier.
	 */
	private HashMap<String, TransactionHandleInfo> _prepurchased;
	private HashMap<String, ProductInfo> _productsavailable;
	/**
	 * Open transactions keyed by product identifier, created by Purchase or a claimed prepurchase,
	 * removed by Consume and cleared by Initialize and Shutdown.
	 */
	private HashMap<String, TransactionHandleInfo> _transactions;

	private IabHelper _helper;
	
	private Activity _activityref;
	private Context _context;
	private IabBroadcastReceiver _broadcastreceiver;
	
	private static QNStoreBridge _sharedinstance = null;

	private static final String TAG = "QNStoreBridge";
	private void logDebug(String msg) {}
	private void logError(String msg) { Log.e(TAG, msg); }

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// storestate
	private static final int STORESTATE_NONE = 0;
	private static final int STORESTATE_FREE = 1;
	private static final int STORESTATE_BUSY = 2;
	
	// storeactivity
	private static final int STOREACTIVITY_NONE 			=  0;
	private static final int STOREACTIVITY_REQUESTPRODUCTS 	=  1;
	private static final int STOREACTIVITY_PURCHASE 		=  2;
	
	// initialize status
	private static final int SETUP_WAITING 					=  0;
	private static final int SETUP_SUCCESS 					=  1;
	private static final int SETUP_FAIL_GOOGLEPLAY			=  2;
	private static final int SETUP_FAIL_REMOTEEXCEPTION		=  3;

	/**
	 * IsPurchaseFinished relies on NONE being 0 and every final result being greater.
	 */
	private static final int PURCHASERESULT_NONE 			=  0;
	private static final int PURCHASERESULT_COMPLETED 		=  1;
	private static final int PURCHASERESULT_RESTORED 		=  2;
	private static final int PURCHASERESULT_CANCELED 		=  3;
	private static final int PURCHASERESULT_FAILED 			=  4;
}
