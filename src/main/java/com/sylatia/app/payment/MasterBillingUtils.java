/*
 * Drives Google Play subscription billing for two products through a BillingHandler. Prices and
 * purchase flags are cached in GenericPersistenceManager, new purchases are reported to
 * MasterServiceBroker and then acknowledged, and registered IAPListeners hear of each change. init
 * must run first: it wires the handler's events back into this object, and once the handler
 * reports ready, prices and current purchases are fetched. Account recovery tries a current
 * purchase, then hashed purchase-history tokens, then a plain user announcement, and retries with
 * growing delays after a failure. Promo codes are checked against the subscription's offers and
 * handed to the handler for later purchase flows.
 */
package com.sylatia.app.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sylatia.app.MasterApplication;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.ClaimIdentityRequest;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.Receipt;
import com.sylatia.app.presentation.MainActivity;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MasterBillingUtils
{
	/**
	 * Created lazily by getInstance; the constructor is also public, so other instances with their
	 * own BillingHandler can be made.
	 */
	private static MasterBillingUtils INSTANCE;
	public static final String PRODUCT_SINGLEUSER = "monthly_singleuser_subscription";
	public static final String PRODUCT_FAMILY = "monthly_family_subscription";
	/**
	 * Notified in registration order by price updates, new purchases and purchase refreshes.
	 */
	private List<IAPListener>mPriceListeners = new ArrayList<>();
	private final BillingHandler mBilling;
	private Context mContext;
	private String mCurrentProductBeingPurchased;
	/**
	 * Holds the code accepted by activatePromoCode; clearPromoCode sets it back to null.
	 */
	private PromotionCode currentlyActiveCode;

    public MasterBillingUtils()
    {
		mBilling = new BillingHandler();
    }


    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static MasterBillingUtils getInstance()
	{
        if ( INSTANCE == null )
        {
            INSTANCE = new MasterBillingUtils();
        }
        return INSTANCE;
    }

	/**
	 * Each listed failure code is recorded in Crashlytics as an exception named after it, and the
	 * method returns true; any other code, OK included, returns false. Only SERVICE_DISCONNECTED
	 * also asks the handler to reconnect.
	 */
	public boolean handleBillingEvents(int event, Context context )
	{

		switch( event ) {
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_FEATURE_NOT_SUPPORTED"));
				return true;
			}
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_SERVICE_DISCONNECTED"));
				mBilling.connectBillingLibrary();
				return true;
			}
			case BillingClient.BillingResponseCode.USER_CANCELED: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_USER_CANCELED"));
				return true;
			}
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_SERVICE_UNAVALIABLE"));
				return true;
			}
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_BILLING_UNAVALIABLE"));
				return true;
			}
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_ITEM_UNAVALIABLE"));
				return true;
			}
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_DEVELOPER_ERROR"));
				return true;
			}
			case BillingClient.BillingResponseCode.ERROR: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_ERROR"));
				return true;
			}
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_ITEM_ALREADY_OWNED"));
				return true;
			}
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
				FirebaseCrashlytics.getInstance().recordException(new Exception("BILLINGEVENT_ITEM_NOT_OWNED"));
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * The listener is registered before mBilling.init runs, so events fired while the handler
	 * starts up already reach this object.
	 */
	public void init( final Context context )
	{
		this.mContext = context;

		final MasterBillingUtils master = this;

		mBilling.registerListener(new BillingHandler.BillingListener()
		{
			@Override
			public void billingSystemReady()
			{
				Log.d("MasterBillingUtils", "billingSystemReady");
				// Runs on every ready signal; true marks an initial check, so only purchases not
				// yet stored or not yet acknowledged are registered again, and listeners get no
				// updatePurchase call from this pass.
				master.updatePricesFromGoogle();
				master.updatePurchasesFromGoogle(true);
			}

			@Override
			public void availableProducts(List<ProductDetails> list) {
				// A null list stops here; an empty list simply stores nothing.
				if( list == null )
				{
					Log.d("DEBUG::", "DETAILS are pretty empty");
					return;
				}

				for( ProductDetails productDetails: list )
				{
					String id = productDetails.getProductId();

					// Debug output only: every offer and each of its pricing phases are logged.
					for( ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails() )
					{
						Log.d("PriceOfferDetails", "Offer id: " + offerDetails.getOfferId() + ", token: " + offerDetails.getOfferToken());
						for( ProductDetails.PricingPhase pricingPhase: offerDetails.getPricingPhases().getPricingPhaseList() )
						{
							Log.d("PriceOfferDetails", "\tOffer price: " + pricingPhase.getFormattedPrice());
							Log.d("PriceOfferDetails", "\tOffer billing period: " + pricingPhase.getBillingPeriod());
							Log.d("PriceOfferDetails", "\tOffer recurrence mode: " + pricingPhase.getRecurrenceMode());
							Log.d("PriceOfferDetails", "\tOffer billing cycle count: " + pricingPhase.getBillingCycleCount());
						}
					}

					// The stored price comes from the first offer's last pricing phase, so for an
					// offer with a trial phase followed by a monthly phase the monthly price is
					// kept. At least one offer and one phase must exist, or get throws.
					ProductDetails.SubscriptionOfferDetails productOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
					ProductDetails.PricingPhase pricingPhase = productOfferDetails.getPricingPhases().getPricingPhaseList().get(productOfferDetails.getPricingPhases().getPricingPhaseList().size() - 1);
					String price = pricingPhase.getFormattedPrice();
					String currencyCode = pricingPhase.getPriceCurrencyCode();
					Long priceMicroUnits = pricingPhase.getPriceAmountMicros();

					master.updatePriceOnId( id, price, priceMicroUnits, currencyCode );

					Log.d("DEBUG", "ProductDetails:" + id + "/" + price + "/" + currencyCode );
				}
			}

			@Override
			public void error(int response)
			{
				// The flag is set before the error is handled, so MainActivity stays on the same
				// page at its next focus change.
				MainActivity.forceSamePageOnNextFocusChange = true;
				master.handleBillingEvents( response, mContext );
			}

			@Override
			public void itemPurchased(Purchase purchase)
			{
				// false refreshes the stored purchase flags and notifies listeners but
				// re-registers nothing; this callback registers the new purchase itself below.
				updatePurchasesFromGoogle( false );

				for( IAPListener listener: mPriceListeners)
				{
					// Each listener gets its own copy of the purchased product ids.
					listener.productPurchaseChanged( new ArrayList<>(purchase.getProducts()));
				}

				// Send the receipt to master-service
				MasterServiceBroker.getInstance().registerPurchase(purchase, new Callback()
				{
					@Override
					public void success(Object receipt)
					{
						// Confirm purchase to Google
						if (!purchase.isAcknowledged())
						{
							mBilling.acknowledgePurchase(purchase);
						}
					}

					@Override
					public void failure(String errorMessage)
					{
						String debugString = "Failed to register purchase during onPurchasesUpdated flow: " + errorMessage;
						Log.e("MasterBillingUtils", debugString);
						FirebaseCrashlytics.getInstance().recordException(new Exception( debugString ));
					}
				});
			}

			@Override
			public void fetchHistoricalPurchases( BillingHandler.OnCompleteListener listener )
			{
				// Delegates to the handler, which reports to the given listener when the history
				// has been fetched.
				mBilling.getSubscriptionPurchaseHistoryTokenHashes( listener );
			}

			@Override
			public void claimIdentity()
			{
				// Starts the retrying recovery at iteration 0 on the shared instance.
				getInstance().claimIdentity();
			}
		});

		mBilling.init( mContext );
	}

	/**
	 * pricesUpdated follows a stored price, productPurchaseChanged carries the product ids of a
	 * new purchase, and updatePurchase follows a purchase refresh or a registration.
	 */
	public interface IAPListener
	{
		void pricesUpdated();
		void productPurchaseChanged(ArrayList<String>productID);
		void updatePurchase();
	}

	/**
	 * A new listener is told at once when a single-user price is already cached, so it can show a
	 * price before the next refresh.
	 */
	public void registerPriceUpdateListener( final IAPListener listener )
	{
		mPriceListeners.add( listener );
		if( GenericPersistenceManager.getInstance().getString( STORAGE_PRICE+PRODUCT_SINGLEUSER,null) !=null )
			listener.pricesUpdated();
	}

	public void deregisterPriceUpdateListener( final IAPListener listener )
	{
		mPriceListeners.remove( listener );
	}

	/**
	 * Acts only when didJustConnect is true; with false it just logs. An acknowledged purchase
	 * that is already stored under its first product id is skipped. Otherwise registration runs on
	 * a new thread, so the wait below never blocks the caller.
	 */
	public void updatePurchase(Purchase purchase, boolean didJustConnect )
	{
		Log.d("MasterBillingUtils", "updatePurchase "+purchase.toString()+" "+didJustConnect);
		if( didJustConnect )
		{
			if (purchase.isAcknowledged() && GenericPersistenceManager.getInstance().get(STORAGE_PURCHASED + purchase.getProducts().get(0), purchase.getClass()) != null) {
				Log.d("MasterBillingUtils", "non-null purchase. returning");
				return;
			}

			Log.d("MasterBillingUtils", "Registering purchase");
			new Thread(() -> {
				// Polls for a user id up to USER_ID_RETRY_COUNT times, sleeping
				// USER_ID_RETRY_SLEEP_INTERVAL between checks; an interrupt only cuts the current
				// sleep short.
				for (int i = 0; MasterServiceBroker.getInstance().getUserId() == null && i < MasterApplication.USER_ID_RETRY_COUNT; i++) {
					try {
						Log.i("MasterBillingUtils", "updatePurchase: Wait until UserId is available: Iteration:" + i);
						Thread.sleep(MasterApplication.USER_ID_RETRY_SLEEP_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Registration still goes ahead when no user id arrived; the missing id is only
				// reported.
				if (MasterServiceBroker.getInstance().getUserId() == null) {
					Log.e("MasterBillingUtils", "updatePurchase: User ID is null");
					FirebaseCrashlytics.getInstance().recordException(new Exception("updatePurchase: User ID is null"));
				}

				// Send the receipt to master-service
				MasterServiceBroker.getInstance().registerPurchase(purchase, new Callback() {
					@Override
					public void success(Object receiptID) {
						Log.d("MasterBillingUtils", "registerPurchase " + receiptID);
						// Listeners hear of the registration before the purchase is acknowledged
						// to Google.
						for (IAPListener listener : mPriceListeners) {
							listener.updatePurchase();
						}
						// Confirm purchase to Google
						mBilling.acknowledgePurchase(purchase);
					}

					@Override
					public void failure(String errorMessage) {
						String debugString = "Failed to register purchase: " + errorMessage;
						Log.e("MasterBillingUtils", debugString);
						FirebaseCrashlytics.getInstance().log(debugString);
					}
				});
			}).start();
		}
	}

	/**
	 * Sends a receipt built from the purchase to the service. A non-null result sets the billing
	 * validator, continues authorization and passes the result on. A null result while no ID is
	 * known falls back to hashed history tokens, or to announcing the user when the history is
	 * empty. A null result while an ID is already set ends with no callback at all.
	 */
	public void claimIdentity( Purchase purchase, final Callback callback)
	{
		// Send the purchase receipt to master service to recover the account
		MasterServiceBroker.getInstance().claimIdentity(new ClaimIdentityRequest( new Receipt( purchase.getOrderId(), purchase.getPackageName(), new ArrayList<>(purchase.getProducts()), purchase.getPurchaseToken())), new Callback() {
			@Override
			public void success(Object resultBody) {
				if ( resultBody != null )
				{
					MasterServiceBroker.getInstance().setShazingIDValidator("GOOGLE_BILLING");
					MasterServiceBroker.getInstance().continueAutorize();
					if (callback != null) {
						callback.success(resultBody);
					}
				} else if (MasterServiceBroker.getInstance().getShazingID() == null)
				{
					List<String> purchaseTokenHashList = new ArrayList<>();
					for (PurchaseHistoryRecord phr: mBilling.getPurchaseHistoryRecords())
					{
						// Tokens are sent as MD5 hex hashes, the same form
						// claimIdentityFromHistory expects.
						purchaseTokenHashList.add(MD5_Hash(phr.getPurchaseToken()));
					}

					if (purchaseTokenHashList.size() > 0) {
						MasterBillingUtils.this.claimIdentityFromHistory(purchaseTokenHashList, callback);
					} else
					{
						announceUser( callback );
					}
				}
			}

			@Override
			public void failure(String message) {
				String debugString = "claimIdentity failed: "+message;
				Log.e("MasterBillingUtils", debugString);
				FirebaseCrashlytics.getInstance().recordException(new Exception(debugString));

				if (callback != null)
				{
					callback.failure(message);
				}
			}
		});
	}


	/**
	 * Handles results the same way as claimIdentity with a purchase, except that a null result
	 * with no known ID announces the user without passing this callback on.
	 */
	public void claimIdentityFromHistory( List<String> purchaseTokenHashes, final Callback callback )
	{
		MasterServiceBroker.getInstance().claimIdentityFromHistory(purchaseTokenHashes, new Callback() {
			@Override
			public void success(Object object) {

				if ( object != null )
				{
					Log.d("DEBUG::", "claimIdentityFromHistory succeeded. Now authorize");

					MasterServiceBroker.getInstance().setShazingIDValidator("GOOGLE_BILLING");
					MasterServiceBroker.getInstance().continueAutorize();

					if ( callback != null )
					{
						callback.success(object);
					}
				} else if ( MasterServiceBroker.getInstance().getShazingID() == null )
				{
					announceUser();
				}
			}

			@Override
			public void failure(String message) {
				String debugString = "claimIdentityFromHistory failed: "+message;
				Log.e("MasterBillingUtils", debugString);
				FirebaseCrashlytics.getInstance().recordException(new Exception(debugString));

				if ( callback != null )
				{
					callback.failure(message);
				}
			}
		});
	}

	/**
	 * Announces without a callback; failures are still logged and recorded.
	 */
	public void announceUser( )
	{
		announceUser( null );
	}

	/**
	 * Continues authorization on success; the optional callback then gets the result, or the
	 * failure message.
	 */
	public void announceUser( final Callback callback )
	{
		MasterServiceBroker.getInstance().announceUser(new Callback() {
			@Override
			public void success(Object object)
			{
				Log.d("DEBUG::", "Successfully announced user.");

				MasterServiceBroker.getInstance().continueAutorize();
				if ( callback != null )
				{
					callback.success( object );
				}
			}

			@Override
			public void failure(String message) {
				String debugString = "announceUser failed: "+message;
				Log.e("MasterBillingUtils", debugString);
				FirebaseCrashlytics.getInstance().recordException(new Exception(debugString));

				if ( callback != null )
				{
					callback.failure( message );
				}
			}
		});
	}

	/**
	 * Price keys are a prefix plus a product id, such as STORAGE_PRICE plus
	 * "monthly_family_subscription"; the currency code uses one key shared by all products.
	 */
	private static final String STORAGE_PRICE = "STORAGE_PRICE";
	private static final String STORAGE_PRICE_MICRO_UNITS = "STORAGE_PRICE_MICRO_UNITS";
	private static final String STORAGE_CURRENCY_CODE = "STORAGE_CURRENCY_CODE";
	public static final String STORAGE_PURCHASED = "STORAGE_PURCHASED";
	/**
	 * Accepts the formatted price if it contains any digit from 0 to 9, so "€4,99" passes and a
	 * text with no digits is replaced by "USD 4.99". Micro units and the currency code are stored
	 * as reported either way, and then every listener gets pricesUpdated.
	 */
	public void updatePriceOnId(String id, String price, Long priceMicroUnits, String currencyCode )
	{
		boolean validPriceFound = false;
		for( int i=0; i<=9; i++ )
		{
			if(price.contains(""+i))
			{
				validPriceFound = true;
			}
		}

		// A price without any digit is treated as invalid and replaced by a default
		if(!validPriceFound)
		{
			FirebaseCrashlytics.getInstance().log("updatePriceOnId(): Price for "+id+" was reported as \""+price+"\"");
			price = "USD 4.99";
		}

		GenericPersistenceManager.getInstance().putString(STORAGE_PRICE+id,price);
		GenericPersistenceManager.getInstance().putLong(STORAGE_PRICE_MICRO_UNITS+id, priceMicroUnits);
		GenericPersistenceManager.getInstance().putString(STORAGE_CURRENCY_CODE, currencyCode);

		for( IAPListener listener: mPriceListeners)
		{
			listener.pricesUpdated();
		}
	}

	/**
	 * Returns an empty string when no price is stored for the id.
	 */
	public String getPrice(String id )
	{
		return GenericPersistenceManager.getInstance().getString(STORAGE_PRICE+id, "");
	}

	/**
	 * Returns 0 when no micro-unit price is stored for the id.
	 */
	public Long getPriceMicroUnits(String id )
	{
		return GenericPersistenceManager.getInstance().getLong(STORAGE_PRICE_MICRO_UNITS+id, 0L);
	}

	public String getCurrencyCode()
	{
		return GenericPersistenceManager.getInstance().getString(STORAGE_CURRENCY_CODE, "");
	}

	/**
	 * True when a Purchase is stored under the product id; updatePurchasesFromGoogle clears the
	 * entry once the product is missing from the current purchases.
	 */
	public boolean isPurchased( String id )
	{
		return GenericPersistenceManager.getInstance().get(STORAGE_PURCHASED+id, Purchase.class)!=null;
	}

	/**
	 * False when nothing is stored; otherwise returns the stored purchase's auto-renewing flag.
	 */
	public boolean isAutoRenewed( String id )
	{
		Purchase purchase = GenericPersistenceManager.getInstance().get(STORAGE_PURCHASED+id, Purchase.class);
		if ( purchase == null )
		{
			return false;
		}
		return purchase.isAutoRenewing();
	}


	/**
	 * No callback is passed; the results come back through the listener's availableProducts.
	 */
	private void updatePricesFromGoogle()
	{
		List<String> list = new ArrayList<>();
		list.add( PRODUCT_SINGLEUSER );
		list.add( PRODUCT_FAMILY );
		mBilling.queryDetails(list, null);
	}

	/**
	 * Runs updatePurchase for each current purchase, then clears the stored entry of each
	 * subscription that is not the first product of any purchase. Only non-initial checks notify
	 * listeners. Any exception, for example from a null list or a purchase without products, is
	 * logged and recorded, and the updates made before it remain.
	 */
	private void updatePurchasesFromGoogle(final boolean isInitialCheck )
	{
		Log.d("MasterBillingUtils", "updatePurchasesFromGoogle "+isInitialCheck);
		mBilling.queryPurchases(new BillingHandler.OnQueryPurchaseListener() {

			@Override
			public void onComplete(List<Purchase> purchases) {
				try {
					boolean family = false, singleuser = false;

					for ( Purchase purchase: purchases) {
						updatePurchase(purchase, isInitialCheck );
						if( purchase.getProducts().get(0).equals(PRODUCT_SINGLEUSER)  ) {
							singleuser = true;
						}
						if( purchase.getProducts().get(0).equals(PRODUCT_FAMILY)  ) {
							family = true;
						}
					}
					Log.d("MasterBillingUtils", "single: "+singleuser+"\n"+"family: "+family);
					// Only products missing from the query are cleared here; this method writes
					// nothing for the ones that are present.
					if( !singleuser ) {
						GenericPersistenceManager.getInstance().set(STORAGE_PURCHASED + PRODUCT_SINGLEUSER, null );
					}
					if( !family ) {
						GenericPersistenceManager.getInstance().set(STORAGE_PURCHASED + PRODUCT_FAMILY, null );
					}

					if( !isInitialCheck ) {
						for( IAPListener listener: mPriceListeners) {
							listener.updatePurchase();
						}
					}

				} catch (Exception e) {
					Log.e("queryPurchases response", e.toString());
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		});

	}

	private void claimIdentity() {
		claimIdentity(0);
	}

	/**
	 * Each failure leads to claimIdentity(iteration + 1) after a delay of 2^(iteration-1) seconds:
	 * a failure at iteration 3 waits 4 s and then runs iteration 4. There is no cap on attempts.
	 */
	private void sleepAndClaimIdentity(final int iteration) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Exponential backoff: no wait on the first retry, then 1s, 2s, 4s, ...
				try
				{
					if (iteration > 0)
					{
						Thread.sleep( (long)(1000.0 * Math.pow(2.0, iteration-1) ) );
					}
				}
				catch (InterruptedException e)
				{
					// An interrupt becomes a RuntimeException, which ends the retry chain on that
					// thread.
					throw new RuntimeException(e);
				}

				claimIdentity(iteration+1);
			}
		};

		// Sleeping on the main thread would freeze the UI, so calls from the main looper move the
		// wait and retry to a new thread; calls from other threads run on the current one.
		if ( Looper.myLooper() == Looper.getMainLooper() )
		{
			new Thread(r).start();
		} else
		{
			r.run();
		}
	}

	/**
	 * Tries three steps in order: the first current purchase, then hashed history tokens, then a
	 * user announcement. Success on any path ends the chain, and failure calls
	 * sleepAndClaimIdentity with the same iteration.
	 */
	private void claimIdentity( final int iteration )
	{
		mBilling.queryPurchases(new BillingHandler.OnQueryPurchaseListener() {

			@Override
			public void onComplete(List<Purchase> purchases) {
				if (purchases != null && purchases.size() > 0) {
					for (Purchase purchase: purchases)
					{
						claimIdentity(purchase, new Callback() {
							@Override
							public void success(Object result)
							{
								// Ignore the purchaseIdentity completion event
							}

							@Override
							public void failure(String message) {
								sleepAndClaimIdentity(iteration);
							}
						});

						// Exit after the first one
						break;
					}
				} else if (mBilling.getPurchaseHistoryRecords() != null && mBilling.getPurchaseHistoryRecords().size() > 0)
				{
					List<String> purchaseTokenHashList = new ArrayList<>();
					for (PurchaseHistoryRecord phr: mBilling.getPurchaseHistoryRecords())
					{
						purchaseTokenHashList.add(MD5_Hash(phr.getPurchaseToken()));
					}

					claimIdentityFromHistory(purchaseTokenHashList, new Callback() {
						@Override
						public void success(Object result) {
							// Ignore callbacks on success
						}

						@Override
						public void failure(String message) {
							sleepAndClaimIdentity(iteration);
						}
					});
				} else
				{
					announceUser(new Callback() {
						@Override
						public void success(Object result) {
							// Ignore callbacks on success
						}

						@Override
						public void failure(String message) {
							sleepAndClaimIdentity(iteration);
						}
					});
				}
			}
		});
	}

	/**
	 * Checks the code with the service, queries single-user details again, and looks for an offer
	 * tagged "promo" whose id equals the code's google_play_offer. On a match, the offer id and
	 * triggering game go to the handler and the code becomes current. Every failure path clears
	 * the promo state before calling callback.failure, so callback must not be null.
	 */
	public void activatePromoCode(final String code, final Callback callback)
	{
		Log.d("activatePromoCode", "Trying to activate promo code "+code);
		PromotionHandler.getInstance().isCodeValid( code, new Callback() {
			@Override
			public void success(Object result) {
				Log.d("activatePromoCode", "Promo code \""+code+"\" is valid, checking if offer is used");
				final PromotionCode promoCode = (PromotionCode) result;

				List<String> productIds = new ArrayList<>();
				productIds.add( PRODUCT_SINGLEUSER );

				mBilling.queryDetails(productIds, new Callback() {
					@Override
					public void success(Object result) {
						ProductDetails productDetails = mBilling.getProductDetails( PRODUCT_SINGLEUSER );

						// Without details the offer can't be checked, so the code is accepted as
						// if it were valid.
						if( productDetails == null )
						{
							Log.d("activatePromoCode", "ProductDetails are null, we'll just return true");

							mBilling.setPromoOfferId(promoCode.google_play_offer);
							mBilling.setPromoTriggeringGame(promoCode.triggering_game_app_id, promoCode.triggering_game_token);

							currentlyActiveCode = promoCode;
							callback.success( promoCode );

							return;
						}

						boolean validatePromoCode = false;
						for( ProductDetails.SubscriptionOfferDetails details: productDetails.getSubscriptionOfferDetails() )
						{
							if( details.getOfferTags().contains("promo") && promoCode.google_play_offer.equals( details.getOfferId() ) )
							{
								Log.d("activatePromoCode", "Promo code is fully valid! Setting promo offer id");

								validatePromoCode = true;

								mBilling.setPromoOfferId(promoCode.google_play_offer);
								mBilling.setPromoTriggeringGame(promoCode.triggering_game_app_id, promoCode.triggering_game_token);

								currentlyActiveCode = promoCode;

								callback.success( promoCode );
								break;
							}
						}

						if( !validatePromoCode )
						{
							clearPromoCode();
							Log.d("activatePromoCode", "Promo code is not in offers from google. Either we misconfigured something or the code is already used");
							callback.failure("offer not found");
						}
					}

					@Override
					public void failure(String errorMessage) {
						clearPromoCode();
						Log.d("activatePromoCode", "Failed to get query details");
						callback.failure("Failed to get query details");
					}
				});
			}

			@Override
			public void failure(String message) {
				clearPromoCode();
				callback.failure( message );
			}
		});
	}

	public void clearPromoCode()
	{
		// Empty strings, not null, reset the handler's promo state.
		mBilling.setPromoTriggeringGame("", "");
		mBilling.setPromoOfferId("");
		currentlyActiveCode = null;
	}

	public PromotionCode getCurrentPromoCode()
	{
		return currentlyActiveCode;
	}

	/**
	 * Lower-cases the identifier first, so "Monthly_Family_Subscription" reaches the handler as
	 * "monthly_family_subscription".
	 */
	public void purchase( Activity activity, String identifier )
	{
		mCurrentProductBeingPurchased = identifier.toLowerCase();
		mBilling.purchaseProduct( activity, mCurrentProductBeingPurchased);
	}

	/**
	 * Swaps single-user for family; downgradeSubscription swaps in the opposite direction.
	 */
	public void upgradeSubscription( Activity activity )
	{
		mBilling.swapPurchaseProduct( activity, PRODUCT_SINGLEUSER, PRODUCT_FAMILY);
	}

	public void downgradeSubscription( Activity activity )
	{
		mBilling.swapPurchaseProduct( activity, PRODUCT_FAMILY, PRODUCT_SINGLEUSER);
	}

	/**
	 * Returns the lowercase hex MD5 digest of the string's bytes in the default charset.
	 * BigInteger drops leading zeros, so a digest whose first byte is 0x0f gives 31 characters
	 * instead of 32.
	 */
	public static String MD5_Hash(final String s ) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.log("Exception in MD5_Hash(): "); // adds a log statement
			crashlytics.recordException(e); // records an exception.
		}

		m.update(s.getBytes(),0,s.length());

		return new BigInteger(1,m.digest()).toString(16);
	}
}
