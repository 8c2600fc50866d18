/*
 * Wraps one order row. It looks up its child views once at creation, keeps the order bound to it
 * and passes taps on the row body and on the delete icon to a shared listener. The adapter writes
 * the public views directly while binding and calls setOrder and setListener on each bind, so
 * clicks report the row's current order.
 */
package com.belrefen.order.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.common.ui.TimerTextView;
import com.belrefen.index.view.SwipeMenuLayout;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{

    /**
     * The order most recently bound; it is the payload of each click event and is null if the list
     * holds a null entry.
     */
    private OrderInfo order;

    private UiEventListener listener;

    public SwipeMenuLayout swipeMenuLayout;
    public View topPadding;
    public TextView titleText;
    public TextView openTimeText;
    public TextView payTimeLabel;
    public TextView courseNumText;
    public TextView paymentModeText;
    public TextView paymentStateText;
    public TextView payPriceText;
    public TextView paymentTimeText;
    public RelativeLayout payTimeLayout;

    public TimerTextView countdownView;

    public RelativeLayout countdownLayout;

    public LinearLayout itemLayout;
    public ImageView deleteButton;
    public TextView payButton;


    public OrderViewHolder(View itemView) {
        super(itemView);
        swipeMenuLayout = (SwipeMenuLayout) itemView.findViewById(R.id.swipeMenuLayout);
        topPadding = itemView.findViewById(R.id.top_padding);
        titleText = (TextView) itemView.findViewById(R.id.order_tv_title);
        openTimeText = (TextView) itemView.findViewById(R.id.order_tv_open_course_time);
        payTimeLabel = (TextView) itemView.findViewById(R.id.order_tv_txt_time);
        courseNumText = (TextView) itemView.findViewById(R.id.order_tv_course_num);
        paymentModeText = (TextView) itemView.findViewById(R.id.order_tv_payment_mode);
        paymentStateText = (TextView) itemView.findViewById(R.id.order_payment_state);
        payPriceText = (TextView) itemView.findViewById(R.id.order_pay_price);
        paymentTimeText = (TextView) itemView.findViewById(R.id.order_payment_time);
        payTimeLayout = (RelativeLayout) itemView.findViewById(R.id.order_rl_pay_time);
        countdownView = (TimerTextView) itemView.findViewById(R.id.order_countdown);
        countdownLayout = (RelativeLayout) itemView.findViewById(R.id.order_rl_countdown);
        itemLayout = (LinearLayout) itemView.findViewById(R.id.order_item_ll);
        deleteButton = (ImageView) itemView.findViewById(R.id.iv_delete);
        payButton = (TextView) itemView.findViewById(R.id.tv_pay);
        // Only the delete icon and the row body get click handling; the pay button has no listener
        // here.
        deleteButton.setOnClickListener(this);
        itemLayout.setOnClickListener(this);

    }

    public void setOrder(OrderInfo order) {
        this.order = order;
    }

    public void setListener(UiEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A row tap sends event 173 with the order and no menu. A delete tap sends 172 with the
        // order and the swipe menu, so the receiver can close the menu later. Without a listener
        // the tap is ignored.
        switch (view.getId()) {
            case R.id.order_item_ll:
                if(listener != null)
                {
                    listener.onUiEvent((short) 173,order,null);
                }
                break;
            case R.id.iv_delete:
                if(listener != null)
                {
                    listener.onUiEvent((short) 172,order,swipeMenuLayout);
                }
                break;
        }
    }
}
