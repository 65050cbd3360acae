/*
 * Callbacks a date picker uses to report a chosen day, read the year bounds and first weekday, and
 * request a vibration.
 */
package com.teltario.commonui.datetimepicker.date;

public interface DatePickerController {

    public void onDayOfMonthSelected(int year, int month, int day);

    public int getMaxYear();

    public int getMinYear();

    public int getFirstDayOfWeek();

    public void tryVibrate();
}
