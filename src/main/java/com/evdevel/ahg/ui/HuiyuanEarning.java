/*
 * Shows the member savings records. initial reads the user id from the stored user JSON and sends
 * one GET to the VIP order record endpoint when the screen is created. myHandler turns the
 * returned data array into HuiyuanBean items shown through a HuiyuanEarnAdapter, or shows the
 * empty box when there are none.
 */
package com.evdevel.ahg.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.HuiyuanEarnAdapter;
import com.evdevel.ahg.bean.HuiyuanBean;
import com.evdevel.ahg.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuiyuanEarning extends Activity{
	private LinearLayout no_message_box;
	private ImageView back_btn;
	private TextView title_name;
	/**
	 * Holds the beans for the current reply. The adapter is built from this same list.
	 */
	private List<HuiyuanBean> list = new ArrayList<HuiyuanBean>();
	private ListView historyView;
	private StringBuilder response;
	private String baseUrl,appkey;
	/**
	 * Stays -1 when the stored user JSON is missing or has no integer id, and the request is still
	 * sent with -1.
	 */
	private int userId=-1;
	private final int history_num = 1;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huiyuan_list);       
		
		baseUrl = getResources().getString(R.string.baseurl);	
		appkey = getResources().getString(R.string.appkey);	
			
		initial();
		
		back_btn.setOnClickListener(new OnClickListener(){
            
			@Override
			public void onClick(View v) {
				finish();
			}
			
	    });
    }
	
	private void initial(){		
		title_name = (TextView)findViewById(R.id.message_title_name);
    	title_name.setText("優惠詳情");
		back_btn = (ImageView)findViewById(R.id.message_back_btn);
		no_message_box = (LinearLayout)findViewById(R.id.no_message_box);
		historyView = (ListView)findViewById(R.id.logistics_view);	
		historyView.setDividerHeight(0);	
		
		SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);	
		// The id is read from the JSON stored under the key user, not from a userId entry.
		String userJson = userInfo.getString("user", "");	
		try {
			userId = new JSONObject(userJson).getInt("id");		
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		response= new StringBuilder();	
		UiUtils.sendHttpRequest(baseUrl + "/member/getorderviprecordlist?userId=" + userId + "&appkey=" + appkey, history_num, "GET", response, myHandler);
	}
	
	private Handler myHandler = new Handler(){ 		
        public void handleMessage(Message msg) {           	
            switch (msg.what) {   
            case  history_num:  
            	try {					
					// The body is read from the response buffer given to sendHttpRequest, not from
					// msg.obj.
					String data = response.toString();
					JSONObject jsonObject = new JSONObject(data);
					int result = jsonObject.optInt("result");		
					// A result other than 0 leaves the views as they were.
					if(result==0){		
						JSONArray historyList=jsonObject.optJSONArray("data");				
						// Cleared first so a repeated reply replaces the records rather than
						// appending to them.
						list.clear();
						for(int i=0;i<historyList.length();i++){
							JSONObject item = historyList.optJSONObject(i);
							HuiyuanBean bean = new HuiyuanBean();
							
							bean.outOrderNo = item.optString("outOrderNo");						
							bean.costSaving = item.optString("costSaving");					
							bean.createTime = item.optString("createTime");						
							
							list.add(bean);
						}				
						// A new adapter is built for each reply. An empty list hides the list view
						// and shows the no-message box.
						if(list.size()>0){
							historyView.setVisibility(View.VISIBLE);
							no_message_box.setVisibility(View.GONE);
							HuiyuanEarnAdapter adapter = new HuiyuanEarnAdapter(HuiyuanEarning.this,list);
							historyView.setAdapter(adapter);
						}else{
							historyView.setVisibility(View.GONE);
							no_message_box.setVisibility(View.VISIBLE);		
						}						
					}		
            	} catch (JSONException e) {					
					// Only JSONException is handled here; it is printed and the screen stays
					// unchanged.
					e.printStackTrace();					
				}								
            	break;	
            }
        }	     	    
    };   
	
}
