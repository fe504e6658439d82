/*
 * Shows the signed-in user's membership opening and renewal records in a list, or an empty-state
 * box when there are none. onCreate reads the base URL and app key from resources, then initial
 * binds the views, takes the user id from the JSON stored under "user" in the "userInfo"
 * preferences, and starts a GET request through UiUtils.sendHttpRequest with the shared response
 * builder and myHandler. The handler expects a message whose what equals history_num, parses the
 * text gathered in response, turns each record into a HuiyuanBean and hands the list to
 * HuiyuanHistoryAdapter.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.HuiyuanHistoryAdapter;
import com.evdevel.ahg.bean.HuiyuanBean;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuiyuanHistory extends Activity{
	private ListView historyView;	
	private List<HuiyuanBean> list = new ArrayList<HuiyuanBean>();	
	private ImageView back_btn;
	private LinearLayout no_message_box;
	
	private StringBuilder response;
	/**
	 * Request code given to sendHttpRequest and matched against msg.what in myHandler, so both
	 * uses must keep the same value.
	 */
	private final int history_num = 1;
	private String baseUrl;
	private String appkey;
	private TextView title_name;
	/**
	 * Stays -1 when the stored user text is empty or lacks an id, and that -1 then goes into the
	 * request URL.
	 */
	private int userId = -1;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huiyuan_list);
        // These must be read before initial runs, because initial builds the request URL from
        // baseUrl and appkey.
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);
        
        // initial assigns back_btn, so the listener below can only be set after this call.
        initial();
        
        back_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HuiyuanHistory.this.finish();					
			}
		});
	}
	
	private void initial(){
		title_name = (TextView) this.findViewById(R.id.message_title_name);
		title_name.setText("續費與開通記錄");
		back_btn = (ImageView) this.findViewById(R.id.message_back_btn);
		no_message_box = (LinearLayout) this.findViewById(R.id.no_message_box);
		historyView = (ListView) this.findViewById(R.id.logistics_view);
		SharedPreferences pref = this.getSharedPreferences("userInfo", MODE_PRIVATE);  
		String user = pref.getString("user", "");
		try {
			userId = new JSONObject(user).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		historyView.setBackgroundColor(0xfff5f5f5);
		historyView.setDividerHeight(0);
		
		// The handler reads this same builder object, so it must not be replaced before the reply
		// is handled.
		response = new StringBuilder();
		UiUtils.sendHttpRequest(baseUrl + "/member/getmemberopenrecordlist?userId=" + userId + "&appkey=" + appkey, history_num, "GET", response, myHandler);
			
	}
	
	private Handler myHandler = new Handler() {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {  	      
		        case history_num:  
		        	try {
		        		String data = response.toString();
		        		JSONObject jsonObject = new JSONObject(data);			
						
						// optInt gives 0 when "result" is absent, so such a reply takes the
						// success path.
						int result = jsonObject.optInt("result");
						if(result == 0){
							JSONArray historyList = jsonObject.optJSONArray("data");
							// Clearing first keeps a repeated reply from appending duplicate rows.
							list.clear();
			            	for (int i=0; i<historyList.length(); i++) {
			        			JSONObject obj = historyList.optJSONObject(i);		
			        			HuiyuanBean bean = new HuiyuanBean();
			        			bean.packageType = obj.optString("packageType");
			        			bean.memberFee = obj.optString("memberFee");
			        			bean.createTime = obj.optString("createTime");
			        			bean.validTime = obj.optString("validTime");
			        			bean.rechargeType = obj.optInt("rechargeType");
			        			bean.expirationTime = obj.optString("expirationTime");
			        			list.add(bean);
		            		}

			            	// Only a non-empty list gets an adapter; an empty one hides the list
			            	// and shows no_message_box instead.
			            	if(list.size() > 0){
			            		historyView.setVisibility(View.VISIBLE);
			            		no_message_box.setVisibility(View.GONE);
			            					            		
			            		HuiyuanHistoryAdapter adapter = new HuiyuanHistoryAdapter(HuiyuanHistory.this,list);
			            		historyView.setAdapter(adapter);
			            					            					           		
			            	}else{
			            		historyView.setVisibility(View.GONE);
			            		no_message_box.setVisibility(View.VISIBLE);
			            	}
						}
						
		        	} catch (JSONException e) {
						// On a parse failure the views keep their current visibility and contents.
						e.printStackTrace();
					}
		        	
		            break;
	        }  
	                  
	    }  
	};  
}
