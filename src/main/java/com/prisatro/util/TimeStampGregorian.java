package com.prisatro.util;

import java.util.GregorianCalendar;

/**
 * A date and time in the default time zone, as the seconds since 1970-01-01 00:00:00.
 */
public class TimeStampGregorian
{
  GregorianCalendar calendar;

  /**
   * month runs from 1 to 12.
   */
  public TimeStampGregorian(int year, int month, int day, int hour, int minute, int second)
  {
    calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
  }

  public long timeStampGregorian()
  {
    return calendar.getTimeInMillis() / 1000;
  }
}
