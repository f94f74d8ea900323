/*
 * A centered Swing label that shows the current date and time and refreshes itself once a second.
 * The constructor builds the formatter and starts a Swing timer whose ticks run actionPerformed on
 * the event thread, which formats the current time again.
 */
package com.prisatro.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class ClockLabel extends JLabel implements ActionListener 
{
  SimpleDateFormat clockDateTimeFormat;

  public ClockLabel() 
  {
    super("", SwingConstants.CENTER);
    /* Force all platforms to use same time formatting. */
    String[] ampm = {"am", "pm"};
    // The am/pm strings are replaced after the pattern is built, so the "a" field prints lowercase
    // whatever the default locale supplies.
    clockDateTimeFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a ");
    DateFormatSymbols dfs = clockDateTimeFormat.getDateFormatSymbols();
    dfs.setAmPmStrings(ampm);
    clockDateTimeFormat.setDateFormatSymbols(dfs);

    Date date = new Date();
    // Set the text right away so the label is not blank until the first tick.
    setText(clockDateTimeFormat.format(date));


    // The timer is not kept in a field, so nothing here can stop it.
    Timer timer = new Timer(1000, this);
    timer.start();
  }

  public void actionPerformed(ActionEvent actionEvent) 
  {
    Date date = new Date();
    setText(clockDateTimeFormat.format(date));
    invalidate();
  }
}
