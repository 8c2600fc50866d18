/*
 * Builds a numeric keypad in a bottom PopupWindow for entering a six-character code. Each key
 * holds its value as a tag, and onClick reads the tag to call the listener. A single index tracks
 * the next position, and callers can move it with setInputIndex to stay in step with their own
 * display.
 */
package com.belrefen.coupon.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrefen.common.util.AppInfo;
import com.sylera.snail.cpa.R;

/**
 * <p/>
 * 功能: 输入 6 位邀请码的数字键盘, 从屏幕底部弹出.
 * 每输入一位回调 onInput(位置, 字符), 删除回调 onDelete(被清空的位置), "隐藏"键回调 onClear
 */
public class InputKeyboard implements View.OnClickListener {

    public interface KeyboardListener {
        void onInput(int index, String ch);

        void onDelete(int index);

        void onClear();
    }

    /**
     * Upper bound for inputIndex; digit keys are ignored once it is reached.
     */
    private static final int MAX_LENGTH = 6;
    private static final String KEY_HIDE = "hide";
    private static final String KEY_DELETE = "delete";

    private final Activity activity;
    private final PopupWindow window;
    private KeyboardListener listener;
    /**
     * Position the next digit goes into, kept between 0 and MAX_LENGTH by setInputIndex and
     * onClick.
     */
    private int inputIndex;

    public InputKeyboard(Activity activity) {
        this.activity = activity;
        LinearLayout keys = new LinearLayout(activity);
        keys.setOrientation(LinearLayout.VERTICAL);
        keys.setBackgroundColor(0xFFD2D5DB);
        // Four rows of three keys; the hide and delete entries are tag strings that onClick tells
        // apart from digits.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {KEY_HIDE, "0", KEY_DELETE}};
        int keyHeight = (int) (50 * AppInfo.density);
        int gap = (int) (1 * AppInfo.density);
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (String key : row) {
                TextView keyView = new TextView(activity);
                keyView.setGravity(Gravity.CENTER);
                keyView.setTextSize(20);
                keyView.setTextColor(Color.BLACK);
                keyView.setBackgroundColor(Color.WHITE);
                // The tag, not the shown text, decides what a press does, so the two text-labelled
                // keys can show any wording.
                keyView.setTag(key);
                if (KEY_HIDE.equals(key)) {
                    keyView.setText(R.string.keyboard_hide);
                    keyView.setTextSize(16);
                } else if (KEY_DELETE.equals(key)) {
                    keyView.setText(R.string.keyboard_delete);
                    keyView.setTextSize(16);
                } else {
                    keyView.setText(key);
                }
                keyView.setOnClickListener(this);
                // A width of 0 with weight 1 splits each row into three equal keys.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, keyHeight, 1f);
                // Only left, top and right margins, so the 1dp gaps show the keypad background
                // between keys and rows.
                lp.setMargins(gap, gap, gap, 0);
                line.addView(keyView, lp);
            }
            keys.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        window = new PopupWindow(keys, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not reach the popup, so it stays open until dismiss is called.
        window.setOutsideTouchable(false);
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /** 下一位输入的位置 (0:从头输入, 6:已输满) */
    public void setInputIndex(int index) {
        // Clamped to 0..6: -2 becomes 0 and 9 becomes 6.
        this.inputIndex = index < 0 ? 0 : Math.min(index, MAX_LENGTH);
    }

    public void show() {
        // Skips showing when already visible or when the activity is finishing.
        if (!window.isShowing() && !activity.isFinishing()) {
            window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    public void dismiss() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    @Override
    public void onClick(View v) {
        String key = (String) v.getTag();
        // The hide key only calls onClear; it leaves inputIndex as it is and does not dismiss the
        // popup.
        if (KEY_HIDE.equals(key)) {
            if (listener != null) {
                listener.onClear();
            }
        } else if (KEY_DELETE.equals(key)) {
            // The index is decremented first, so onDelete gets the position just cleared: after
            // three digits it is called with 2. At index 0 the press is ignored.
            if (inputIndex > 0) {
                inputIndex--;
                if (listener != null) {
                    listener.onDelete(inputIndex);
                }
            }
        } else if (inputIndex < MAX_LENGTH) {
            if (listener != null) {
                listener.onInput(inputIndex, key);
            }
            inputIndex++;
        }
    }
}
