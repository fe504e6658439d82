/*
 * Loads the signed-in user's cart from /user/shopping/list, groups the lines by ship way and
 * warehouse, and lets the user tick single lines or whole groups before settling. reload sends the
 * request, and myHandler parses the reply into groups through group(), then draws them with
 * showGroups() and the total with showTotal(). The groups and each group's list are shared by the
 * adapters and the click listeners, so ticking changes bean fields in place and then only
 * notifies. The tab reloads when it becomes visible, and only if the logged-in user differs from
 * loadedUser or MyApplication's cart flag is set.
 */
package com.evdevel.ahg.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.CartListAdapter;
import com.evdevel.ahg.bean.BuyCartBean;
import com.evdevel.ahg.ui.ConfirmOrderByself;
import com.evdevel.ahg.ui.ConfirmOrderPost;
import com.evdevel.ahg.ui.LoginActivity;
import com.evdevel.ahg.utils.TwoZero;
import com.evdevel.ahg.utils.UiUtils;
import com.evdevel.ahg.utils.WrapListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart tab of ManageFragment. The user's lines come in groups: one for store pickup
 * (shipWay 2) and one per warehouse for direct mail (shipWay 3). Ticked lines are settled
 * together: their ids go to myCartIdPre/cartIdSel and the checkout of their ship way opens.
 */
public class BuyCartFragment extends Fragment {
	private View view;
	private LinearLayout cart_login_box, cart_empty_box, cart_group_box;
	private ScrollView cart_scroll;
	private TextView cart_total, cart_settle;
	/**
	 * Each BuyCartBean here is a group container: it holds the group's line list, that list's
	 * adapter and the group-wide tick.
	 */
	private List<BuyCartBean> groups = new ArrayList<BuyCartBean>();
	/**
	 * sendHttpRequest fills this buffer and myHandler reads it. reload gives each request a fresh
	 * buffer, so an earlier reply's text never mixes in.
	 */
	private StringBuilder response = new StringBuilder();
	/**
	 * The message code that marks the cart-list reply in myHandler.
	 */
	private final int cart_num = 1;
	/**
	 * loadedUser starts as null. The stored user string is never null because its default is
	 * empty, so the first showing of the tab always reloads.
	 */
	private String baseUrl, appkey, loadedUser = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.buy_cart, container, false);
		baseUrl = getResources().getString(R.string.baseurl);
		appkey = getResources().getString(R.string.appkey);
		cart_login_box = (LinearLayout) view.findViewById(R.id.cart_login_box);
		cart_empty_box = (LinearLayout) view.findViewById(R.id.cart_empty_box);
		cart_group_box = (LinearLayout) view.findViewById(R.id.cart_group_box);
		cart_scroll = (ScrollView) view.findViewById(R.id.cart_scroll);
		cart_total = (TextView) view.findViewById(R.id.cart_total);
		cart_settle = (TextView) view.findViewById(R.id.cart_settle);
		view.findViewById(R.id.cart_login_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes synchronously, so the value is stored before LoginActivity starts.
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("afterLogin", Context.MODE_PRIVATE).edit();
				editor.putString("whichClass", "buyCart");
				editor.commit();
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
		cart_settle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settle();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also fires while the tab is hidden behind another tab. The check avoids loading
		// then, and onHiddenChanged covers the switch back, which does not call onResume.
		if (!isHidden()) {
			reloadIfChanged();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			reloadIfChanged();
		}
	}

	/** Reloads when the login changed or MyApplication says the cart changed. */
	private void reloadIfChanged() {
		MyApplication app = (MyApplication) getActivity().getApplication();
		String user = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("user", "");
		// The flag is cleared before reloading, so any cart change made after this point sets it
		// again and is picked up next time.
		if (!user.equals(loadedUser) || app.isCartChange()) {
			app.setCartChange(false);
			reload();
		}
	}

	/** Shows the login prompt, or asks the server for the user's cart lines. */
	public void reload() {
		SharedPreferences myPre = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		loadedUser = myPre.getString("user", "");
		// The old lines and total are cleared at once. A logged-out user then sees no stale cart,
		// and a logged-in user sees 結算(0) until the reply arrives.
		groups.clear();
		cart_group_box.removeAllViews();
		showTotal();
		// An empty user string means nobody is logged in.
		if (loadedUser.equals("")) {
			cart_login_box.setVisibility(View.VISIBLE);
			cart_empty_box.setVisibility(View.GONE);
			cart_scroll.setVisibility(View.GONE);
		} else {
			// The empty box and the scroll view are left as they are here. The handler sets them
			// once it knows whether the cart has any lines.
			cart_login_box.setVisibility(View.GONE);
			response = new StringBuilder();
			UiUtils.sendHttpRequest(baseUrl + "/user/shopping/list?userId=" + myPre.getString("userId", "") + "&appkey=" + appkey
					+ "&token=" + myPre.getString("token", ""), cart_num, "GET", response, myHandler);
		}
	}

	/** The group of this ship way and warehouse, added when new. */
	private BuyCartBean group(int shipWay, String warehouseName) {
		for (BuyCartBean g : groups) {
			// All store-pickup lines (ship way 2) share one group whatever their warehouse, while
			// direct-mail lines are grouped by warehouse name. For example, lines (2,A), (3,A),
			// (3,B), (2,B) give three groups in first-seen order: pickup, A, then B.
			if (g.shipWay == shipWay && (shipWay == 2 || g.warehouseName.equals(warehouseName))) {
				return g;
			}
		}
		// A new group gets its own list, and its adapter reads that same list, so lines added to
		// it later appear after notify or the next draw.
		BuyCartBean g = new BuyCartBean();
		g.shipWay = shipWay;
		g.warehouseName = warehouseName;
		g.list = new ArrayList<BuyCartBean>();
		g.adapter = new CartListAdapter(getActivity(), g.list);
		groups.add(g);
		return g;
	}

	private void showGroups() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Clearing first lets showGroups be called again without duplicating the group boxes.
		cart_group_box.removeAllViews();
		for (final BuyCartBean g : groups) {
			// The box is inflated without attaching it, so it keeps its layout params, and it is
			// added explicitly at the end of the loop.
			View box = inflater.inflate(R.layout.buy_cart_group, cart_group_box, false);
			final ImageView sel = (ImageView) box.findViewById(R.id.cart_group_sel);
			((TextView) box.findViewById(R.id.cart_group_name)).setText(g.shipWay == 2 ? "門店自提" : "海外直郵 · " + g.warehouseName);
			WrapListView list = (WrapListView) box.findViewById(R.id.cart_group_list);
			list.setAdapter(g.adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Tapping a line flips only that line. The group tick is then recomputed as
					// the AND of all its lines. With 3 lines and 2 ticked, the head stays
					// unticked; ticking the third ticks the head.
					BuyCartBean line = g.list.get(position);
					line.isSeled = !line.isSeled;
					g.isWarehouseSeled = true;
					for (BuyCartBean b : g.list) {
						g.isWarehouseSeled &= b.isSeled;
					}
					sel.setImageResource(g.isWarehouseSeled ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
					g.adapter.notifyDataSetChanged();
					showTotal();
				}
			});
			box.findViewById(R.id.cart_group_head).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A head tap flips the group tick and forces every line to match. A partly
					// ticked group, whose tick is false, therefore becomes fully ticked.
					g.isWarehouseSeled = !g.isWarehouseSeled;
					for (BuyCartBean b : g.list) {
						b.isSeled = g.isWarehouseSeled;
					}
					sel.setImageResource(g.isWarehouseSeled ? R.drawable.address_gou_sel : R.drawable.address_gou_nor);
					g.adapter.notifyDataSetChanged();
					showTotal();
				}
			});
			cart_group_box.addView(box);
		}
	}

	/** The ticked lines of all groups. */
	private List<BuyCartBean> ticked() {
		// Lines are collected in group order, then line order. That makes the first ticked line's
		// ship way decide the checkout in settle.
		List<BuyCartBean> out = new ArrayList<BuyCartBean>();
		for (BuyCartBean g : groups) {
			for (BuyCartBean b : g.list) {
				if (b.isSeled) {
					out.add(b);
				}
			}
		}
		return out;
	}

	private void showTotal() {
		double total = 0;
		List<BuyCartBean> sel = ticked();
		for (BuyCartBean b : sel) {
			// Each line adds price times quantity. For example, 12.5 × 3 adds 37.5. addDouble does
			// the summing.
			total = UiUtils.addDouble(total, b.proPrice * b.proQuantity);
		}
		cart_total.setText("合計：HK$" + new TwoZero(total).SaveTwoZero());
		// The count is the number of ticked lines, not the number of items. Two ticked lines of 3
		// items each show 結算(2).
		cart_settle.setText("結算(" + sel.size() + ")");
	}

	/** Stores the ticked ids and opens the checkout of their ship way. */
	private void settle() {
		List<BuyCartBean> sel = ticked();
		if (sel.size() == 0) {
			UiUtils.showToast(getActivity(), "請選擇要結算的商品");
			return;
		}
		String ids = "";
		for (BuyCartBean b : sel) {
			// Every ticked line must share the first line's ship way, and a mix is refused before
			// anything is stored. Direct-mail lines from different warehouses pass, because only
			// shipWay is compared.
			if (b.shipWay != sel.get(0).shipWay) {
				UiUtils.showToast(getActivity(), "門店自提與海外直郵商品請分開結算");
				return;
			}
			// The ids are joined with commas and no trailing comma, for example "12,15,20".
			ids += (ids.length() == 0 ? "" : ",") + b.id;
		}
		// commit stores the ids synchronously, so they are in place before the checkout screen
		// starts.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("myCartIdPre", Context.MODE_PRIVATE).edit();
		editor.putString("cartIdSel", ids);
		editor.commit();
		// Ship way 2 opens the store-pickup checkout, and every other ship way opens the
		// direct-mail checkout.
		startActivity(new Intent(getActivity(), sel.get(0).shipWay == 2 ? ConfirmOrderByself.class : ConfirmOrderPost.class));
	}

	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that creates this
	 * fragment, and the replies are handled on that thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case cart_num:
				try {
					JSONObject jsonObject = new JSONObject(response.toString());
					// Only result 0 is treated as success. The null check skips the reply when the
					// fragment is no longer attached, because group() and showGroups() both need
					// the activity.
					if (jsonObject.optInt("result") == 0 && getActivity() != null) {
						JSONArray carts = jsonObject.getJSONArray("shoppingCarts");
						// The groups are cleared again so that this reply replaces any groups
						// already held, rather than adding to them.
						groups.clear();
						for (int i = 0; i < carts.length(); i++) {
							JSONObject cart = carts.getJSONObject(i).getJSONObject("shoppingCart");
							JSONObject goodinfo = carts.getJSONObject(i).getJSONObject("goodinfo");
							BuyCartBean b = new BuyCartBean();
							b.id = cart.getInt("id");
							// A missing shipWay counts as pickup (2). Any value other than 2 is
							// treated as direct mail (3), so only two ship ways ever reach
							// group().
							b.shipWay = cart.optInt("shipWay", 2) == 2 ? 2 : 3;
							b.proQuantity = cart.optInt("quantity");
							b.goodsId = goodinfo.optInt("id");
							b.proTitle = goodinfo.optString("title");
							b.proUrl = goodinfo.optString("imgpath");
							// The price depends on the ship way: priceApp for pickup and
							// priceOverseaVAT for direct mail, with 0 when the key is missing.
							b.proPrice = goodinfo.optDouble(b.shipWay == 2 ? "priceApp" : "priceOverseaVAT", 0);
							// optString returns an empty string for a missing name. Direct-mail
							// lines with no warehouse then share one group, and the equals call in
							// group() never meets null.
							b.warehouseName = carts.getJSONObject(i).optString("warehouseName");
							group(b.shipWay, b.warehouseName).list.add(b);
						}
						// An empty cart shows the empty box and hides the scroll view. Any line
						// shows the groups instead.
						cart_empty_box.setVisibility(groups.size() == 0 ? View.VISIBLE : View.GONE);
						cart_scroll.setVisibility(groups.size() == 0 ? View.GONE : View.VISIBLE);
						showGroups();
						showTotal();
					}
				} catch (JSONException e) {
					// A malformed reply is only logged. The screen stays as reload left it: no
					// groups and 結算(0).
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
