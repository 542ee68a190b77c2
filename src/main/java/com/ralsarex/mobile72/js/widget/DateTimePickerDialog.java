/*
 * Six WheelViews hold indices, not values. startYear fixes year index 0, and every other wheel
 * maps index i to its value by a fixed offset. The year and month wheels rebuild the day wheel
 * through updateDays, and getTime turns the indices back into text when OK is pressed.
 * R.layout.dialog_date_time_picker must contain every wheel and button id looked up here.
 */
package com.ralsarex.mobile72.js.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralsarex.mobile72.sz.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择对话框：wheels for year, month, day, 上午/下午, hour (1-12) and minute, starting at
 * the current time. 确定 hands the chosen time as "yyyy-MM-dd HH:mm" (24-hour) to the
 * {@link TimeSetListener} and closes the dialog.
 */
public class DateTimePickerDialog extends Dialog {

	/** 选定时间的回调 */
	public interface TimeSetListener {
		void setTime(String time);
	}

	/** number of years on the year wheel, from the current year on */
	private static final int YEAR_COUNT = 10;

	/**
	 * The current year when the dialog was built; year wheel index i stands for startYear + i.
	 */
	private final int startYear;
	private final WheelView wvYear;
	private final WheelView wvMonth;
	private final WheelView wvDay;
	private final WheelView wvAmPm;
	private final WheelView wvHour;
	private final WheelView wvMinute;

	public DateTimePickerDialog(Context context, final TimeSetListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_date_time_picker);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog spans the full width, and the transparent window background lets only the
		// layout's own background show.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		Calendar now = Calendar.getInstance();
		startYear = now.get(Calendar.YEAR);

		wvYear = (WheelView) findViewById(R.id.wvYear);
		wvMonth = (WheelView) findViewById(R.id.wvMonth);
		wvDay = (WheelView) findViewById(R.id.wvDay);
		wvAmPm = (WheelView) findViewById(R.id.wvAmPm);
		wvHour = (WheelView) findViewById(R.id.wvHour);
		wvMinute = (WheelView) findViewById(R.id.wvMinute);

		// With YEAR_COUNT 10 this covers startYear through startYear + 9, so earlier years cannot
		// be chosen.
		wvYear.setAdapter(new NumericWheelAdapter(startYear, startYear + YEAR_COUNT - 1, "%d"));
		// Month index 0..11 equals Calendar.MONTH, so it passes to and from Calendar without
		// conversion; only the text shows 1..12.
		wvMonth.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		wvMonth.setCyclic(true);
		// The first day count comes from the current month, for example 30 items in a 30-day
		// month.
		wvDay.setAdapter(new NumericWheelAdapter(1, now.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
		wvDay.setCyclic(true);
		wvAmPm.setAdapter(new TimeLabelWheelAdapter());
		wvHour.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		wvHour.setCyclic(true);
		wvMinute.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wvMinute.setCyclic(true);

		// hour is 0..23. At 15:xx the AM/PM wheel gets index 1, and the hour wheel gets index (3 +
		// 11) % 12 = 2, which shows 03.
		int hour = now.get(Calendar.HOUR_OF_DAY);
		wvYear.setCurrentItem(0);
		wvMonth.setCurrentItem(now.get(Calendar.MONTH));
		wvDay.setCurrentItem(now.get(Calendar.DAY_OF_MONTH) - 1);
		wvAmPm.setCurrentItem(hour < 12 ? 0 : 1);
		// 0 and 12 o'clock show as 12, so hour h sits at index (h + 11) % 12.
		wvHour.setCurrentItem((hour % 12 + 11) % 12);
		wvMinute.setCurrentItem(now.get(Calendar.MINUTE));

		// The number of days follows the chosen year and month.
		OnWheelChangedListener monthListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		wvYear.addChangingListener(monthListener);
		wvMonth.addChangingListener(monthListener);

		findViewById(R.id.tvPickerCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.tvPickerOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing comes first; the wheels keep their positions, so getTime still reads the
				// chosen values.
				dismiss();
				if (listener != null) {
					listener.setTime(getTime());
				}
			}
		});
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields, so set(year, month, 1) describes exactly the
		// first of that month.
		c.clear();
		c.set(startYear + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The old day index is kept where possible and clamped to the new length: index 30 (day
		// 31) becomes 29 (day 30) in a 30-day month, or 27 (day 28) in a non-leap February.
		int day = wvDay.getCurrentItem();
		// A new adapter replaces the old one because a NumericWheelAdapter's range is fixed when
		// it is built.
		wvDay.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
		wvDay.setCurrentItem(Math.min(day, days - 1));
	}

	/** The chosen time as "yyyy-MM-dd HH:mm". */
	private String getTime() {
		// Hour index i shows i + 1. The % 12 turns a shown 12 into 0, and AM/PM index 1 adds 12.
		// So a shown 12 at AM/PM index 0 gives 00, a shown 12 at index 1 gives 12, and a shown 03
		// at index 1 gives 15.
		int hour = (wvHour.getCurrentItem() + 1) % 12 + (wvAmPm.getCurrentItem() == 1 ? 12 : 0);
		// Locale.US keeps ASCII digits whatever the device locale; month and day indices are
		// 0-based, hence the + 1.
		return String.format(Locale.US, "%d-%02d-%02d %02d:%02d", startYear + wvYear.getCurrentItem(),
				wvMonth.getCurrentItem() + 1, wvDay.getCurrentItem() + 1, hour,
				wvMinute.getCurrentItem());
	}

	/** Wheel items for the whole numbers min..max, each formatted with format. */
	private static class NumericWheelAdapter implements WheelAdapter {

		/**
		 * The bounds are inclusive; the value at index i is minValue + i.
		 */
		private final int minValue;
		private final int maxValue;
		private final String format;

		NumericWheelAdapter(int minValue, int maxValue, String format) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.format = format;
		}

		@Override
		public int getItemsCount() {
			return maxValue - minValue + 1;
		}

		@Override
		public String getItem(int index) {
			// Indices outside 0..count-1 give null rather than a value.
			if (index >= 0 && index < getItemsCount()) {
				return String.format(Locale.US, format, minValue + index);
			}
			return null;
		}

		@Override
		public int getMaximumLength() {
			// Takes the wider of the two formatted ends: "%02d" over 1..12 gives 2, and "%d" over
			// a four-digit year range gives 4.
			return Math.max(String.format(Locale.US, format, maxValue).length(),
					String.format(Locale.US, format, minValue).length());
		}
	}
}
