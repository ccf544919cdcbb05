/*
 * Three fixed point sources, each pairing a one-letter code with a long amount exposed through
 * getCode and getAmount.
 */
package com.garsanex.android.island;

public enum PointSource {
    PS_Money1("a", 10000),
    PS_Money2("b", 3),
    PS_Exp("c", 100);

	private String code;
	private long amount;
	
	private PointSource(String code, long amount)
	{
		this.code = code;
		this.amount = amount;
	}

	public String getCode() {
		return code;
	}

	public long getAmount() {
		return amount;
	}
}
