/*
 * Shows a paged grid of goods for an id and type read from the "userInfo" preferences, with
 * pull-to-refresh and load-more. Each refresh or load-more gives the shared response buffer a
 * fresh builder, builds a URL from offocial_type and pageNo, and calls sendHttpRequest. That
 * method reads the body into the buffer on a worker thread and posts official_num to myHandler.
 * The handler runs on the thread that created the activity, parses the JSON into beans and merges
 * them into officialBeanListAll. The first successful page adds the banner header and creates the
 * adapter; later pages only notify it. pageNo and response are shared by the listeners, the worker
 * thread and the handler.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.adapter.OfficialDetailAdapter;
import com.evdevel.ahg.bean.OfficialDetailBean;
import com.evdevel.ahg.utils.HeaderGridView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.WaterDropHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficilaDetail extends Activity {

    /**
     * Raw JSON text of the cached settings from "mySystemPre"; it is empty when nothing was
     * stored.
     */
    private String systemSet;
    SharedPreferences mySystemPre;
    private HeaderGridView official_detail_view;
    private ImageView back_btn, banner_img, imgV;
    private TextView message_title_name;
    private StringBuilder  response;
    /**
     * Built in onCreate from string resources and "userInfo" preferences, then concatenated into
     * every request URL.
     */
    private String baseUrl, offocial_id, offocial_type, appkey;
    private OfficialDetailAdapter officialDetailAdapter;
    /**
     * Message code that links the worker thread's post to the handler case that parses the page.
     */
    private final int official_num = 1;
    /**
     * Also the threshold for deciding whether more pages exist: a page with fewer items than this
     * ends load-more.
     */
    private int pageSize = 20; // 每页条目数
    private int pageNo = 1;
    /**
     * Ensures the header view is added and the adapter created only once; later pages reuse that
     * adapter.
     */
    private boolean isFirstLoad = true;
    private View headerView;
    /**
     * The list the adapter holds, so clearing it or appending to it followed by
     * notifyDataSetChanged updates the grid in place.
     */
    List<OfficialDetailBean> officialBeanListAll = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    /**
     * Starts as an empty object, so optInt and optString return 0 and "" when no settings were
     * cached or parsing failed.
     */
    private JSONObject systemSetObj = new JSONObject();

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 访问网络，返回获取到的数据
                case official_num:
                    try {
                        // The same message serves both refresh and load-more, so both indicators
                        // are finished whichever started the request.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        String data = response.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt returns 0 when "result" is absent, so a body without that key
                        // takes the success path.
                        int result = jsonObject.optInt("result");
                        if (result == 0) {
                            // Counts the items in this page only; it is compared with pageSize
                            // below.
                            int dataNum = 0;
                            List<OfficialDetailBean> officialBeanList = new ArrayList<>();
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            String banner_img_str = dataObj.getString("image");
                            // "news" pages read items from "goodsSet", while any other type reads
                            // "goodsList" and also sets the title from the response.
                            if (offocial_type.equals("news")){
                                // A missing or null goodsSet produces an empty page, which then
                                // disables load-more.
                                if(!dataObj.isNull("goodsSet")){
                                    JSONArray goodsList=dataObj.getJSONArray("goodsSet");
                                    for (int i=0;i<goodsList.length();i++){
                                        dataNum++;
                                        JSONObject goodObj=goodsList.getJSONObject(i);
                                        OfficialDetailBean officialBean=new OfficialDetailBean();
                                        officialBean.trade_img=goodObj.getString("imgpath");//商品的图
                                        officialBean.trade_title=goodObj.getString("title");//商品标题
                                        officialBean.trade_price = goodObj.getDouble("price");//国内价格
                                        officialBean.trade_id = goodObj.getInt("id");//商品ID
                                        officialBean.stock = goodObj.getInt("warestock1"); // 库存
                                        officialBean.stockStore = goodObj.getInt("warestock2"); // 门店库存
                                        officialBean.stockStoreWp = goodObj.getInt("wpStock"); // 万邮库存
                                        officialBean.stockStoreBh = goodObj.getInt("bhStock"); // 海淘库存
                                        officialBean.country=goodObj.getJSONObject("country");//国家
                                        officialBean.promotionTags = goodObj.getJSONArray("promotionTags"); // 商品标签
                                        officialBean.vipActivity = goodObj.getInt("vipActivity"); // vip系统设置
                                        officialBean.vipOverseaDiscount = goodObj.getString("vipOverseaDiscount"); // vip海淘折扣：8.0折，7.5折等等
                                        officialBean.vipOverseaPrice = goodObj.getDouble("vipOverseaPrice"); // 到手价-保税
                                        officialBean.vipStoreDiscount = goodObj.getString("vipStoreDiscount"); // vip门店折扣		8.0折，7.5折等等
                                        officialBean.vipStorePrice = goodObj.getDouble("vipStorePrice"); // 到手价-门店
                                        officialBean.goodsLabels = goodObj.getJSONArray("goodsLabels"); // 商品备注标签
                                        officialBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag"); // 是否申请免税 1免税0不免税
                                        officialBean.limitBuyFlag = goodObj.getInt("limitBuyFlag"); // 是否限购 1限购0不限购
                                        officialBean.overseaFlag = goodObj.getInt("overseaFlag"); // 1海淘 2 万邮
                                        officialBean.originalPrice = goodObj.getDouble("originalPrice"); // 国外原价格
                                        // An empty b2bOriginalPrice is stored as "0", so the bean
                                        // never holds an empty string for it.
                                        if(goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")){
                                            officialBean.b2bOriginalPrice = "0"; // 原价(用于原价为0的时候)
                                        } else {
                                            officialBean.b2bOriginalPrice= goodObj.getString("b2bOriginalPrice"); // 原价(用于原价为0的时候)
                                        }
                                        // The copywriting switch and text come from the cached
                                        // settings, not the item, so every bean on the page gets
                                        // the same values.
                                        officialBean.copywritingEnable = systemSetObj.optInt("copywritingEnable"); //0-禁用  1-启用
                                        officialBean.copywritingText = systemSetObj.optString("copywritingText"); // 文案内容
                                        officialBean.limitStatus = goodObj.getInt("limitStatus"); // 限购状态	0-不限购1-限购
                                        officialBeanList.add(officialBean);
                                    }
                                }
                            } else {
                                    if(!dataObj.isNull("goodsList")){
                                        JSONArray goodsList=dataObj.getJSONArray("goodsList");
                                        message_title_name.setText(dataObj.optString("title"));
                                        for (int i=0;i<goodsList.length();i++){
                                            dataNum++;
                                            JSONObject goodObj=goodsList.getJSONObject(i);
                                            OfficialDetailBean officialBean=new OfficialDetailBean();
                                            officialBean.trade_img=goodObj.getString("imgpath");//商品的图
                                            officialBean.trade_title=goodObj.getString("title");//商品标题
                                            // shipWay picks the price field: 2 reads "price" and 3
                                            // reads "priceOverseaVAT". Any other value leaves
                                            // trade_price as the bean sets it.
                                            if(systemSetObj.optInt("shipWay") == 2) {
                                                officialBean.trade_price = goodObj.getDouble("price");//国内价格
                                            } else if (systemSetObj.optInt("shipWay") == 3) {
                                                officialBean.trade_price = goodObj.getDouble("priceOverseaVAT");//保税价格
                                            }
                                            officialBean.trade_id = goodObj.getInt("id");//商品ID
                                            officialBean.stock = goodObj.getInt("warestock1"); // 库存
                                            officialBean.stockStore = goodObj.getInt("warestock2"); // 门店库存
                                            officialBean.stockStoreWp = goodObj.getInt("wpStock"); // 万邮库存
                                            officialBean.stockStoreBh = goodObj.getInt("bhStock"); // 海淘库存
                                            officialBean.country=goodObj.getJSONObject("country");//国家
                                            officialBean.promotionTags = goodObj.getJSONArray("promotionTags"); // 商品标签
                                            officialBean.vipActivity = goodObj.getInt("vipActivity"); // vip系统设置
                                            officialBean.vipOverseaDiscount = goodObj.getString("vipOverseaDiscount"); // vip海淘折扣：8.0折，7.5折等等
                                            officialBean.vipOverseaPrice = goodObj.getDouble("vipOverseaPrice"); // 到手价-保税
                                            officialBean.vipStoreDiscount = goodObj.getString("vipStoreDiscount"); // vip门店折扣		8.0折，7.5折等等
                                            officialBean.vipStorePrice = goodObj.getDouble("vipStorePrice"); // 到手价-门店
                                            officialBean.goodsLabels = goodObj.getJSONArray("goodsLabels"); // 商品备注标签
                                            officialBean.overseaFlag = goodObj.getInt("overseaFlag"); // 1海淘 2 万邮
                                            officialBean.dutyFreeFlag = goodObj.getInt("dutyFreeFlag"); // 是否申请免税 1免税0不免税
                                            officialBean.limitBuyFlag = goodObj.getInt("limitBuyFlag"); // 是否限购 1限购0不限购
                                            officialBean.originalPrice = goodObj.getDouble("originalPrice"); // 国外原价格
                                            officialBean.limitStatus = goodObj.getInt("limitStatus"); // 限购状态	0-不限购1-限购
                                            if(goodObj.getString("b2bOriginalPrice").equals("") || goodObj.isNull("b2bOriginalPrice")){
                                                officialBean.b2bOriginalPrice = "0"; // 原价(用于原价为0的时候)
                                            } else {
                                                officialBean.b2bOriginalPrice= goodObj.getString("b2bOriginalPrice"); // 原价(用于原价为0的时候)
                                            }
                                            officialBean.copywritingEnable = systemSetObj.optInt("copywritingEnable"); //0-禁用  1-启用
                                            officialBean.copywritingText = systemSetObj.optString("copywritingText"); // 文案内容
                                            officialBeanList.add(officialBean);
                                        }
                                    }
                            }


                            // Page 1 replaces the accumulated list, so a pull-to-refresh does not
                            // duplicate items; later pages append.
                            if(pageNo == 1) officialBeanListAll.clear();
                            officialBeanListAll.addAll(officialBeanList);

                            // With pageSize 20, a page of 20 items keeps load-more open, while a
                            // page of 7, or an empty one, marks no more data.
                            if (dataNum >= pageSize) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                            // Only the first successful page installs the banner header and binds
                            // the adapter to officialBeanListAll; after that the shared list is
                            // updated and the adapter notified.
                            if(isFirstLoad) {
                                isFirstLoad = false;
                                // 请求网络图片，设置到view上
                                Picasso.with(OfficilaDetail.this).load(banner_img_str).into(imgV);
                                official_detail_view.addHeaderView(headerView);
                                officialDetailAdapter=new OfficialDetailAdapter(OfficilaDetail.this,officialBeanListAll);
                                official_detail_view.setAdapter(officialDetailAdapter);
                            } else {
                                officialDetailAdapter.notifyDataSetChanged();
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The page was not loaded, so the next load-more asks for it again.
                        if (pageNo > 1) pageNo--;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.official_detail);
        baseUrl =getResources().getString(R.string.baseurl);
        appkey =getResources().getString(R.string.appkey);
        mySystemPre = getSharedPreferences("mySystemPre", MODE_PRIVATE);
        // Defaults to an empty string, which skips parsing below.
        systemSet = mySystemPre.getString("systemSet", "");
        // An empty cached setting leaves systemSetObj empty. Parse errors are only printed.
        if(systemSet.length() !=0){
            try {
                systemSetObj = new JSONObject(systemSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 初始化控件
        initial();
        // 填充图片
        headerView = LayoutInflater.from(this).inflate(R.layout.full_img_item, null);
        // The banner image view lives in the inflated header layout, not in the activity layout,
        // so it is found through headerView.
        imgV = (ImageView) headerView.findViewById(R.id.banner_img);

        SharedPreferences myPre = getSharedPreferences("userInfo", MODE_PRIVATE);
        offocial_id = myPre.getString("offocial_id", "");
        // The type chooses the endpoint in both listeners. A value other than "news", "banner" or
        // "template" sends no request.
        offocial_type = myPre.getString("offocial_type", "");
        //设置 Header 为 水滴 样式
        final RefreshHeader header = new WaterDropHeader(getApplicationContext());
        // Tints the water-drop header with an opaque red given as ARGB.
        header.setPrimaryColors(0xffe31436);
        refreshLayout.setRefreshHeader(header);
        // Shows the refresh header and starts a refresh, which loads page 1.
        refreshLayout.autoRefresh();
        refreshLayout.setEnableLoadMore(true);//是否启用上拉加载功能
        refreshLayout.setDisableContentWhenLoading(true);//是否在加载的时候禁止列表的操作
        // A refresh always restarts at page 1 with a new buffer, so the handler's pageNo == 1
        // check clears the old list.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // 下拉刷新
                pageNo = 1;
                // 请求网络数据
                response = new StringBuilder();
              // "news" uses the /msg/sys/{id} path, while "banner" and "template" use /home/goods
              // with the id and type as query parameters.
              if (offocial_type.equals("news")) {
                    sendHttpRequest(baseUrl + "/msg/sys/" + offocial_id + "?appkey=" + appkey + "&pageNo=" + pageNo + "&pageSize=" + pageSize, official_num, "GET", response);
                } else  if (offocial_type.equals("banner")) {
                    sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id + "&type=banner&appkey=" + appkey + "&pageNo=" + pageNo + "&pageSize=" + pageSize, official_num, "GET", response);
                } else if (offocial_type.equals("template")) {
                  sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id + "&type=template&appkey=" + appkey + "&pageNo=" + pageNo + "&pageSize=" + pageSize, official_num, "GET", response);
              }
            }
        });
        // Load-more raises pageNo before the request. If the reply fails to parse, the handler's
        // catch lowers it again.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                //上拉加载
                pageNo++;
                // A new builder keeps the previous body out of this one. The handler reads the
                // field at message time, so it sees whichever buffer is current then.
                response = new StringBuilder();
                if (offocial_type.equals("news")) {
                    sendHttpRequest(baseUrl + "/msg/sys/" + offocial_id + "?appkey=" + appkey + "&pageNo=" + pageNo + "&pageSize=" + pageSize, official_num, "GET", response);
                } else  if (offocial_type.equals("banner")) {
                    sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id + "&type=banner&appkey=" + appkey + "&pageNo=" + pageNo + "&pageSize=" + pageSize, official_num, "GET", response);
                } else if (offocial_type.equals("template")) {
                    sendHttpRequest(baseUrl + "/home/goods?id=" + offocial_id + "&type=template&appkey=" + appkey + "&pageNo=" + pageNo + "&pageSize=" + pageSize, official_num, "GET", response);
                }
            }
        });

        // 返回上一页
        back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initial(){
        message_title_name = (TextView) findViewById(R.id.message_title_name);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        message_title_name.setText("");
        back_btn = (ImageView) findViewById(R.id.message_back_btn);
        official_detail_view = (HeaderGridView) findViewById(R.id.official_detail_view);
    }

    // 访问网络
    public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
        // The request runs on a new thread, because Android rejects network access on the main
        // thread; results return only through myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    // Connect and read each time out after 8000 ms, and either timeout lands in
                    // the catch below.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    // The body is decoded as UTF-8 and its lines are appended without separators,
                    // which is enough for JSON parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    // 获取成功,通知hanlder到主界面去更新页面
                    Message message = new Message();
                    message.what = num;
                    // The message carries only the code; the body is handed over through the
                    // shared StringBuilder filled above.
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    // A failed request still posts num. Its empty body fails to parse, so the
                    // handler stops the indicators.
                    Message message = new Message();
                    message.what = num;
                    myHandler.sendMessage(message);
                } finally {
                    if (connection != null) {
                        // The connection is released whether the read succeeded or failed.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause to mark this screen's visible span for TCAgent.
        TCAgent.onPageStart(this, "官方消息详情");
    }
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "官方消息详情");
    }
}
