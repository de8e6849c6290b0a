/*
 * Extends the SDL activity with public methods for device and locale identifiers, Adjust
 * attribution setup, runtime permission requests polled by request code, opening a URL in an
 * in-app or external browser, and a thin shop layer over QNStoreBridge. Work that must run on the
 * UI thread is wrapped in a FutureTask and posted with runOnUiThread, and the calling thread
 * blocks on get() for the result. Permission requests live in a concurrent map keyed by an
 * increasing code: onRequestPermissionsResult fills an entry and GetPermissionRequestResult reads
 * it. Shop methods return false, null or -1 while no bridge exists, which is before ShopInitialize
 * and after a successful ShopShutdown.
 */
package com.pelretia.qnlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeviceIdsRead;
import com.pelretia.ProductInfo;
import com.pelretia.QNStoreBridge;
import com.pelretia.TransactionInfo;

import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.libsdl.app.SDLActivity;

public class qnlauncher extends SDLActivity
{
	/**
	 * Status codes returned by GetPermissionRequestResult.
	 */
	public static final int PERMISSIONRESULT_SUCCESS = 0;
	public static final int PERMISSIONRESULT_CANCELED = 1;
	public static final int PERMISSIONRESULT_FAILURE = 2;
	public static final int PERMISSIONRESULT_WAITING = 3;
	
	/**
	 * Set only at the end of initializeAdjust's UI task, and gates the Adjust lifecycle calls in
	 * onPause and onResume so they are skipped before Adjust.onCreate has run.
	 */
	private boolean adjustInitialized = false;
	private boolean paused = false;
	/**
	 * Stays empty until the Adjust callback delivers an id, and is read through two getters, so
	 * every access goes through googleAdvertisingId_lock.
	 */
	private String googleAdvertisingId = "";
	private Object googleAdvertisingId_lock = new Object();		
	/**
	 * Source of request codes, starting at 0; each RequestPermission call takes the current value
	 * and increments it.
	 */
	private int _permissionRequestCount = 0;	
	/**
	 * Entries are never removed, so a finished code keeps reporting its final status on every
	 * later poll.
	 */
	private ConcurrentHashMap<Integer, PermissionRequestResult> _permissionRequests = new ConcurrentHashMap<Integer, PermissionRequestResult>();	
	
	public class PermissionRequestResult
	{
		/**
		 * Created with null arrays while the request is pending; they are filled by
		 * onRequestPermissionsResult.
		 */
		public PermissionRequestResult(int requestCode, String[] permissions, int[] grantResults)
		{
			this.requestCode = requestCode;
			this.permissions = permissions;
			this.grantResults = grantResults;
		}
		
		public int requestCode = -1;
		/**
		 * Volatile so a poll from another thread sees the flag cleared by
		 * onRequestPermissionsResult.
		 */
		public volatile boolean waiting = true;
		public String[] permissions = null;
		public int[] grantResults = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		// Runs after super.onCreate so the SDL setup is done first; if the asset cannot be opened,
		// openStorage swallows the IOException and creation continues.
		openStorage(getContext(), "data.jpg");
	}
	
	/**
	 * Takes a raw descriptor plus start offset and length, because an asset opened with openFd can
	 * sit inside a larger file rather than be a file of its own.
	 */
	public native void initStorageMetrics(int fd, long offset, long length);   
	

	
	private void setGoogleAdvertisingId(String gaid)
	{
		synchronized (googleAdvertisingId_lock)
		{
			googleAdvertisingId = gaid;
		}
	}
	
	
	public String getGoogleAdvertisingId()
	{
		synchronized (googleAdvertisingId_lock)
		{
			return googleAdvertisingId;
		}
	}
	
	/**
	 * Builds the Adjust config on the UI thread and blocks the caller until that task finishes;
	 * returns true on success and false if the task threw, because get() wraps the failure in an
	 * exception that is caught below.
	 */
	public boolean initializeAdjust(final String applicationToken, final boolean useSandbox)
	{			
		FutureTask<Boolean> futureResult = new FutureTask<>(new Callable<Boolean>() {
		    @Override
		    public Boolean call() throws Exception {
		        String environment = useSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION; 

		        AdjustConfig config = new AdjustConfig(qnlauncher.this, applicationToken, environment);
		        
		        if (useSandbox)
		        {
			        config.setLogLevel(LogLevel.VERBOSE);
		        }
		        
		        Adjust.onCreate(config);
		        
		        // The ad id is delivered asynchronously, so getGoogleAdvertisingId can still
		        // return an empty string right after this method returns.
		        Adjust.getGoogleAdId(qnlauncher.this, new OnDeviceIdsRead() {
				@Override
				public void onGoogleAdIdRead(String googleAdId) {
					setGoogleAdvertisingId(googleAdId);					
				}		    	
		        });
		        	      
		        // onResume only forwards to Adjust once adjustInitialized is true, so the current
		        // resumed state is reported here.
		        Adjust.onResume();
		        
				adjustInitialized = true;
				
		        return true;
		    }
		});
		
		this.runOnUiThread(futureResult);
		
		boolean result = false;
		
		try
		{						
			// Blocks until the UI thread has run the task; an ExecutionException or
			// InterruptedException leaves result false.
			result = futureResult.get();
		}
		catch (Exception e)
		{
		}
		
		return result;			
	}
	
    @Override
    protected void onPause() 
    {
        super.onPause();
        
        if (adjustInitialized)
        {
        	Adjust.onPause();
        }
        
        paused = true;
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        if (adjustInitialized)
        {
        	Adjust.onResume();
        }
        
        paused = false;
    }
    
	/**
	 * Returns the same value as getGoogleAdvertisingId.
	 */
	public String getAdvertisingID()
	{
		synchronized (googleAdvertisingId_lock)
		{
			return googleAdvertisingId;
		}		
	}
	
	
	public String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
	
	
	public String getCurrencyCode()
	{
		Locale locale = Locale.getDefault();
		// If the default locale has no supported country code, getInstance throws
		// IllegalArgumentException, which this method does not catch.
		Currency currency = Currency.getInstance(locale);
		return currency.getCurrencyCode();
	}
	
	public String getDeviceID()
	{
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getAdjustID()
	{
		return Adjust.getAdid();
	}
	
	public boolean IsPermissionGranted(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	public boolean ShouldShowPermissionRationale(String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	}
	
	/**
	 * Unknown codes and pending requests report WAITING. A finished request with null or empty
	 * grants reports CANCELED, mismatched array lengths or any denied grant report FAILURE, and
	 * otherwise SUCCESS. Example: grantResults {GRANTED, DENIED} stops at index 1 with FAILURE.
	 */
	public int GetPermissionRequestResult(int requestCode)
	{
		int status = PERMISSIONRESULT_WAITING;
			
		if (_permissionRequests.containsKey(requestCode))
		{
			PermissionRequestResult permResult = _permissionRequests.get(requestCode);
			if (permResult.waiting == false)
			{
				// Android delivers an empty grant array when the permission dialog is interrupted,
				// so empty is treated the same as null.
				if ((permResult.grantResults == null) || ((permResult.grantResults != null) && (permResult.grantResults.length == 0)))
				{
					// CANCELED
					status = PERMISSIONRESULT_CANCELED;
				}
				else
				{
					if(permResult.permissions.length == permResult.grantResults.length)
					{
						// Success input, from here
						status = PERMISSIONRESULT_SUCCESS;
						for (int index = 0; index < permResult.grantResults.length; index++)
						{
							if (permResult.grantResults[index] == PackageManager.PERMISSION_DENIED)
							{
								// FAILURE
								status = PERMISSIONRESULT_FAILURE;
								break;
							}
						}
						
					}
					else
					{
						// FAILURE
						status = PERMISSIONRESULT_FAILURE;
					}
				}
			}
		}
		
		return status;
	} 
	
	/**
	 * The pending entry is stored before requestPermissions is called, so a poll right after
	 * returns WAITING and the callback finds its entry. Example: the first call returns 0 and the
	 * second returns 1.
	 */
	public int RequestPermission(String[] permissions)
	{
		int requestCode = _permissionRequestCount++;

		_permissionRequests.put(requestCode, new PermissionRequestResult(requestCode, null, null));	
		
		ActivityCompat.requestPermissions(this, permissions, requestCode);
		
		return requestCode;
	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Callbacks for codes that RequestPermission never issued are ignored.
		if (_permissionRequests.containsKey(requestCode))
		{
			PermissionRequestResult permResult = _permissionRequests.get(requestCode);
			
			// The arrays are filled first and waiting is cleared after them, so
			// GetPermissionRequestResult never reads a finished request without its arrays.
			permResult.permissions = permissions;
			permResult.grantResults = grantResults;
			permResult.waiting = false;
		}		 
    }	

	public void ForceQuit()
	{
		// Finishes this activity and every activity below it in the same task.
		finishAffinity();
	}	

	/**
	 * Opens the named asset and hands its descriptor to native code. detachFd moves ownership of
	 * the descriptor to the receiver, so closing afd in the finally block does not close the
	 * descriptor passed on. On IOException initStorageMetrics is not called.
	 */
	public void openStorage(Context context, String fileName) 
	{
		AssetFileDescriptor afd = null;
		try {
			AssetManager assetManager = context.getAssets();
			afd = assetManager.openFd(fileName);
			this.initStorageMetrics(afd.getParcelFileDescriptor().detachFd(), afd.getStartOffset(), afd.getLength());
		} catch (IOException e) {
		}
		finally
		{
			if (afd != null)
			{
				try { afd.close(); } catch(IOException e) { }
			}
		}
	}
	
	/**
	 * Vertical full-size layout with a black bar holding a close button on the right, above a
	 * WebView with JavaScript enabled. The constructor adds itself to parent, so it must run on
	 * the UI thread, and the close button removes it again.
	 */
	public static class BrowserLinearLayout extends LinearLayout
	{
		private ImageButton mButton;
		private WebView mWebView;
		
		public BrowserLinearLayout(Context context, ViewGroup parent)
		{
			super(context);
			
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			setOrientation(LinearLayout.VERTICAL);
			
			{ // Close button layout
				LinearLayout btnlayout = new LinearLayout(context);
				btnlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				btnlayout.setOrientation(LinearLayout.HORIZONTAL);
				btnlayout.setGravity(Gravity.RIGHT);
				btnlayout.setBackgroundColor(android.graphics.Color.BLACK);
				
				mButton = new ImageButton(context);
				mButton.setId(257);
				mButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
				mButton.setBackgroundColor(android.graphics.Color.BLACK);
				{
					LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					mButton.setLayoutParams(bparams);
				}
				
				btnlayout.addView(mButton);
				
				addView(btnlayout);
			}
			
			{ // Web Page Layout
				mWebView = new WebView(context); 		   
				mWebView.setWebChromeClient(new WebChromeClient());
				mWebView.setId(256);
				mWebView.setScrollContainer(false);
			
				WebSettings webSettings = mWebView.getSettings();

				webSettings.setJavaScriptEnabled(true);
				{
					LinearLayout.LayoutParams wvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					mWebView.setLayoutParams(wvparams);
				}
				
				addView(mWebView);
			}
			
			parent.addView(this);
			
			setVisibility(VISIBLE);
			
			// The listener is attached last, once this layout is already in parent and can be
			// removed from it.
			mButton.setOnClickListener(new ClickCallback(parent, this));
		}
		
		public WebView getTheWebView()
		{
			return mWebView;
		}
		
		public ImageButton getTheButton()
		{
			return mButton;
		}
		
		/**
		 * Removes the given child from its parent on click, closing the in-app browser.
		 */
		static class ClickCallback implements View.OnClickListener
		{
			ViewGroup parent;
			View childtoremove;
			
			public ClickCallback(ViewGroup parent, View childtoremove)
			{
				this.parent = parent;
				this.childtoremove = childtoremove;
			}

			@Override
			public void onClick(View v) 
			{
				parent.removeView(childtoremove);
			}			
		}		
	}
	
	/**
	 * Starts an ACTION_VIEW intent for the URL, so the system chooses which app opens it.
	 */
	static class OpenExternalBrowserInvoker implements Runnable
	{
		Activity activity;
		ViewGroup viewGroup;
		String url;
		
		public OpenExternalBrowserInvoker(Activity activity, ViewGroup viewGroup, String url)
		{
			this.activity = activity;
			this.viewGroup = viewGroup;
			this.url = url;
		}
		
		@Override
		public void run() 
		{
		    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    activity.startActivity(browserIntent);
		}	
	}
	
	static class OpenInternalBrowserInvoker implements Runnable
	{
		Activity activity;
		ViewGroup viewGroup;
		String url;
		
		public OpenInternalBrowserInvoker(Activity activity, ViewGroup viewGroup, String url)
		{
			this.activity = activity;
			this.viewGroup = viewGroup;
			this.url = url;
		}
		
		@Override
		public void run() 
		{
			// Creating the layout also attaches it to viewGroup, so only the page load is left to
			// do.
			BrowserLinearLayout browser = new BrowserLinearLayout(activity, viewGroup);
			WebView wv = browser.getTheWebView();
			
			wv.loadUrl(url);
		}	
	}
	
	/**
	 * Returns true once the invoker is posted; it does not wait for run, so an error while opening
	 * the page is not reported. mLayout is the layout inherited from SDLActivity.
	 */
	public boolean openBrowser(String url, boolean external)
	{
		boolean result = false;
		
		try
		{
			if (external)
			{
				this.runOnUiThread(new OpenExternalBrowserInvoker(this, mLayout, url));
			}
			else
			{
				this.runOnUiThread(new OpenInternalBrowserInvoker(this, mLayout, url));
			}
			
			result = true;
		}
		catch (Throwable e)
		{
		}
		
		return result;
	}
	
	//
	// Shop stuff
	//
	private QNStoreBridge				_bridge = null;
	
	/**
	 * Creates a new bridge each call, replacing any earlier one, and returns what Initialize
	 * reports.
	 */
	public boolean ShopInitialize(String base64key) 
	{
		_bridge = new QNStoreBridge(this, getContext(), base64key);
		return _bridge != null && _bridge.Initialize();
	}
	
	public int ShopGetInitializeStatus()
	{
		// -1 means no bridge exists; other values come from the bridge.
		return _bridge == null ? -1 : _bridge.GetInitializeStatus();
	}
	
	public boolean ShopShutdown()
	{
		boolean result = false;
		
		// If Shutdown returns false the bridge is kept, so it can still be used or shut down
		// again.
		if (_bridge != null && _bridge.Shutdown())
		{
			_bridge = null;
			result = true;
		}
		
		return result;
	}
	
	public boolean ShopSetProductIdentifiers(String [] productidentifiers)
	{
		// Copies the array into the Vector the bridge takes; a null array throws
		// NullPointerException in the loop.
		Vector<String> vproductidentifiers = new Vector<String>();
		
		for (String pid : productidentifiers)
		{
			vproductidentifiers.add(pid);
		}		
		
		return _bridge != null && _bridge.SetProductIdentifiers(vproductidentifiers);
	}
	
	/**
	 * Starts the product request on the UI thread and blocks for its start result; completion is
	 * polled with ShopIsRequestProductsFinished.
	 */
	public boolean ShopRequestProducts()
	{
		boolean result = false;
		
		
		if (_bridge != null)
		{
			FutureTask<Boolean> futureResult = new FutureTask<>(new Callable<Boolean>() {
			    @Override
			    public Boolean call() throws Exception {
			        return _bridge.RequestProducts();
			    }
			});
			
			this.runOnUiThread(futureResult);
			
			try
			{						
				result = futureResult.get();
			}
			catch (Exception e)
			{
			}
		}		
		
		return result;
	}
	
	public boolean ShopIsRequestProductsFinished()
	{
		return _bridge != null && _bridge.IsRequestProductsFinished();
	}
	
	/**
	 * Returns null when no bridge exists, otherwise the available products in HashMap iteration
	 * order, which is not sorted.
	 */
	public ProductInfo [] ShopGetProductsAvailable()
	{
		ProductInfo [] retproducts = null;
		
		if (_bridge == null)
		{
			retproducts = null;
		}
		else
		{
			HashMap<String, ProductInfo> productsavailable = _bridge.GetProductsAvailable();
			
			int size = productsavailable.size();
			
			retproducts = new ProductInfo[size];
			
			int ctr = 0;
			
			for (ProductInfo pinfo : productsavailable.values())
			{
				retproducts[ctr] = pinfo;
				ctr++;
			}
		}
		
		return retproducts;
	}
	
	public boolean ShopPurchase(String productidentifier, String payload)
	{
		return _bridge != null && _bridge.Purchase(productidentifier, payload);
	}
	
	public boolean ShopIsPurchaseStatus(String productidentifier, int expectedstatus)
	{
		return _bridge != null && _bridge.IsPurchaseStatus(productidentifier, expectedstatus);
	}
	
	public boolean ShopIsPurchaseFinished(String productidentifier)
	{
		return _bridge != null && _bridge.IsPurchaseFinished(productidentifier);
	}
	
	public boolean ShopIsPurchaseSuccess(String productidentifier)
	{
		return _bridge != null && _bridge.IsPurchaseSuccess(productidentifier);
	}
	
	public TransactionInfo ShopClaimPurchaseResult(String productid)
	{
		return _bridge == null ? null : _bridge.ClaimPurchaseResult(productid);
	}
	
	public boolean ShopConsume(String productidentifier)
	{
		return _bridge != null && _bridge.Consume(productidentifier);
	}	
	
	public boolean ShopHasPrepurchases()
	{
		return _bridge != null && _bridge.HasPrepurchases();
	}	
	
	public TransactionInfo ShopClaimPrepurchaseResult()
	{
		return _bridge == null ? null : _bridge.ClaimPrepurchaseResult();
	}
	
    /**
     * Offers the result to the bridge first and passes it to super only when the bridge does not
     * handle it. onActivityResult is delivered on the UI thread, where runOnUiThread runs the task
     * at once, so get() returns without waiting.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                   final Intent data) 
    {
    	if (_bridge != null)
    	{
    		FutureTask<Boolean> futureResult = new FutureTask<>(new Callable<Boolean>() {
    			@Override
    			public Boolean call() throws Exception {
    				return _bridge.handleActivityResult(requestCode, resultCode, data);
    			}
    		});
    		
    		this.runOnUiThread(futureResult);       	
    		
    		boolean result = false;
    		
    		try
    		{						
    			result = futureResult.get();
    		}
    		catch (Exception e)
    		{
    		}
    		
    		if (!result)
    		{
    			super.onActivityResult(requestCode, resultCode, data);    	
    		}
    	}
    }   	
}
