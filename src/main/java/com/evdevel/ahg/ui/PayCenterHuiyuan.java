/*
 * Shows a membership checkout screen and takes the payment through WeChat or Alipay. On creation
 * it reads the amount and membership config id from the launching intent and requests the list of
 * payment methods from the server. Each reply is parsed in myHandler, which builds one selectable
 * row per method. The selected row sets reqUrl and reqPaymentType, which the pay button uses to
 * request order data. Every network or payment call runs on a new thread that fills a
 * StringBuilder field or a result map, then posts a message code to myHandler on the main thread.
 */
package com.evdevel.ahg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evdevel.ahg.MyApplication;
import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.PayResult;
import com.evdevel.ahg.utils.UiUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCenterHuiyuan extends Activity {
    /**
     * Holds the cached system settings under key "systemSet"; it is read once in onCreate.
     */
    SharedPreferences mySystemPre;//加载系统设置文件
    private LayoutInflater mInflater;
    private String systemSet;//系统设置内容
    private MyApplication app;//全局配置信息
    private String baseUrl;
    private String appkey;
    private JSONObject systemSetObj;
    //顶部
    private ImageView message_back_btn;
    private TextView title_name;
    private LinearLayout payList;
    private TextView payOrderMoney;
    private TextView shouldPayMoney;

    //网络请求返回
    private StringBuilder responsePayWay;
    /**
     * Replaced with a new builder on each pay tap so an earlier reply is not appended to.
     */
    private StringBuilder responsePayData;
    /**
     * The five codes below are the msg.what values that myHandler switches on.
     */
    private final int getPayData = 1;//网络请求占位
    private final int getAlipay = 2;//网络请求占位
    private final int getPaymentWay = 3;//网络请求占位
    private final int PAY_SUCCESS = 4;//网络请求占位
    private final int PAY_FAIL = 5;//网络请求占位

    //页面逻辑参数
    private String userId = "";//用户id
    /**
     * Endpoint path of the selected payment row, for example "/member/globalpayment"; it stays
     * empty until a row sets it.
     */
    private String reqUrl = "";//请求结算的url
    /**
     * Server payment type of the selected row: "1" or "2" for the Alipay rows, "3" for WeChat.
     */
    private String reqPaymentType = "";//支付类型
    private String payWay;
    private String userVipConfMoney = "";
    private String userVipConfId = "";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * "wx" sends the order reply to wechatPay, and any other value sends it to zfbPay.
     */
    private String payWayType = "";
    /**
     * True when the chosen endpoint is "/member/globalpayment". The getPayData case then reads the
     * order string from top-level "orderStr" instead of "data.paramStr".
     */
    private boolean payWayGf = true;


    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_center);
        // The WeChat API object is created and registered before any PayReq can be sent from
        // wechatPay.
        api=WXAPIFactory.createWXAPI(this,APP_ID,true);
        api.registerApp(APP_ID);

        mySystemPre = getSharedPreferences("mySystemPre", Activity.MODE_PRIVATE);
        mInflater = LayoutInflater.from(this);
        systemSet = mySystemPre.getString("systemSet", "");//系统设置是里面的内容
        //获取全局变量数据
        app = (MyApplication) getApplication();
        //获取资源
        baseUrl = getResources().getString(R.string.baseurl);
        appkey = getResources().getString(R.string.appkey);

        //顶部
        message_back_btn = (ImageView) findViewById(R.id.message_back_btn);
        title_name = (TextView) findViewById(R.id.message_title_name);
        payList = (LinearLayout) findViewById(R.id.payList);
        payOrderMoney = (TextView) findViewById(R.id.payOrderMoney);
        shouldPayMoney = (TextView) findViewById(R.id.shouldPayMoney);


        title_name.setText("結算中心");


        //获取系统设置
        if (systemSet.length() != 0) {
            try {
                systemSetObj = new JSONObject(systemSet);
            } catch (Exception e) {
            }
        }

        SharedPreferences mySharePreferences = this.getSharedPreferences("userInfo",
                Activity.MODE_PRIVATE);
        userId = mySharePreferences.getString("userId", "");

        // The launching intent must carry extras with both keys, because bundle is used without a
        // null check.
        Bundle bundle = getIntent().getExtras();
        userVipConfMoney = bundle.getString("userVipConfMoney");
        userVipConfId = bundle.getString("userVipConfId");

        // The amount is shown exactly as passed in, with no formatting, for example "HK$" + "120"
        // gives "HK$120".
        payOrderMoney.setText("HK$"+userVipConfMoney);
        shouldPayMoney.setText("支付HK$"+userVipConfMoney);


        responsePayWay = new StringBuilder();
        // The response arrives later as the getPaymentWay message, which fills payList.
        String reqUrl_1 = baseUrl + "/paymentway/list?type=1&appkey=" + appkey;

        sendHttpRequest(reqUrl_1, getPaymentWay, "GET", responsePayWay);

        //回原来台
        message_back_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }

        });

        shouldPayMoney.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                //进行会员支付
                if (reqUrl.equals("") || reqPaymentType.equals("")) {
                    return;
                }

                responsePayData = new StringBuilder();
                // For example, reqUrl "/member/globalpayment" and type "1" give baseUrl +
                // "/member/globalpayment?userId=…&userVipConfId=…&paymentType=1&appkey=…".
                String reqUrl_1 = baseUrl + reqUrl + "?userId=" + userId + "&userVipConfId=" + userVipConfId + "&paymentType=" + reqPaymentType + "&appkey=" + appkey;
                sendHttpRequest(reqUrl_1, getPayData, "GET", responsePayData);

                // These flags are set after the thread starts, but they are still ready in time.
                // The reply is handled on the main thread only after this click handler returns.
                if (reqUrl.equals("/member/globalpayment"))
                {
                    payWayGf=true;
                }
                else
                {
                    payWayGf=false;
                }
                // Only the "wechatthree" row uses type "3", so types "1" and "2" both go to
                // Alipay.
                if(reqPaymentType.equals("3"))
                {
                    payWayType="wx";
                }
                else
                {
                    payWayType="zfb";
                }

            }

        });


    }

    /**
     * 按下键盘上返回按钮
     */
    @Override
    public void onBackPressed() {
        // Closes the screen directly, the same as the top back button.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics agent records time spent on this page.
        TCAgent.onPageStart(this, "支付中心");
    }

    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "支付中心");
    }

    @SuppressLint("HandlerLeak")

    Handler myHandler = new Handler() {
        // 子类必须重写此方法,接受数据
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 取得支付中心初始化的数据
                case getPayData:
                    try {
                        String data = responsePayData.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt returns 0 when "result" is missing, so a reply without that key
                        // follows the same path as result 0.
                        int result = jsonObject.optInt("result");
                        if (result == 0) {
                            String orderStr="";
                            if(payWayGf==true)
                            {
                                orderStr = jsonObject.optString("orderStr");
                            }else
                            {
                                // Third-party endpoints nest the order string as data.paramStr.
                                // WeChat ignores orderStr and reads its fields from jsonObject
                                // directly.
                                orderStr = jsonObject.optJSONObject("data").optString("paramStr");
                            }

                            if(payWayType.equals("wx"))
                            {
                                //微信支付
                                wechatPay(jsonObject);
                            }else
                            {
                                zfbPay(orderStr);
                            }




                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                //支付宝支付
                case getAlipay:
                    // msg.obj is the map returned by PayTask.payV2 in zfbPay.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
                        sp.getString("user", "");


                        // Records the paid order with the analytics agent, using the order object
                        // kept on the application.
                        TCAgent.onOrderPaySucc(userId, "Alipay", app.getTCOrder());
                        Message pay_message = new Message();
                        pay_message.what = PAY_SUCCESS;
                        // Success is handled 300 ms later through the PAY_SUCCESS case, which
                        // shows a toast and finishes the activity.
                        myHandler.sendMessageDelayed(pay_message, 300);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // Status "8000" only shows this toast and posts no follow-up, so the
                        // screen stays open.
                        Toast.makeText(PayCenterHuiyuan.this, "支付結果確認中", Toast.LENGTH_SHORT).show();

                    } else {
                        // Any status other than "9000" or "8000", including null, is reported as a
                        // failure after 300 ms.
                        Message pay_message = new Message();
                        pay_message.what = PAY_FAIL;
                        myHandler.sendMessageDelayed(pay_message, 300);
                    }
                    break;

                //获取支付方式
                case getPaymentWay:
                    try {
                        final String data = responsePayWay.toString();
                        JSONObject jsonObject = new JSONObject(data);
                        int result = jsonObject.optInt("result");
                        if (result == 0) {
                            // Captured as a final value so every row's click listener knows how
                            // many rows to clear.
                            final int payLength = jsonObject.optJSONArray("data").length();

                            for (int i = 0; i < jsonObject.optJSONArray("data").length(); i++) {
                                JSONObject obj = jsonObject.optJSONArray("data").getJSONObject(i);
                                View convertView = mInflater.inflate(R.layout.paylist_item, null);//取得布局文件

                                ImageView payCenterzfb = (ImageView) convertView.findViewById(R.id.payCenterzfb);
                                ImageView hasSel = (ImageView) convertView.findViewById(R.id.hasSel);
                                RelativeLayout payByAlipay = (RelativeLayout) convertView.findViewById(R.id.payByAlipay);
                                TextView payWayName = (TextView) convertView.findViewById(R.id.payWayName);
                                //设置支付方式
                                String url = "";
                                String paymentType = "";
                                // An unknown payAlias matches no case. The row then keeps the
                                // layout's default icon and text, and its url and type stay empty.
                                switch (obj.optString("payAlias")) {
                                    case "alipaythree":
                                        url = "/member/thirdpayment";
                                        paymentType = "1";
                                        payCenterzfb.setImageResource(R.drawable.ic_alipay);
                                        payWayName.setText("支付宝");
                                        break;
                                    case "alipay":
                                        url = "/member/globalpayment";
                                        paymentType = "1";
                                        payCenterzfb.setImageResource(R.drawable.ic_alipay);
                                        payWayName.setText("支付宝");
                                        break;
                                    case "hkalipaythree":
                                        url = "/member/thirdpayment";
                                        paymentType = "2";
                                        payCenterzfb.setImageResource(R.drawable.ic_alipay_hk);
                                        payWayName.setText("香港支付宝");
                                        break;
                                    case "wechatthree":
                                        url = "/member/thirdpayment";
                                        paymentType = "3";
                                        payCenterzfb.setImageResource(R.drawable.ic_weixin);
                                        payWayName.setText("微信支付");
                                        break;
                                    case "hkalipay":
                                        url = "/member/globalpayment";
                                        paymentType = "2";
                                        payCenterzfb.setImageResource(R.drawable.ic_alipay_hk);
                                        payWayName.setText("香港支付宝");
                                        break;
                                }
                                // Copies for the click listener, because url and paymentType are
                                // not effectively final.
                                final String reqUrl_1 = url;
                                final String reqPaymentType_1 = paymentType;
                                // Preselects the first row so the pay button works without a tap.
                                // Later rows start with the layout's default mark.
                                if (i == 0) {//第一个默认选中
                                    reqUrl = url;
                                    reqPaymentType = paymentType;
                                    hasSel.setImageResource(R.drawable.address_gou_sel);
                                }

                                payList.addView(convertView);

                                payByAlipay.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        // Resets the mark on children 0 to payLength-1 of payList.
                                        // This expects those children to be exactly these rows, in
                                        // order.
                                        for (int j = 0; j < payLength; j++) {
                                            ImageView rowSel = (ImageView) payList.getChildAt(j).findViewById(R.id.hasSel);
                                            rowSel.setImageResource(R.drawable.address_gou_nor);
                                        }
                                        reqUrl = reqUrl_1;
                                        reqPaymentType = reqPaymentType_1;
                                        hasSel.setImageResource(R.drawable.address_gou_sel);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case PAY_SUCCESS:
                    paySuccess();
                    break;

                case PAY_FAIL:
                    payFail();
                    break;
            }
        }
    };

    /**
     * Appends the body into the caller's builder and then posts code num to myHandler. On any
     * exception, including a timeout after 8000 ms, no message is sent and the screen stays as it
     * was.
     */
    public void sendHttpRequest(final String address, final int num, final String way, final StringBuilder response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(way);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    // readLine drops line breaks, so the builder holds the body joined into one
                    // line, which JSON parsing accepts.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    Message message = new Message();
                    message.what = num;
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    // request failed: no message is sent
                } finally {
                    // Runs on success and failure alike, so every opened connection is released.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

        }).start();
    }

    private void wechatPay(JSONObject jsonObject) {
        StringBuilder responsePayWayUpdate = new StringBuilder();
        String reqUrl_2 = baseUrl + "/api/thirdpaymentlogin?appkey=" + appkey;

        // Code 99 matches no case in myHandler, so this reply is downloaded but never processed.
        sendHttpRequest(reqUrl_2, 99, "GET", responsePayWayUpdate);


        // commit writes the flag synchronously before WeChat takes over. The flag is stored under
        // isHuiyuan in the orderPayInfo file.
        final SharedPreferences orderPre = getSharedPreferences("orderPayInfo", MODE_PRIVATE);
        SharedPreferences.Editor editorPay = orderPre.edit();
        editorPay.putBoolean("isHuiyuan", true);
        editorPay.commit();

        // Each field of the request comes from the reply's "data" object. Missing keys become
        // empty strings through optString.
        PayReq request = new PayReq();
        request.appId = APP_ID;
        request.partnerId =jsonObject.optJSONObject("data").optString("partnerid");
        request.prepayId= jsonObject.optJSONObject("data").optString("prepayid");
        request.packageValue = jsonObject.optJSONObject("data").optString("packageValue");
        request.nonceStr = jsonObject.optJSONObject("data").optString("noncestr");
        request.timeStamp= jsonObject.optJSONObject("data").optString("timestamp");
        request.sign= jsonObject.optJSONObject("data").optString("sign");

        api.sendReq(request);
        // Closes this screen straight after handing off to WeChat, so no WeChat result comes back
        // through myHandler here.
        finish();
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map is then
     * posted as a getAlipay message.
     */
    private void zfbPay(final String orderStr) {
        //发起支付宝支付
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(PayCenterHuiyuan.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderStr, true);

                Message msg = new Message();
                msg.what = getAlipay;
                msg.obj = result;
                myHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * Shows a toast only and leaves the screen open so the user can pick a method and pay again.
     */
    private void payFail() {
        UiUtils.showToast(PayCenterHuiyuan.this, "支付失败，请重试");
    }

    /**
     * Reached only from the PAY_SUCCESS message, which only Alipay status "9000" posts.
     */
    private void paySuccess() {
        UiUtils.showToast(PayCenterHuiyuan.this, "支付成功");
        finish();
    }
}
