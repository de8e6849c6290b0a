/*
 * Each test fills BillingStandIn with two products, launches the game against it, and drives the
 * shop through the same calls the game makes. A fresh RSA key pair goes to ShopInitialize as
 * base64, and store.pay chooses the key that signs purchases. Paying with a different key
 * therefore decides whether a purchase passes verification.
 */
package com.pelretia.qnlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelretia.ProductInfo;
import com.pelretia.TransactionInfo;
import com.pelretia.host.BillingStandIn;
import com.pelretia.host.Host;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop, called as the game calls it, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
	/**
	 * The game's initialize status values as this test reads them; a status of -1 after shutdown
	 * is checked where it happens.
	 */
	private static final int SETUP_WAITING = 0;
	private static final int SETUP_SUCCESS = 1;
	private static final int SETUP_FAIL_GOOGLEPLAY = 2;

	private final BillingStandIn store = new BillingStandIn();
	/**
	 * A new 2048-bit pair is made for each test instance, so no test can accept a signature made
	 * for another.
	 */
	private final KeyPair keys = keyPair();
	private qnlauncher game;

	@Before
	public void fillTheStore() throws Exception
	{
		store.addProduct("gems_small", "Small gems", "A handful of gems", "$0.99", "USD");
		store.addProduct("gems_large", "Large gems", "A chest of gems", "$4.99", "USD");
	}

	@Test
	public void setupSucceedsWithTheStoreAndShutsDown() throws Exception
	{
		open();
		assertTrue(game.ShopShutdown());
		// After shutdown the status reads -1, which is none of the setup values above.
		assertEquals(-1, game.ShopGetInitializeStatus());
	}

	@Test
	public void setupFailsWithoutABillingService()
	{
		// Launched without the store, so there is no billing service: setup fails right away and
		// the status is read with no idling.
		game = Host.launch().get();
		game.ShopInitialize(publicKey());
		assertEquals(SETUP_FAIL_GOOGLEPLAY, game.ShopGetInitializeStatus());
	}

	@Test
	public void catalogueGivesTheStoresProductsOnly() throws Exception
	{
		open();
		// gems_unknown is not in the store, so only two of the three ids come back as products.
		requestProducts("gems_small", "gems_large", "gems_unknown");

		Map<String, ProductInfo> products = new HashMap<>();
		for (ProductInfo product : game.ShopGetProductsAvailable()) products.put(product.getIdentifier(), product);
		assertEquals(2, products.size());
		assertEquals("Small gems", products.get("gems_small").getName());
		// The price is a float parsed from "$0.99"; the formatted price puts the currency code
		// before the number, as in "USD 4.99".
		assertEquals(0.99f, products.get("gems_small").getPrice(), 0.0001f);
		assertEquals("USD 4.99", products.get("gems_large").getFormattedPrice());
	}

	@Test
	public void unpaidPurchaseEndsUnsuccessful() throws Exception
	{
		open();
		requestProducts("gems_small");
		// The store was never told to pay, so the buy screen's answer is not a paid purchase: the
		// purchase finishes but is not a success.
		buy("gems_small", "order-1");

		assertTrue(game.ShopIsPurchaseFinished("gems_small"));
		assertFalse(game.ShopIsPurchaseSuccess("gems_small"));
	}

	@Test
	public void paidPurchaseGivesItsReceiptAndIsConsumed() throws Exception
	{
		// Paying with the private half of the key given to ShopInitialize means the purchase's
		// signature verifies.
		store.pay(keys.getPrivate());
		open();
		requestProducts("gems_small");
		buy("gems_small", "order-2");

		assertTrue(game.ShopIsPurchaseSuccess("gems_small"));
		TransactionInfo transaction = game.ShopClaimPurchaseResult("gems_small");
		assertEquals("order-2", transaction.getTransactionIdentifier());
		// The receipt is base64 JSON whose "data" and "signature" fields are base64 again. The
		// signature field decodes to base64 text, which is decoded once more into the signature
		// bytes.
		JSONObject receipt = new JSONObject(decode(transaction.getReceiptData()));
		String data = decode(receipt.getString("data"));
		assertEquals("gems_small", new JSONObject(data).getString("productId"));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update(data.getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(decode(receipt.getString("signature")))));

		assertTrue(game.ShopConsume("gems_small"));
		// After consuming, the store reports no owned items (3 is the API version), so the item
		// could be bought again.
		assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception
	{
		// A newly generated pair, not the one whose public key the game holds, so verification
		// fails and the purchase ends finished but unsuccessful.
		store.pay(keyPair().getPrivate());
		open();
		requestProducts("gems_small");
		buy("gems_small", "order-3");

		assertTrue(game.ShopIsPurchaseFinished("gems_small"));
		assertFalse(game.ShopIsPurchaseSuccess("gems_small"));
	}

	@Test
	public void itemOwnedAtTheInventoryQueryIsAPrepurchase() throws Exception
	{
		store.pay(keys.getPrivate());
		open();
		requestProducts("gems_small");
		buy("gems_small", "order-4");
		// An item bought during the running session is not counted as a prepurchase.
		assertFalse(game.ShopHasPrepurchases());

		// the game starts its shop again with the item bought but not consumed
		assertTrue(game.ShopShutdown());
		// Setup runs again on the same game and store, with the paid item still not consumed, so
		// the inventory query finds it already owned.
		openShop();
		requestProducts("gems_small");

		assertTrue(game.ShopHasPrepurchases());
		TransactionInfo transaction = game.ShopClaimPrepurchaseResult();
		assertEquals("gems_small", transaction.getProductIdentifier());
		assertEquals("order-4", transaction.getTransactionIdentifier());
		// Claiming the only prepurchase empties the list.
		assertFalse(game.ShopHasPrepurchases());
	}

	@Test
	public void purchasesUpdatedBroadcastRequeriesTheInventory() throws Exception
	{
		open();
		requestProducts("gems_small", "gems_new");
		// gems_new is not in the store yet, so only gems_small comes back.
		assertEquals(1, game.ShopGetProductsAvailable().length);

		store.addProduct("gems_new", "New gems", "Fresh gems", "$1.99", "USD");
		// After the product is added, the broadcast makes the game query again; the test idles
		// until the second product shows up.
		game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));

		assertTrue(Host.idleUntil(() -> game.ShopGetProductsAvailable().length == 2));
		assertTrue(game.ShopIsRequestProductsFinished());
	}

	private void open() throws InterruptedException
	{
		game = Host.launch(store).get();
		openShop();
	}

	private void openShop() throws InterruptedException
	{
		assertTrue(game.ShopInitialize(publicKey()));
		// The result of idleUntil is not checked here; if the wait ran out, the status would still
		// be WAITING, and the next assertion would fail.
		Host.idleUntil(() -> game.ShopGetInitializeStatus() != SETUP_WAITING);
		assertEquals(SETUP_SUCCESS, game.ShopGetInitializeStatus());
	}

	private void requestProducts(String... ids) throws InterruptedException
	{
		assertTrue(game.ShopSetProductIdentifiers(ids));
		assertTrue(game.ShopRequestProducts());
		assertTrue(Host.idleUntil(() -> game.ShopIsRequestProductsFinished()));
		assertNotNull(game.ShopGetProductsAvailable());
	}

	private void buy(String id, String payload) throws Exception
	{
		assertTrue(game.ShopPurchase(id, payload));
		// answerBuyScreen delivers the buy screen's result to the game, paid or not as store.pay
		// decided.
		store.answerBuyScreen(game);
	}

	private String publicKey()
	{
		// getEncoded gives the X.509 form that IabHelper parses with X509EncodedKeySpec, encoded
		// here as base64.
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	private static String decode(String base64)
	{
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static KeyPair keyPair()
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Wrapped in an unchecked exception so the method can be called from the field
			// initializer of keys.
			throw new IllegalStateException(e);
		}
	}
}
