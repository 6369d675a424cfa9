/*
 * Stand-in for the spinner date picker library's dialog (see DatePicker and README): opens at the
 * default date; OK hands the picked date to the callback.
 */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, int theme, OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        super(context, theme);
        DatePicker picker = new DatePicker(getContext());
        picker.updateDate(year, monthOfYear, dayOfMonth);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) ->
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
