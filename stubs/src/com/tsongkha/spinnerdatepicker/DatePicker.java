/*
 * Stand-in for the spinner date picker library (no registry here serves it; see README): day, month
 * and year spinners side by side. The month is zero-based, as in Calendar.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePicker extends LinearLayout {
    private final NumberPicker day;
    private final NumberPicker month;
    private final NumberPicker year;

    public DatePicker(Context context) {
        super(context);
        day = spinner(1, 31);
        month = spinner(1, 12);
        month.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        year = spinner(1900, Calendar.getInstance().get(Calendar.YEAR));
        NumberPicker.OnValueChangeListener fitDays = (picker, oldValue, newValue) -> fitDays();
        month.setOnValueChangedListener(fitDays);
        year.setOnValueChangedListener(fitDays);
    }

    private NumberPicker spinner(int min, int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void fitDays() {
        day.setMaxValue(new GregorianCalendar(year.getValue(), month.getValue() - 1, 1)
                .getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        this.year.setValue(year);
        month.setValue(monthOfYear + 1);
        fitDays();
        day.setValue(dayOfMonth);
    }

    public int getYear() {
        return year.getValue();
    }

    public int getMonth() {
        return month.getValue() - 1;
    }

    public int getDayOfMonth() {
        return day.getValue();
    }
}
