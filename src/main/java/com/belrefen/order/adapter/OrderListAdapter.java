/*
 * Shows a list of orders in a RecyclerView, one inflated item per entry, and fills each item from
 * the order's course, status, price and pay type. Unpaid orders (status 1) get a running countdown
 * whose listener is this adapter. When that countdown reports action 1, the order is marked closed
 * (status 0) and the whole list is bound again. Row clicks are not handled here: the click
 * listener set on the adapter is passed to each holder on every bind.
 */
package com.belrefen.order.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.DateUtil;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.ui.listener.ViewEventListener;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter implements ViewEventListener{

    private Activity activity;

    /**
     * The list is held by reference, so the owner's changes appear after a notify call.
     */
    private List<OrderInfo> orders;

    private UiEventListener clickListener;

    public OrderListAdapter(Activity activity, List<OrderInfo> orders) {
        this.activity = activity;
        this.orders = orders;
    }


    @Override
    public int getItemCount()
    {
        return orders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((OrderViewHolder)holder,position);
    }

    @Override
    public void onViewEvent(View v, int action) {

        switch (v.getId()) {
            case R.id.order_countdown:
                switch (action) {
                    case 1:
                        Object tag = v.getTag();
                        // The countdown view carries its order as its tag, set in bindItem, so the
                        // finished timer can find which order to close.
                        if (null != tag && tag instanceof OrderInfo)
                        {
                            OrderInfo order = (OrderInfo) tag;
                            order.setOrderStatus(0);
                            // Dates are in seconds, as bindItem compares them with
                            // currentTimeMillis()/1000. The close time is the order date plus the
                            // same 1800-second window, e.g. an order date of 1000000 gives a
                            // modify date of 1001800.
                            order.setModifyDate(order.getOrderDate()+ 1800L);
                            // Binds every row again, so this order now takes the status-0 branch
                            // and its countdown is hidden.
                            notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void bindItem(OrderViewHolder holder, int position)
    {
        // The listener is set on every bind because holders are reused across positions.
        holder.setListener(clickListener);
        OrderInfo order = orders.get(position);
        holder.setOrder(order);
        if(order != null)
        {

            // Only the first row shows the top padding; the else branch resets recycled holders.
            if(position == 0)
                holder.topPadding.setVisibility(View.VISIBLE);
            else
                holder.topPadding.setVisibility(View.GONE);

            CourseInfo courseInfo = order.getCourseInfo();
            if(null != courseInfo)
            {
                holder.titleText.setText(courseInfo.getName());
                holder.openTimeText.setText(courseInfo.getDateRange());
                holder.courseNumText.setText(String.format(activity.getResources().getString(R.string.course_part_num),courseInfo.getPartNum()));
            }

            // These are the defaults for every status, with the countdown hidden and the pay time
            // shown; only the waiting-to-pay branch below flips them.
            holder.countdownLayout.setVisibility(View.GONE);
            holder.payTimeLayout.setVisibility(View.VISIBLE);

            // Grey outline and text for the status badge unless a branch below picks another
            // color.
            int color = 0xFF686868;
            switch (order.getOrderStatus())
            {
                case 1:
                    // an unpaid order is closed 1800 seconds after its time
                    if(System.currentTimeMillis()/1000 - order.getModifyDate() > 1800L) {
                        holder.payButton.setVisibility(View.GONE);
                        holder.paymentStateText.setText(R.string.order_status_yet_cancel);
                        holder.payTimeLabel.setText(R.string.order_txt_close_time);
                        // Closing the order during binding also changes the model, so later binds
                        // take the status-0 branch. The new modify date is the old one plus 1800,
                        // the moment the order closed.
                        order.setOrderStatus(0);
                        order.setModifyDate(order.getModifyDate()+1800L);
                        holder.paymentTimeText.setText(DateUtil.formatDate(
                                order.getModifyDate(),"yyyy.MM.dd  HH:mm:ss"));
                        holder.swipeMenuLayout.setSwipeEnable(false);
                    }else
                    {
                        color = 0xFFFDB238;
                        holder.paymentStateText.setText(R.string.order_status_wait_pay);
                        holder.payButton.setVisibility(View.VISIBLE);
                        holder.countdownLayout.setVisibility(View.VISIBLE);
                        holder.payTimeLayout.setVisibility(View.GONE);
                        // Seconds left = modify date + 1800 − now in seconds, e.g. modified at
                        // 1000000 with now at 1000600 gives 1200 seconds.
                        holder.countdownView.setTime((int)((order.getModifyDate()+1800L) - System.currentTimeMillis()/1000));
                        holder.countdownView.setTimeListener(this);
                        holder.countdownView.setTag(order);
                        holder.countdownView.start();
                        holder.swipeMenuLayout.setSwipeEnable(true);
                    }
                    break;
                // Statuses 2, 3 and 4 are all shown as paid, with their modify date as the pay
                // time.
                case 2:
                case 3:
                case 4:
                    color = 0xFFE46E81;
                    holder.payButton.setVisibility(View.VISIBLE);
                    holder.paymentStateText.setText(R.string.order_status_yet_pay);
                    holder.payTimeLabel.setText(R.string.order_txt_pay_time);
                    holder.paymentTimeText.setText(DateUtil.formatDate(order.getModifyDate(),"yyyy.MM.dd  HH:mm:ss"));
                    holder.swipeMenuLayout.setSwipeEnable(false);
                    break;
                // Status 0 and any unlisted status are shown as closed.
                case 0:

                default:
                    holder.payButton.setVisibility(View.GONE);
                    holder.paymentStateText.setText(R.string.order_status_yet_cancel);
                    holder.payTimeLabel.setText(R.string.order_txt_close_time);
                    holder.paymentTimeText.setText(DateUtil.formatDate(order.getModifyDate(),"yyyy.MM.dd  HH:mm:ss"));
                    holder.swipeMenuLayout.setSwipeEnable(false);
                    break;
            }
            // A new one-pixel outlined badge is built on every bind, with corners scaled by screen
            // density and stroked in the chosen color.
            GradientDrawable background = new GradientDrawable();
            background.setStroke(1, color);
            background.setCornerRadius(18* AppInfo.density);
            holder.paymentStateText.setTextColor(color);
            holder.paymentStateText.setBackgroundDrawable(background);
            holder.payPriceText.setText("￥"+String.valueOf(order.getPayPrice()));
            // Pay types other than 1, 2, 4 and 5 leave the mode text unchanged.
            switch (order.getPayType())
            {
                case 1:
                    holder.paymentModeText.setText(R.string.order_pay_type_ali);
                    break;
                case 2:
                    holder.paymentModeText.setText(R.string.order_pay_type_weixin);
                    break;
                case 4:
                    holder.paymentModeText.setText(R.string.order_pay_type_zero_yuan);
                    break;
                case 5:
                    holder.paymentModeText.setText(R.string.order_pay_type_use_order_zero_yuan);
                    break;
                default:
                    break;
            }
        }
    }

    public void setClickListener(UiEventListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Inflates the item layout without attaching it to the parent; the view type is not used.
     */
    public OrderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false);
        return new OrderViewHolder(view);
    }
}
