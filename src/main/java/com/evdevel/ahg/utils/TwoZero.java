package com.evdevel.ahg.utils;

import java.math.BigDecimal;

/** Formats an amount with exactly two decimals: 250.5 → "250.50". */
public class TwoZero {

	private final double value;

	public TwoZero(double value) {
		this.value = value;
	}

	public String SaveTwoZero() {
		return new BigDecimal(Double.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
