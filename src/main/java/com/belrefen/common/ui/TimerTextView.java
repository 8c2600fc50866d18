package com.belrefen.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrefen.util.ui.listener.ViewEventListener;

import java.util.Locale;

/**
 * 倒计时文本: 以 "mm:ss" 显示剩余秒数, 每秒减一; 到 0 时回调
 * {@link ViewEventListener#onViewEvent(android.view.View, int)} (自身, 1)
 */
public class TimerTextView extends TextView implements Runnable {

    private int remainSeconds;
    private boolean running;
    private ViewEventListener timeListener;

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** 剩余秒数 */
    public void setTime(int seconds) {
        // Negative input is clamped to 0.
        remainSeconds = seconds < 0 ? 0 : seconds;
        showTime();
    }

    public void setTimeListener(ViewEventListener listener) {
        this.timeListener = listener;
    }

    /** 开始倒计时 (已在计时则继续) */
    public void start() {
        // Removing any pending tick first means calling start twice does not run two ticks per
        // second.
        removeCallbacks(this);
        running = true;
        showTime();
        postDelayed(this, 1000);
    }

    public void stop() {
        running = false;
        removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        // Never goes below 0. Starting at 0 fires the listener after one second.
        if (remainSeconds > 0) {
            remainSeconds--;
        }
        showTime();
        if (remainSeconds <= 0) {
            running = false;
            if (timeListener != null) {
                timeListener.onViewEvent(this, 1);
            }
        } else {
            postDelayed(this, 1000);
        }
    }

    private void showTime() {
        // 125 seconds shows "02:05". Minutes are not capped, so 6000 seconds shows "100:00".
        setText(String.format(Locale.CHINA, "%02d:%02d", remainSeconds / 60, remainSeconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops on detach so no tick stays posted on a view that has left the window.
        stop();
    }
}
