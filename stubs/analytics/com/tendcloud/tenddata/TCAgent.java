/*
 * Stand-in for the TalkingData analytics SDK (TCAgent), which no registry serves.
 * It keeps only the members the app calls, records each event with android.util.Log
 * and sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {

	static final String TAG = "TCAgent";

	public static void onPageStart(Context context, String pageName) {
		Log.i(TAG, "pageStart " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		Log.i(TAG, "pageEnd " + pageName);
	}

	public static void onViewItem(String itemId, String category, String name, int unitPrice) {
		Log.i(TAG, "viewItem " + itemId + " " + category + " " + name + " " + unitPrice);
	}

	public static void onOrderPaySucc(String accountId, String payType, Order order) {
		Log.i(TAG, "orderPaySucc " + accountId + " " + payType + " " + order);
	}
}
