/*
 * Records each purchase callback's name and arguments in Journal, in call order, and does nothing
 * more.
 */
package engine;

import com.evromex.utils.PurchaseManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: the purchase results and product details that
 * PurchaseManager hands on, each journalled.
 */
@Implements(PurchaseManager.class)
public class ShadowPurchaseManager
{
	@Implementation
	protected static void nativeGotProductDetails(String json, String message, int code)
	{
		Journal.record("nativeGotProductDetails", json, message, code);
	}

	@Implementation
	protected static void nativePurchaseCompleted(String transactionId, String productId, String receipt, String signature, boolean userTriggered)
	{
		Journal.record("nativePurchaseCompleted", transactionId, productId, receipt, signature, userTriggered);
	}

	@Implementation
	protected static void nativePurchasePending(String transactionId, String productId)
	{
		Journal.record("nativePurchasePending", transactionId, productId);
	}

	@Implementation
	protected static void nativePurchaseFailed(String productId, String description, int errorCode)
	{
		Journal.record("nativePurchaseFailed", productId, description, errorCode);
	}

	@Implementation
	protected static void nativePurchaseCancelled(String productId)
	{
		Journal.record("nativePurchaseCancelled", productId);
	}
}
