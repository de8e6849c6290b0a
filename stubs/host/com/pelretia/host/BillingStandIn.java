// Stand-in for Google Play's in-app billing service (API 3), a billing service that is not
// rebuilt; Host registers it as com.android.vending's billing service. It sells what its caller
// puts in its catalogue and answers unpaid: its buy screen answers "user canceled" until a test's
// own call of pay hands it a private key. From then on the buy screen's answer is a purchase
// signed SHA1withRSA with that key, and the item counts as owned until it is consumed.
package com.pelretia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class BillingStandIn extends IInAppBillingService.Stub
{
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
	/** By product id: the purchase's data, its signature and its token. */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private PrivateKey payKey;
	private String[] buyRequest;
	private int orders;

	public void addProduct(String id, String title, String description, String price, String currencyCode)
			throws JSONException
	{
		catalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
				.put("price_currency_code", currencyCode).put("title", title).put("description", description));
	}

	/** A test's own call: the buy screen pays from now on, signing with key. */
	public void pay(PrivateKey key)
	{
		payKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Subscriptions get 3 here, although Google Play's billing also supports "subs".
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		// The type is ignored, and entries carry fewer fields than Google Play's.
		ArrayList<String> details = new ArrayList<>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(id)) details.add(catalogue.get(id).toString());
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!catalogue.containsKey(sku)) return answer(4);
		if (owned.containsKey(sku)) return answer(7);
		buyRequest = new String[] { packageName, sku, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// Type and continuation token are ignored: every owned item comes back in one answer,
		// where Google Play may page them.
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values())
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.values().removeIf(purchase -> purchase[2].equals(purchaseToken)) ? 0 : 8;
	}

	/**
	 * The host's part of the buy screen: delivers to the activity's onActivityResult, under the
	 * request code that the buy intent was started with, what the screen answers.
	 */
	public void answerBuyScreen(Activity activity) throws JSONException, GeneralSecurityException
	{
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Intent result = new Intent();
		if (payKey == null)
		{
			shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
			return;
		}
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", buyRequest[0])
				.put("productId", buyRequest[1]).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("developerPayload", buyRequest[2]).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(payKey);
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(buyRequest[1], new String[] { data, signature, token });
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, result.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	private static Bundle answer(int responseCode)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
