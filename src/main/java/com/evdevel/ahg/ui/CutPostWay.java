/*
 * Lets the user choose store pickup or direct mail for the product passed in the extras. Either
 * choice forwards proId, title, imgPath and cutPriceId plus a type, "0" to CutOrderZiti or "1" to
 * CutOrderPost, and then finishes, so going back skips this chooser.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdevel.ahg.R;

// 選擇取貨方式：門店自提或直郵
public class CutPostWay extends Activity {
	private RelativeLayout ziti,zhiyou;
	private ImageView closeSelCouponCard;
	private String proId,title,imgPath,cutPriceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_post_way);
		ziti = (RelativeLayout) findViewById(R.id.ziti);
		zhiyou = (RelativeLayout) findViewById(R.id.zhiyou);
		closeSelCouponCard = (ImageView) findViewById(R.id.closeSelCouponCard);
		
		// These four extras are copied unchanged into whichever order screen is opened.
		Bundle bundle = getIntent().getExtras();
		proId = bundle.getString("proId");
		title = bundle.getString("title");
		imgPath = bundle.getString("imgPath");
		cutPriceId = bundle.getString("cutPriceId");
		
		ziti.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(CutPostWay.this, CutOrderZiti.class);
				Bundle bundle=new Bundle();
				bundle.putString("proId", proId);
				bundle.putString("title", title);
				bundle.putString("imgPath", imgPath);
				bundle.putString("cutPriceId", cutPriceId);
				// CutOrderZiti sends this value as cutType when submitting the order.
				bundle.putString("type", "0");
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		
		closeSelCouponCard.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Closing starts no order screen and returns to the previous activity.
				finish();
			}
		});
		
		zhiyou.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(CutPostWay.this, CutOrderPost.class);
				Bundle bundle=new Bundle();
				bundle.putString("proId", proId);
				bundle.putString("title", title);
				bundle.putString("imgPath", imgPath);
				bundle.putString("cutPriceId", cutPriceId);
				// "1" marks the direct-mail flow, while the pickup branch above sends "0".
				bundle.putString("type", "1");
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
