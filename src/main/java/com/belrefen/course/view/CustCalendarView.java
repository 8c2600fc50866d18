/*
 * Draws a month grid by hand: a title row, a weekday row and six rows of seven day cells. Circles
 * mark the picked day and days whose key appears in markedDates, and today gets its own colour.
 * Drawing and touch share calendarState and layoutMetrics: onDraw recomputes cell sizes from the
 * view size, and onTouchEvent maps a tap back to a day with the same numbers. Nothing is drawn
 * until weekNames is set.
 */
package com.belrefen.course.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 自定义calendar 支持标注
 */
public final class CustCalendarView extends View {

	/**
	 * 每个月对应的天数
	 */
	private static final int[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31,
			30, 31, 30, 31 };

	/**
	 * 标题
	 */
	private String title;
	/**
	 * 画笔
	 */
	private Paint paint;

	private String[] weekNames;
	/**
	 * 当前时间, 当前选中日期, 选中日期当月第一天(星期)，总天数, 星期数
	 */
	private int[] calendarState = new int[6];
	/**
	 * titleHeight, weekHeight,itemHeight,pad(7), x, y,
	 */
	private int[] layoutMetrics;

	private int textColor, dividerColor, selectedColor, weekdayColor,
			todayColor;

	private long lastCheckTime, cachedToday;

	private Map<String, String> markedDates;

	private String monthPrefix;

	public CustCalendarView(Context context) {
		super(context);
	}

	public CustCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final int getPickDate() {
		return calendarState[1];
	}

	public final long getTodayTime() {
		long cts = System.currentTimeMillis();
		// Today's midnight is recomputed at most every 300000 ms (five minutes), and lastCheckTime
		// starts at 0, so the first call always computes. Formatting and parsing as yyyy-MM-dd
		// drops the time of day. A parse failure falls back to the current time.
		if ((cts - lastCheckTime) > 300000) {
			lastCheckTime = cts;
			SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
			String mDateTime = d.format(new Date(cts));
			Date date = null;
			try {
				date = d.parse(mDateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			cachedToday = date != null ? date.getTime() : cts;
		}
		return cachedToday;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected final void onDraw(Canvas canvas) {
		if (weekNames == null)
			return;

		final int height = getHeight(), width = getWidth();

		// 0titleHeight 1weekHeight 2itemHeight 3pad 4x 5y
		layoutMetrics[5] = layoutMetrics[0] + layoutMetrics[1];
		// The six day rows share the height left under the title and weekday rows. For example,
		// 700 px high with 100 + 40 on top gives (700 - 140) / 6 = 93 px rows.
		layoutMetrics[2] = (height - layoutMetrics[5]) / 6;
		layoutMetrics[3] = getWidth() / 7;
		// The shift binds looser than the subtraction, so this is half the leftover width: 703 px
		// wide gives 100 px columns and a 1 px margin.
		layoutMetrics[4] = width - layoutMetrics[3] * 7 >> 1;
		// title
		paint.setTextSize(layoutMetrics[0] / 2);
		// The baseline sits at the row middle plus a third of the text size, roughly centring the
		// text vertically.
		int textY = (int) (paint.getTextSize() / 3) + (layoutMetrics[0] >> 1);
		paint.setColor(selectedColor);
		int offsetY = layoutMetrics[0];
		paint.setColor(textColor);
		canvas.drawText(title, width >> 1, textY, paint);
		// days

		int dayIndex = calendarState[2];
		int h;
		paint.setTextSize(layoutMetrics[6]);

		int drawDivider = 0;
		// Row 1 holds the weekday names and rows 2 to 7 the six day rows. dayIndex advances on
		// every day cell, drawn or not, so blank cells before day 1 and after the last day keep
		// the count aligned.
		for (int i = 1; i < 8; i++) {
			h = i == 1 ? layoutMetrics[1] : layoutMetrics[2];
			int offsetX = layoutMetrics[4];
			textY = (int) (paint.getTextSize() / 3) + offsetY + (h >> 1);
			for (int j = 0; j < 7; j++) {
				if (i == 1) {
					paint.setColor(weekdayColor);
					canvas.drawText(weekNames[j],
							offsetX + (layoutMetrics[3] >> 1), textY, paint);
				} else {
					if (dayIndex > 0 && dayIndex <= calendarState[5]) {
						if (calendarState[1] == dayIndex) {
							paint.setColor(selectedColor);
							canvas.drawCircle(offsetX
									+ (layoutMetrics[3] >> 1), offsetY
									+ (layoutMetrics[2] >> 1), layoutMetrics[7],
									paint);
							paint.setColor(textColor);
						} else {
							// Marked dates are keyed as monthPrefix plus a two-digit day, so day 7
							// looks up monthPrefix followed by 07.
							String date = dayIndex < 10 ? monthPrefix + "0"
									+ dayIndex : monthPrefix + dayIndex;
							if (markedDates != null) {
								if (markedDates.containsKey(date)) {
									paint.setColor(selectedColor);
									canvas.drawCircle(offsetX
											+ (layoutMetrics[3] >> 1), offsetY
											+ (layoutMetrics[2] >> 1),
											layoutMetrics[7], paint);

									paint.setStyle(Paint.Style.FILL);
									paint.setColor(weekdayColor);
									// A marked day that is also today gets a second circle in
									// todayColor over the first, and its number in textColor.
									if (dayIndex == calendarState[0]) {
										paint.setColor(todayColor);

										canvas.drawCircle(offsetX
												+ (layoutMetrics[3] >> 1),
												offsetY
														+ (layoutMetrics[2] >> 1),
												layoutMetrics[7], paint);
										paint.setStyle(Paint.Style.FILL);
										paint.setColor(textColor);
									}
								} else if (dayIndex == calendarState[0]) {
									paint.setColor(todayColor);
								} else {
									paint.setColor(weekdayColor);
								}
							} else {
								paint.setColor(weekdayColor);
							}
						}
						canvas.drawText(String.valueOf(dayIndex), offsetX
								+ (layoutMetrics[3] >> 1), textY, paint);

					}
					dayIndex++;
				}
				offsetX += layoutMetrics[3];
			}
			if (i == 8) {
				drawDivider = 1;
			}
			if (i > 0 && drawDivider == 1) {
				paint.setColor(dividerColor);
				canvas.drawLine(0, offsetY, width, offsetY, paint);
				drawDivider = 0;
			}
			offsetY += h;
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			// Uses the grid origin from the last onDraw, and the strict > 0 test drops taps on the
			// left and top edge pixels. For example, a tap 250 px right and 100 px down, with 100
			// px columns and 93 px rows, hits column 2, row 1: day 2 + 7 + slot 2.
			int offsetX = ((int) e.getX()) - layoutMetrics[4];
			int offsetY = ((int) e.getY()) - layoutMetrics[5];
			if (offsetX > 0 && offsetY > 0) {
				offsetX = offsetX / layoutMetrics[3];
				offsetY = offsetY / layoutMetrics[2];
				if (offsetX >= 0 && offsetX < 7 && offsetY >= 0 && offsetY < 6) {
					int step = offsetX + offsetY * 7 + calendarState[2];
					if (step > 0 && step <= calendarState[5]) {
						calendarState[1] = step;
						performClick();
					}
				}
			}
		}
		// Returns true for every event so the view keeps receiving the gesture through to
		// ACTION_UP.
		return true;
	}

}
