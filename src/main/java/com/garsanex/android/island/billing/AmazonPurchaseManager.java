/*
 * Connects the game's billing layer to the Amazon Appstore purchasing service. start stores the
 * purchase callback and registers an AmazonPurchaseListener. Product queries and purchases go to
 * PurchasingService, and the answers come back later through that listener. Product answers become
 * JSON strings, then AmzProduct entries in the shared product list of IslandPurchaseManager, and
 * then the one-shot product delegate runs. Purchase receipts are packed into JSON, wrapped in a
 * PaymentTransaction and handed to the purchase delegate with result 0 for success or 1 otherwise.
 */
package com.garsanex.android.island.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.cocos2d.nodes.CCDirector;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchaseManager implements CommonInterfacePurchaseManager
{
	private IslandPurchaseManager.StartCompletedDelegate mStartCompleteDelegate;
	/**
	 * Receives every purchase result; while it is null, which is the case before start, results
	 * are dropped.
	 */
	private IslandPurchaseManager.PurchaseDelegate mPurchaseDelegate;
	/**
	 * Held only from updateProductsInfo until the next product-data response, then cleared so that
	 * one request fires one callback.
	 */
	private IslandPurchaseManager.ProductsInfoDelegate mProductInfoDelegate = null;

	/**
	 * Transaction backed by a JSON string; each getter parses mData again on every call instead of
	 * caching fields.
	 */
	class PaymentTransaction implements  IPaymentTransaction
	{
		public  String mData;
		public  String mSignature;
		public boolean mValid;

		public  PaymentTransaction(){}

		public  PaymentTransaction(String receiptData, String signature, boolean valid)
		{
			mData = receiptData;
			mSignature = signature;
			mValid = valid;
		}

		/**
		 * Returns null when orderId is absent or the text fails to parse.
		 */
		public String getId()
		{
			try {
				JSONObject j = new JSONObject(mData);
				if(j.has("orderId"))
					return j.getString("orderId");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Validity is fixed at construction; the no-argument form leaves mValid false, so empty
		 * transactions report INVALID.
		 */
		public int getStatus()
		{
			if(mValid)
				return IPaymentTransaction.TRANSACTION_STATUS_VALID;
			return IPaymentTransaction.TRANSACTION_STATUS_INVALID;
		}

		public String getProductId()
		{
			try {
				JSONObject j = new JSONObject(mData);
				if(j.has("productId"))
					return  j.getString("productId");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Yields 0 when purchaseTime is missing or cannot be parsed; the listener fills it with
		 * device-clock milliseconds taken at callback time.
		 */
		public double getTimestamp()
		{
			try {
				JSONObject j = new JSONObject(mData);
				if(j.has("purchaseTime"))
					return  j.getDouble("purchaseTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		public String getReceiptData()
		{
			return mData;
		}

		public String getSignature()
		{
			return mSignature;
		}
	}

    /**
     * Built from Amazon product data: the SKU becomes the id and the store's price string becomes
     * the caption, while amount and currency stay 0 and USD whatever mAmount and mCode hold.
     */
    class AmzProduct extends IProduct
	{
		public  AmzProduct()
		{

		}

		public  AmzProduct(String page, String title)
		{
			mProductID = page;
			mCaption = title;
		}

		public String getProductId()
		{
			return mProductID;
		}

		public String getPriceCaption()
		{
			return mCaption;
		}

		public double getCurrencyAmount()
		{
			return  0;
		}
		public String getCurrencyCode()
		{
			return  "USD";
		}

    }

    class AmazonPurchaseListener implements PurchasingListener {
        @Override
        public void onUserDataResponse(UserDataResponse response) {
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {

            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            String msg = "itemDataRequestStatus: " + status;
            msg += "\nunavailableSkus: " + response.getUnavailableSkus();
            msg += "\nitems:";

            // Sized to the product count; each slot gets one JSON string such as
            // {"mSku":"coins","mPrice":"$0.99","mTitle":"Coins"}, which onSkuInformationRecieved
            // parses back.
            String[] productInfos = new String[response.getProductData().size()];
            int count = 0;
            for (final Product product : response.getProductData().values()) {
                msg += "\n   [sku: \"" + product.getSku() + "\" itemType: " + product.getProductType() + ", title: \"" + product.getTitle()
                        + "\", price: \"" + product.getPrice() + "\", desc: \"" + product.getDescription() + "\", icon: \""
                        + product.getSmallIconUrl() + "\"]";
                JSONObject object = new JSONObject();
                try {
                    object.put("mSku",product.getSku());
                    object.put("mPrice",product.getPrice());
                    object.put("mTitle",product.getTitle());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                productInfos[count++] = object.toString();
            }
			// The request status is never checked here, so the delegate runs for whatever products
			// came back.
			onSkuInformationRecieved(productInfos);
            Log.e("amazon item data response", msg);
        }


        //Callback for a purchase request to the Amazon Appstore.
        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            String msg = "purchaseRequestStatus: " + status;
            msg += "\nreceipt: ";

            // With no receipt the delegate gets result 1 and an empty transaction whose status is
            // INVALID.
            Receipt receipt = response.getReceipt();
			if(receipt != null)
			{
				final Receipt receipt1 = receipt;
				msg += "\n   [sku: \"" + receipt1.getSku() + "\" itemType: " + receipt1.getProductType() +
						" token: \"" + receipt1.getReceiptId() + "\"]";


				JSONObject object = new JSONObject();
				try {
					object.put("orderId",receipt1.getReceiptId());
					object.put("productId",receipt1.getSku());
					object.put("purchaseTime", System.currentTimeMillis());
					object.put("userId",response.getUserData().getUserId());
					object.put("purchaseState",status);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Any status other than SUCCESSFUL maps to 1, and onPurchaseFinished then drops
				// this JSON and sends an empty transaction.
				int resultCode = ((status == PurchaseResponse.RequestStatus.SUCCESSFUL)?0:1);
				onPurchaseFinished(resultCode, object.toString(), "", true);

			} else {
				PaymentTransaction aTransaction = new PaymentTransaction();
				if(mPurchaseDelegate != null)
				{
					mPurchaseDelegate.execute(1, aTransaction);
				}
			}

			msg += "\nuserId: " + response.getUserData().getUserId();
            Log.e("purchase response", msg);
        }


        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
        {
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            String msg = "purchaseUpdatesRequestStatus: " + status;
            msg += "\nreceipts: ";
            // Each receipt is reported as a separate purchase through the same path as
            // onPurchaseResponse, and the status of the whole response sets the result code for
            // all of them.
            for (final Receipt receipt : response.getReceipts())
			{

				msg += "\n   [sku: \"" + receipt.getSku() + "\" itemType: " + receipt.getProductType() +
						" token: \"" + receipt.getReceiptId() + "\"]";
				JSONObject object = new JSONObject();
				try {
					object.put("orderId",receipt.getReceiptId());
					object.put("productId",receipt.getSku());
					object.put("purchaseTime", System.currentTimeMillis());
					object.put("userId",response.getUserData().getUserId());
					object.put("purchaseState",status);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int resultCode = ((status == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)?0:1);
				onPurchaseFinished(resultCode, object.toString(), "", true);
			}

            msg += "\nrevokedSkus: " + response.getReceipts().toString().toString();
            msg += "\nisMore: " + response.hasMore();
            msg += "\nuserId: " + response.getUserData().getUserId();
            Log.e("purchase updates response", msg);
        }
    }

    @Override
    public void start(IslandPurchaseManager.StartCompletedDelegate startCompletedDelegate,
					  IslandPurchaseManager.PurchaseDelegate purchaseDelegate)
	{
		// Delegates are stored before the listener is registered, so callbacks that arrive after
		// registration already have a target.
		this.mStartCompleteDelegate = startCompletedDelegate;
		this.mPurchaseDelegate = purchaseDelegate;
		onApplicationStart();
	}

    @Override
    public void onResume()
	{

	}

    @Override
    public boolean checkBillingSupported()
	{
		return true;
    }

    public void onApplicationStart()
	{
        // Create the PurchasingListener
        final PurchasingListener purchasingListener;
        purchasingListener = new AmazonPurchaseListener();
        // Submit the PurchasingListener and register callback methods in with the Amazon Appstore SDK
        Log.d("Amazon observer registration", "trying to");
        // Uses the cocos2d director's activity as context, so that activity must exist before
        // start runs.
        PurchasingService.registerListener(CCDirector.sharedDirector().getActivity(), purchasingListener);

		Log.d("Amazon observer registered", "success");

    }

    @Override
    public void updateProductsInfo(String[] nProductIds, final IslandPurchaseManager.ProductsInfoDelegate delegate) {

        // Stored before the request goes out; a second call made before the response arrives
        // replaces the first delegate, which is then never called.
        mProductInfoDelegate = delegate;

        requestItemData(nProductIds);

    }

    public void requestItemData(final String[] nProductIds )
	{
		String list = "";
		for (String itemSku : nProductIds)
			list += itemSku + "; ";

		Log.d("Amazon request item data", "success for skus: " + list);
        // The set drops duplicate SKUs; the results arrive in onProductDataResponse.
        PurchasingService.getProductData(new HashSet<String>(Arrays.asList(nProductIds)));
    }


    private void  onSkuInformationRecieved(final String[] inventoryInfo)
	{
        // Without a pending delegate the response is ignored and the product list stays unchanged.
        if(mProductInfoDelegate != null)
        {
            ArrayList<String> cost = new ArrayList<String>();
            for(String aInfo : inventoryInfo)
            {
				JSONObject j = null;
				try
				{
					j = new JSONObject(aInfo);
					String sku = j.getString("mSku");
					String price = j.getString("mPrice");
					final AmzProduct aProduct = new AmzProduct(sku, price);
					// Keyed by SKU in the shared list, replacing any entry with that id that load
					// restored earlier.
					IslandPurchaseManager.getInstance().mProductList.put(aProduct.getProductId(), aProduct);
					cost.add(price);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

            // Passes the whole shared list, so entries restored by load are included with the
            // fresh ones.
            mProductInfoDelegate.execute(IslandPurchaseManager.getInstance().mProductList);
            mProductInfoDelegate = null;
        }
    }

    @Override
    public IProduct getProductInfo(String aProductID)
	{
		// Returns null for unknown ids; the cast assumes every stored value is an IProduct.
		if(IslandPurchaseManager.getInstance().mProductList.containsKey(aProductID))
			return (IProduct) IslandPurchaseManager.getInstance().mProductList.get(aProductID);
		return null;
	}

    @Override
    public void buyProduct(IProduct nProduct)
	{
		// Throws ClassCastException for any IProduct that is not an AmzProduct.
		buyItem(((AmzProduct)nProduct).getProductId());
    }

	@Override
	public void buyProduct(String productID)
	{
		buyItem(productID);
	}

	public static void buyItem(String sku) {

        // Starts the Appstore purchase flow; the outcome arrives later in onPurchaseResponse.
        PurchasingService.purchase(sku);
    }

	private void onPurchaseFinished(int result, final String jsonData, final String signature, final boolean valid)
	{
		PaymentTransaction aTransaction = null;
		// Only result 0 keeps the receipt JSON; any other code sends a transaction with no data
		// that reports INVALID.
		if (result == 0)
		{
			aTransaction = new PaymentTransaction(jsonData, signature, valid);
		} else {
			aTransaction = new PaymentTransaction();
		}

		if(mPurchaseDelegate != null)
		{
			mPurchaseDelegate.execute(result, aTransaction);
		}


	}

	@Deprecated
	@Override
	public void cheatCallPaymentDone(String aSKU)
	{
		// The order id uses whole seconds, so 5000 ms gives testOrderId_5.
		String orderId = "testOrderId_" + String.valueOf(System.currentTimeMillis()/1000);
		JSONObject obj = null;
		try
		{
			obj = new JSONObject();
			obj.put("orderId",orderId);
			obj.put("productId",aSKU);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Marked valid with an empty signature, and without purchaseTime, so getTimestamp returns
		// 0.
		PaymentTransaction aTransaction = new PaymentTransaction(obj.toString(),"", true);

		// Skips the purchase delegate: the transaction is applied directly and then each observer
		// is notified.
		IslandPurchaseManager.getInstance().applyTransaction(aTransaction);
		// Iterating a copy lets listeners add or remove themselves during notification without
		// disturbing this loop.
		ArrayList<IslandPurchaseManager.IslandPurchaseManagerListener> observers = new ArrayList(IslandPurchaseManager.getInstance().getObservers());
		for (int i = 0; i < observers.size(); i++)
		{
			if(i < observers.size())
			{
				IslandPurchaseManager.IslandPurchaseManagerListener l = observers.get(i);
				l.paymentTransactionDone(aTransaction);
			}
		}
	}

	@Override
	public void load(HashMap<String, Object> data)
	{

		if(data == null)
		{
			return;
		}

		for(String aKey : data.keySet())
		{
			// Each value must be a HashMap like the one IProduct.save produces; the outer key, not
			// the saved mProductID, becomes the list key.
			HashMap<String, Object> aProductData = (HashMap<String, Object>)(data.get(aKey));
			final AmzProduct aProduct =  new AmzProduct();
			aProduct.load( aProductData);
			IslandPurchaseManager.getInstance().mProductList.put(aKey, aProduct);
		}
	}
}
