/*
 * Binds a list of orders to rows of an AdapterView. Each row shows the order number, the item
 * count, the total in HK$, an optional membership note and one nested view per purchased item,
 * whose image Picasso loads. The order's integer status, its refund state and a refund switch read
 * once from shared preferences decide the status label and which action buttons appear. Each
 * action button that is set up gets tags for the operation name, order id, status, total price and
 * list position. This adapter is the click listener for those buttons and passes every clicked
 * view to the OrderCallback, which reads the tags.
 */
package com.evdevel.ahg.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevel.ahg.R;
import com.evdevel.ahg.utils.OrderCallback;
import com.evdevel.ahg.utils.OrderStoreBeanIn;
import com.evdevel.ahg.utils.OrderStoreBeanOut;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter instance is the single click listener for the action buttons of every row, so each
 * button's tags are what tell one click from another.
 */
public class OrderNormalAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Used to get the shared preferences in the constructor and as the Picasso context for item
     * images.
     */
    Context context;
    private LayoutInflater mInflater;
    /**
     * Held as given, not copied; getCount, getItem and getView read it live, so the owner must
     * keep it in step with what the list shows.
     */
    private List<OrderStoreBeanOut> mList;
    /**
     * Receives every click that reaches onClick, with the clicked view and its tags.
     */
    private OrderCallback mCallback;
    SharedPreferences mySystemPre;
    /**
     * Raw text of the refund settings as stored under the "tuikuanSet" key.
     */
    private String tuikuanSet;
    /**
     * Parsed refund settings; after the constructor it is never null, which lets getView call
     * optInt on it without checks.
     */
    private JSONObject tuikuanSetObj;

    /**
     * Reads the refund settings once, so a later change to the stored preference is not seen until
     * a new adapter is built.
     */
    public OrderNormalAdapter(Context context, List<OrderStoreBeanOut> list, OrderCallback callback) {
        this.context = context;
        this.mList = list;
        this.mInflater = LayoutInflater.from(context);
        this.mCallback = callback;
        mySystemPre = context.getSharedPreferences("mySystemPre", Context.MODE_PRIVATE);
        // An empty string is the default, so a missing key falls into the parse-failure path
        // below.
        tuikuanSet = mySystemPre.getString("tuikuanSet","");
        try {
            tuikuanSetObj = new JSONObject(tuikuanSet);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a missing or malformed value the adapter falls back to an empty object, so
            // optInt("overSeaRefundSwitch") returns 0 and the refund button stays hidden.
            tuikuanSetObj = new JSONObject();
        }
    }
    @Override
    public int getCount() {
        // The list must be non-null; an empty list gives zero rows.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when orders are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Same value as position; the refund branches read the order through this name and the
        // other code uses position.
        final int cartId = position;
        // A new holder is made per call and stored as the row's tag; it only groups the views
        // found in this freshly inflated row.
        ViewHolder viewHolder=new ViewHolder();
        // A new row is inflated on every call and replaces convertView, so no state carries over
        // from another row.
        convertView = mInflater.inflate(R.layout.order_normal_item, null);
        viewHolder.order_num = (TextView)convertView.findViewById(R.id.order_normal_num);
        viewHolder.order_trade_num = (TextView)convertView.findViewById(R.id.order_normal_trade_num);
        viewHolder.order_statue = (TextView)convertView.findViewById(R.id.order_normal_statue);
        viewHolder.order_store_deleteBox = (LinearLayout) convertView.findViewById(R.id.order_store_deleteBox);
        viewHolder.order_store_delete = (ImageView) convertView.findViewById(R.id.order_store_delete);
        viewHolder.order_total_money = (TextView)convertView.findViewById(R.id.order_normal_weit_pay_money);
        viewHolder.order_total_title = (TextView)convertView.findViewById(R.id.order_normal_weit_pay_title);
        viewHolder.orderBtn_left = (TextView)convertView.findViewById(R.id.orderBtn_left);
        viewHolder.isMemberOrderBox = (RelativeLayout)convertView.findViewById(R.id.isMemberOrderBox);
        viewHolder.isMemberOrder = (TextView)convertView.findViewById(R.id.isMemberOrder);
        viewHolder.orderBtn_right = (TextView)convertView.findViewById(R.id.orderBtn_right);
        viewHolder.back_money_check = (TextView)convertView.findViewById(R.id.back_money_check);
        viewHolder.orderBtn_again = (TextView)convertView.findViewById(R.id.orderBtn_again);
        viewHolder.trade_list = (LinearLayout)convertView.findViewById(R.id.order_normal_item_item);
        convertView.setTag(viewHolder);
        viewHolder.order_num.setText(mList.get(position).order_num);
        // Item count label built around order_trade_num, e.g. a value of 3 is shown between the
        // two surrounding characters as "共3件".
        viewHolder.order_trade_num.setText("共" + mList.get(position).order_trade_num + "件");
        // Default amount line; the cancelled-refund branches later overwrite it with refundMoney.
        viewHolder.order_total_money.setText("HK$" +mList.get(position).order_total_money);
        // Clears the nested item container so that only this order's trade items end up in it.
        viewHolder.trade_list.removeAllViews();
        // Hidden by default; only statuses 9, 25 and 26 make the delete icon visible.
        viewHolder.order_store_deleteBox.setVisibility(View.GONE);
        // The membership note appears only when the order carries a memberOpenRecord; its fee is
        // read with optString("memberFee").
        if (mList.get(position).memberOpenRecord == null){
            viewHolder.isMemberOrderBox.setVisibility(View.GONE);
        }else {
            viewHolder.isMemberOrderBox.setVisibility(View.VISIBLE);
            viewHolder.isMemberOrder.setText("下单时您已开通HK$"+mList.get(position).memberOpenRecord.optString("memberFee")+"会员");
        }
        // One order_item_item view per trade item, added in list order; the status and button
        // setup below sits inside this loop and runs on each pass with the same order values.
        for (int i=0; i<mList.get(position).trade_list.size();i++){
            final OrderStoreBeanIn trade_list_item = mList.get(position).trade_list.get(i);
            View trade_list_view = mInflater.inflate(R.layout.order_item_item,null);
            TextView trade_title = (TextView)trade_list_view.findViewById(R.id.order_good_title);
            TextView trade_price = (TextView)trade_list_view.findViewById(R.id.order_good_price);
            TextView trade_num = (TextView)trade_list_view.findViewById(R.id.order_good_num);
            ImageView trade_img = (ImageView)trade_list_view.findViewById(R.id.order_good_img);
            trade_title.setText(trade_list_item.trade_title);
            trade_price.setText("HK$"+trade_list_item.trade_price);
            trade_num.setText("X"+trade_list_item.trade_num);
            String url = trade_list_item.trade_img;
            // Picasso loads the image asynchronously into this row's ImageView and shows the
            // placeholder drawable until it arrives.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.zheng_zhangwei)
                    .into(trade_img);
            viewHolder.trade_list.addView(trade_list_view);
            // Status code of the whole order; it, not the trade item, drives the switch below.
            int order_status = mList.get(position).order_statue;
            // Every status starts with the buy-again button visible and tagged "buyAgain"; only
            // status 1 hides it again.
            viewHolder.orderBtn_again.setVisibility(View.VISIBLE);
            viewHolder.orderBtn_again.setOnClickListener(this);
            viewHolder.orderBtn_again.setTag(R.id.tag_OrderOpWay,"buyAgain");
            viewHolder.orderBtn_again.setTag(R.id.tag_OrderId,mList.get(position).order_id);
            viewHolder.orderBtn_again.setTag(R.id.tag_OrderStatus,order_status);
            viewHolder.orderBtn_again.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
            // tag_OrderInfo holds the list position, which the callback can use to find the order
            // in the list.
            viewHolder.orderBtn_again.setTag(R.id.tag_OrderInfo,position);
            // Refund-check label starts hidden; it becomes visible only for refundStatus 1 in the
            // four awaiting-shipment statuses.
            viewHolder.back_money_check.setVisibility(View.GONE);
            // Statuses 2, 20, 7 and 19 share one awaiting-shipment layout; 8, 1, 9, 25 and 26 each
            // have their own; any other value falls to default.
            switch (order_status){
                // Unlike 20, 7 and 19, status 2 offers the refund button without checking
                // printFlag.
                case 2:
                    /* 通用配置 */
                    viewHolder.order_statue.setText("待發貨");
                    //单个购物车是否可以退款(没付款的是不能退款,0：待发货且未申请退款[申请退款]，1:待发货且已申请退款[已申请退款]，2:取消交易[交易取消])
                    viewHolder.orderBtn_right.setText("查看物流");
                    /* 通用配置结束 */
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"checkExpress");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    // Refund state 0 shows the refund button only when the stored switch equals
                    // exactly 1; a missing switch reads as 0 and hides it.
                    if (mList.get(cartId).refundStatus == 0){
                        if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1){
                            viewHolder.orderBtn_left.setText("申請退款");
                            viewHolder.orderBtn_left.setOnClickListener(this);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
                            // The callback sees "goMoneyBack" as the operation for a refund
                            // request.
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                        }else {
                            viewHolder.orderBtn_left.setVisibility(View.GONE);
                        }
                    }
                    //已申请退款状态
                    else if (mList.get(cartId).refundStatus == 1){
                        // With a refund already requested, the left button is hidden, the check
                        // label is shown and the logistics button stays.
                        viewHolder.back_money_check.setVisibility(View.VISIBLE);
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                    }else {
                        // Any refund state other than 0 or 1 turns the row into a cancelled order:
                        // both buttons hidden, and the amount line relabelled to show refundMoney.
                        viewHolder.orderBtn_right.setVisibility(View.GONE);
                        viewHolder.order_statue.setText("交易已取消");
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                        viewHolder.order_total_title.setText("退款金額：");
                        viewHolder.order_total_money.setText("HK$" +mList.get(position).refundMoney);
                    }
                    break;
                // Same layout as status 2, but the refund button also needs printFlag == 0.
                case 20:
                    /* 通用配置 */
                    viewHolder.order_statue.setText("待發貨");
                    //单个购物车是否可以退款(没付款的是不能退款,0：待发货且未申请退款[申请退款]，1:待发货且已申请退款[已申请退款]，2:取消交易[交易取消])
                    viewHolder.orderBtn_right.setText("查看物流");
                    /* 通用配置结束 */
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"checkExpress");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    if (mList.get(cartId).refundStatus == 0){
                        // Worked case: switch 1 with printFlag 1 hides the left button, so only
                        // the logistics button remains; switch 1 with printFlag 0 shows the refund
                        // button.
                        if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && mList.get(cartId).printFlag == 0){
                            viewHolder.orderBtn_left.setText("申請退款");
                            viewHolder.orderBtn_left.setOnClickListener(this);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                        }else {
                            viewHolder.orderBtn_left.setVisibility(View.GONE);
                        }
                    }
                    //已申请退款状态
                    else if (mList.get(cartId).refundStatus == 1){
                        viewHolder.back_money_check.setVisibility(View.VISIBLE);
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                    }else {
                        viewHolder.orderBtn_right.setVisibility(View.GONE);
                        viewHolder.order_statue.setText("交易已取消");
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                        viewHolder.order_total_title.setText("退款金額：");
                        viewHolder.order_total_money.setText("HK$" +mList.get(position).refundMoney);
                    }
                    break;
                // Same handling as status 20, including the printFlag check.
                case 7:
                    /* 通用配置 */
                    viewHolder.order_statue.setText("待發貨");
                    //单个购物车是否可以退款(没付款的是不能退款,0：待发货且未申请退款[申请退款]，1:待发货且已申请退款[已申请退款]，2:取消交易[交易取消])
                    viewHolder.orderBtn_right.setText("查看物流");
                    /* 通用配置结束 */
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"checkExpress");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    if (mList.get(cartId).refundStatus == 0){
                        if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && mList.get(cartId).printFlag == 0){
                            viewHolder.orderBtn_left.setText("申請退款");
                            viewHolder.orderBtn_left.setOnClickListener(this);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                        }else {
                            viewHolder.orderBtn_left.setVisibility(View.GONE);
                        }
                    }
                    //已申请退款状态
                    else if (mList.get(cartId).refundStatus == 1){
                        viewHolder.back_money_check.setVisibility(View.VISIBLE);
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                    }else {
                        viewHolder.orderBtn_right.setVisibility(View.GONE);
                        viewHolder.order_statue.setText("交易已取消");
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                        viewHolder.order_total_title.setText("退款金額：");
                        viewHolder.order_total_money.setText("HK$" +mList.get(position).refundMoney);
                    }
                    break;
                // Same handling as status 20, including the printFlag check.
                case 19:
                    /* 通用配置 */
                    viewHolder.order_statue.setText("待發貨");
                    //单个购物车是否可以退款(没付款的是不能退款,0：待发货且未申请退款[申请退款]，1:待发货且已申请退款[已申请退款]，2:取消交易[交易取消])
                    viewHolder.orderBtn_right.setText("查看物流");
                    /* 通用配置结束 */
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"checkExpress");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    if (mList.get(cartId).refundStatus == 0){
                        if (tuikuanSetObj.optInt("overSeaRefundSwitch") == 1 && mList.get(cartId).printFlag == 0){
                            viewHolder.orderBtn_left.setText("申請退款");
                            viewHolder.orderBtn_left.setOnClickListener(this);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"goMoneyBack");
                            viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                        }else {
                            viewHolder.orderBtn_left.setVisibility(View.GONE);
                        }
                    }
                    //已申请退款状态
                    else if (mList.get(cartId).refundStatus == 1){
                        viewHolder.back_money_check.setVisibility(View.VISIBLE);
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                    }else {
                        viewHolder.orderBtn_right.setVisibility(View.GONE);
                        viewHolder.order_statue.setText("交易已取消");
                        viewHolder.orderBtn_left.setVisibility(View.GONE);
                        viewHolder.order_total_title.setText("退款金額：");
                        viewHolder.order_total_money.setText("HK$" +mList.get(position).refundMoney);
                    }
                    break;
                // Awaiting receipt: the left button becomes the logistics action and the right one
                // confirms receipt with operation "sureOrder".
                case 8:
                    viewHolder.order_statue.setText("待收貨");
                    viewHolder.orderBtn_left.setText("查看物流");
                    viewHolder.orderBtn_left.setOnClickListener(this);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"checkExpress");
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    viewHolder.orderBtn_right.setText("確認收貨");
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"sureOrder");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    break;
                // Awaiting payment: the left button cancels and the right one pays; the amount
                // line is relabelled as the sum payable.
                case 1:
                    viewHolder.orderBtn_left.setText("取消訂單");
                    viewHolder.order_total_title.setText("應付總額：");
                    // Buy-again is hidden only for this status, after being shown above.
                    viewHolder.orderBtn_again.setVisibility(View.GONE);
                    viewHolder.orderBtn_left.setOnClickListener(this);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderOpWay,"cancelOrder");
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    viewHolder.orderBtn_left.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.order_statue.setText("待付款");
                    viewHolder.orderBtn_right.setText("去付款");
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"goPay");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    break;
                // Signed for: shows the delete icon tagged "deleteOrder" and a right button tagged
                // "goComment", with the left button hidden.
                case 9:
                    viewHolder.order_statue.setText("已簽收");
                    // The delete icon is not one of the three ids named in onClick, so its clicks
                    // reach the callback through the default branch.
                    viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
                    viewHolder.order_store_delete.setOnClickListener(this);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderOpWay,"deleteOrder");
                    viewHolder.orderBtn_left.setVisibility(View.GONE);
                    viewHolder.orderBtn_right.setText("去評價");
                    viewHolder.orderBtn_right.setOnClickListener(this);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderOpWay,"goComment");
                    viewHolder.orderBtn_right.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    break;
                // Completed: only the delete icon is offered; both lower buttons are hidden while
                // buy-again stays visible.
                case 25:
                    viewHolder.order_statue.setText("已完成");
                    viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
                    viewHolder.order_store_delete.setOnClickListener(this);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderOpWay,"deleteOrder");
                    viewHolder.orderBtn_right.setVisibility(View.GONE);
                    viewHolder.orderBtn_left.setVisibility(View.GONE);
                    break;
                // Cancelled: same button set as status 25, with its own status label.
                case 26:
                    viewHolder.order_statue.setText("交易取消");
                    viewHolder.order_store_deleteBox.setVisibility(View.VISIBLE);
                    viewHolder.order_store_delete.setOnClickListener(this);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderId,mList.get(position).order_id);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderInfo,position);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderStatus,order_status);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderPrice, mList.get(position).order_total_money);
                    viewHolder.order_store_delete.setTag(R.id.tag_OrderOpWay,"deleteOrder");
                    viewHolder.orderBtn_right.setVisibility(View.GONE);
                    viewHolder.orderBtn_left.setVisibility(View.GONE);
                    break;
                // Any unlisted status gets a closed label and hides both buttons; buy-again keeps
                // its earlier visibility and tags.
                default:
                    viewHolder.order_statue.setText("訂單關閉");
                    viewHolder.orderBtn_left.setVisibility(View.GONE);
                    viewHolder.orderBtn_right.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Groups the child views of one row so getView can fill them; the row keeps it as its tag.
     */
    private static class ViewHolder{
        public TextView order_num;
        public TextView order_trade_num;
        public TextView order_statue;
        /**
         * Container of the delete icon; its visibility, not the icon's, decides whether delete is
         * shown.
         */
        public LinearLayout order_store_deleteBox;
        public ImageView order_store_delete;
        public TextView order_total_money;
        public TextView order_total_title;
        public TextView orderBtn_left;
        public TextView orderBtn_right;
        public TextView orderBtn_again;
        public TextView back_money_check;
        public TextView isMemberOrder;
        public RelativeLayout isMemberOrderBox;
        /**
         * Container that receives one inflated view per trade item of the order.
         */
        public LinearLayout trade_list;
    }

    @Override
    public void onClick(View v) {
        // Branching by view id makes no difference to the result, since the default branch also
        // forwards the delete icon and any other view.
        switch (v.getId()) {
            case R.id.orderBtn_left:
                mCallback.click(v);
                break;
            case R.id.orderBtn_right:
                mCallback.click(v);
                break;
            case R.id.orderBtn_again:
                mCallback.click(v);
                break;
            default:
                mCallback.click(v);
                break;
        }

    }

}
