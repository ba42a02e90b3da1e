/*
 * Supplies the platform's user interface strings and date and time formatting for the ru locale.
 * Lookups use the contents table of English key and localized value pairs. The formatting helpers
 * pass weekday, month and AM/PM keys through Resource.getString so those parts come out
 * translated, and append numeric parts exactly as given. Any AM/PM marker goes in front of the
 * hour, which matches isLocalizedAMPMafterTime returning false.
 */
package com.sun.midp.lcdui.i18n;

import com.sun.midp.lcdui.Resource;

/**
 * User Interface Localization Strings for locale ru 
 */

public class Resource_ru extends Resource {

  /**
   * Returns the shared static array itself, so a change made through the result affects every
   * later lookup.
   */
  public Object[][] getContents() {
      return contents;
  }

  /**
   * Helper method to get a localized date string:
   * weekday, space, day, ".", month, "/", year.
   */
  public String getLocalizedDateString(String weekday, String day,
                String month,String year) {

      // Weekday and month arrive as keys such as "Mon" and "March" and are replaced by their
      // contents values; day and year are appended as given, with no padding.
      StringBuffer sb = new StringBuffer();
      sb.append(Resource.getString(weekday));
      sb.append(" ");
      sb.append(day);
      sb.append(".");
      sb.append(Resource.getString(month));
      sb.append("/");
      sb.append(year);
      return sb.toString();
  }

  /**
   * Helper method to get a localized time string
   * For example, 09:12:34
   */
  public String getLocalizedTimeString(String hour, String minute,
                String second, String AMPMind) {

      // A null AMPMind adds nothing; otherwise its looked-up value goes straight before the hour
      // with no space, so "PM" with 09, 12 and 34 gives "PM09:12:34".
      StringBuffer sb = new StringBuffer();
      sb.append((AMPMind!=null) ? Resource.getString(AMPMind) : "");
      sb.append(hour);
      sb.append(":");
      sb.append(minute);
      sb.append(":");
      sb.append(second);
      return sb.toString();
  }

  /**
   * Helper method to get a localized date and time string
   */
  public String getLocalizedDateTimeString(
                String weekday, String day, String month, String year,
                String hour, String minute, String second, String AMPMind) {
      // Puts the date part first and the time part after one space, with the same AM/PM rule as
      // the time helper.
      StringBuffer sb = new StringBuffer();
      sb.append(Resource.getString(weekday));
      sb.append(" ");
      sb.append(day);
      sb.append(".");
      sb.append(Resource.getString(month));
      sb.append("/");
      sb.append(year);
      sb.append(" ");
      sb.append((AMPMind!=null) ? Resource.getString(AMPMind) : "");
      sb.append(hour);
      sb.append(":");
      sb.append(minute);
      sb.append(":");
      sb.append(second);
      return sb.toString();
  }

  /*
   * Any other special locale-specific settings...
   */
  public boolean isLocalizedAMPMafterTime() {
    // Consistent with the helpers above, which place the marker before the hour.
    return false;
  }

  /**
   * What day to start weeks with
   */
  public int getLocalizedFirstDayOfWeek() {
    // Fixed at 1; what the number means follows the day numbering the base Resource class uses.
    return 1;
  } 

  /**
   * Each row is a key followed by its localized value, and callers pass the English key. AM, PM,
   * mid., the notice texts and both icon paths map to themselves, so looking them up returns them
   * unchanged. "May" appears twice, once among the full month names and once among the
   * abbreviations, with the same value, so either match gives the same text.
   */
  static final Object[][] contents = {
                { "Done", "\u041e\u041a" },
                { "Back", "\u041d\u0430\u0437\u0430\u0434" },
                { "Save", "\u0421\u043e\u0445\u0440." },
                { "noon", "noon" },
                { "PM", "PM" },
                { "mid.", "mid." },
		{ "AM", "AM" },
                { "<date>", "<\u0434\u0430\u0442\u0430>" },
                { "<time>", "<\u0432\u0440\u0435\u043c\u044f>" },
                { "<date/time>", "<\u0434\u0430\u0442\u0430/\u0432\u0440\u0435\u043c\u044f>" },
                { "Sun", "\u0412\u0441" },
                { "Mon", "\u041f\u043d" },
                { "Tue", "\u0412\u0442" },
                { "Wed", "\u0421\u0440" },
                { "Thu", "\u0427\u0442" },
                { "Fri", "\u041f\u0442" },
                { "Sat", "\u0421\u0431" }, 
                { "January", "\u042f\u043d\u0432\u0430\u0440\u044c" },
                { "February", "\u0424\u0435\u0432\u0440\u0430\u043b\u044c" },
                { "March", "\u041c\u0430\u0440\u0442" },
                { "April", "\u0410\u043f\u0440\u0435\u043b\u044c" },
                { "May", "\u041c\u0430\u0439" },
                { "June", "\u0418\u044e\u043d\u044c" },
                { "July", "\u0418\u044e\u043b\u044c" },
                { "August", "\u0410\u0432\u0433\u0443\u0441\u0442" },
                { "September", "\u0421\u0435\u043d\u0442\u044f\u0431\u0440\u044c" },
                { "October", "\u041e\u043a\u0442\u044f\u0431\u0440\u044c" },
                { "November", "\u041d\u043e\u044f\u0431\u0440\u044c" },
                { "December", "\u0414\u0435\u043a\u0430\u0431\u0440\u044c" },
		{ "Jan",  "\u042f\u043d\u0432" },
                { "Feb",  "\u0424\u0435\u0432" },
                { "Mar",  "\u041c\u0430\u0440" },
                { "Apr",  "\u0410\u043f\u0440" },
                { "May",  "\u041c\u0430\u0439" },
                { "Jun",  "\u0418\u044e\u043d" },
                { "Jul",  "\u0418\u044e\u043b" },
                { "Aug",  "\u0410\u0432\u0433" },
                { "Sep",  "\u0421\u0435\u043d" },
                { "Oct",  "\u041e\u043a\u0442" },
                { "Nov",  "\u041d\u043e\u044f" },
                { "Dec",  "\u0414\u0435\u043a" },

                { "About", "\u0418\u043d\u0444\u043e\u0440\u043c." },

                { "Copyright (c) 2000-2001 Sun Microsystems Inc. All Rights Reserved.",
                  "Copyright (c) 2000-2001 Sun Microsystems Inc. All Rights Reserved." },

		{ "Copyright (c) 2000-2001 Sun Microsystems Inc. All Rights Reserved.\n" +
	   	  "Sun, Sun Microsystems, the Sun logo, Java, and all Sun-based and " +
		  "Java-based marks are trademarks or registered trademarks of " +
		  "Sun Microsystems, Inc. in the United States and other countries.\n\n" +
		  "This product meets the Wireless Profile Compatible designation requirement, " +
		  "containing tested and compatible Wireless Profile software from " +
		  "Sun Microsystems, Inc.\n\n" +
		  "Use is subject to license terms and limited to demonstration only. " +
		  "Sun Microsystems, Inc.  has intelluctual property rights relating to the technology " +
		  "embodied in this software.  In particular, and without limitation, these intellectual " +
		  "property rights may include one or more U.S. patents, foreign patents, or pending " +
                  "applications.\nU.S. Government approval required when exporting the product.\n\n" +
		  "FEDERAL ACQUISITIONS\n" +
		  "Commercial Software -- Government Users Subject to Standard License Terms and Conditions.",

		  "Copyright (c) 2000-2001 Sun Microsystems Inc. All Rights Reserved.\n" +
	   	  "Sun, Sun Microsystems, the Sun logo, Java, and all Sun-based and " +
		  "Java-based marks are trademarks or registered trademarks of " +
		  "Sun Microsystems, Inc. in the United States and other countries.\n\n" +
		  "This product meets the Wireless Profile Compatible designation requirement, " +
		  "containing tested and compatible Wireless Profile software from " +
		  "Sun Microsystems, Inc.\n\n" +
		  "Use is subject to license terms and limited to demonstration only. " +
		  "Sun Microsystems, Inc.  has intelluctual property rights relating to the technology " +
		  "embodied in this software.  In particular, and without limitation, these intellectual " +
		  "property rights may include one or more U.S.patents, foreign patents, or pending " +
                  "applications.\nU.S. Government approval required when exporting the product.\n\n" +
		  "FEDERAL ACQUISITIONS\n" +
		  "Commercial Software -- Government Users Subject to Standard License Terms and Conditions." },
                { "About Wireless Profile", "About Wireless Profile" },
                { "Choose One:", "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043e\u0434\u0438\u043d:" },
                { "Can not start: ", "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c: " },
                { "Exception: ", "\u041e\u0448\u0438\u0431\u043a\u0430: " },
                { "/icons/JavaPowered-8.png", "/icons/JavaPowered-8.png" },
                { "/icons/JavaPowered-2.png", "/icons/JavaPowered-2.png" }

        };
}
