/*
 * Base product record with public fields; its getters return an empty id, a zero amount and USD
 * unless a subclass overrides them.
 */
package com.garsanex.android.island.billing;

import com.garsanex.android.common.AndroidHelpers;

import java.util.HashMap;

public class IProduct
{
	public String mProductID;
	public String mCaption;

	public String mCode;
	public double mAmount;

	public IProduct()
	{

	}

	public String getSKU()
	{
		// Joins the getters with " ; ", so an AmzProduct gives "coins ; $0.99 ; 0.0 ; USD".
		return getProductId() + " ; " + getPriceCaption()  + " ; " + getCurrencyAmount()  + " ; " + getCurrencyCode();
	}

	public String getProductId()
	{
		return "";
	}

	public String getPriceCaption()
	{
		return "";
	}

	public double getCurrencyAmount()
	{
		return  0;
	}

	public String getCurrencyCode()
	{
		return  "USD";
	}

	public HashMap<String, Object> save()
	{
		HashMap<String, Object> aData = new HashMap<String, Object>();
		aData.put("mProductID", getProductId());
		aData.put("mCaption", getPriceCaption());
		aData.put("mAmount", getCurrencyAmount());
		aData.put("mCode", getCurrencyCode());
		return aData;
	}

	/**
	 * Writes fields directly, whereas save reads the getters, so a base IProduct saves its
	 * defaults whatever was loaded.
	 */
	public void load(HashMap<String, Object> data)
	{
		mProductID = String.valueOf(data.get("mProductID"));
		mCaption = String.valueOf(data.get("mCaption"));
		mAmount = AndroidHelpers.getDoubleValue(data.get("mAmount"));
		mCode = String.valueOf(data.get("mCode"));
	}
}
