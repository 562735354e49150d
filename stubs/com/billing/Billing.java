// Stand-in for the billing (SMS fee) service the app shipped with: it sends nothing and answers every
// order unpaid, unless a test calls setPaid(true). It keeps the pay code of every order it was handed.
package com.billing;

import java.util.Vector;

public final class Billing {
	public static final Vector<String> orders = new Vector<String>();
	private static boolean paid = false;

	/** Only tests call this. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}

	/** Takes one order and answers whether it was paid. */
	public static boolean pay(String order, String payCode) {
		orders.add(payCode);
		return paid;
	}
}
