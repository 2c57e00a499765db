/*
 * Static helpers used across the app: they convert between Calendar values, packed YYYYMMDD and
 * HHMMSS integers and seconds of the day, and format times, time windows and numbers for display.
 * They also compare doubles, turn web-service result codes into messages, step map zoom levels,
 * build mail intents and read named values from a semicolon-separated setup string. Several
 * helpers read shared state in Globals (navigation type, depot day shift, setup parameters), so
 * that state must be filled before they are called. Time windows pass through
 * DayShiftedSec2UnshiftedSec, NormalizeDayShiftedSec and Sec2Time, and every setup getter goes
 * through GetParameterValue.
 */
package com.melnobex.riromobile.globals;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melnobex.riromobile.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class Tools
{
  public Tools()
  {
  }

  public static String GetWebServiceWSDL()
  {
    // Uses the https endpoint on API level 21 and later, and the plain http one on older devices.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "https://www.mobile-routes.example/planner/MobileWebService2Interface?wsdl" : "http://www.mobile-routes.example/planner/MobileWebService2Interface?wsdl";
  }
  /**
   * True when the selected navigation type is one of three constants; the two helpers below each
   * test a single constant.
   */
  public static boolean NavigationTypeWithWaypoints()
  {
    return Globals.NavigationType == Consts.cNavigationSygic ||
      Globals.NavigationType == Consts.cNavigationAponia ||
      Globals.NavigationType == Consts.cNavigationOsmAnd;
  }
  public static boolean NavigationTypeWithDetailedWaypoints()
  {
    return Globals.NavigationType == Consts.cNavigationOsmAnd;
  }
  public static boolean NavigationTypeForWholeRoute()
  {
    return Globals.NavigationType == Consts.cNavigationOsmAnd;
  }
  /**
   * Runtime permission requests are needed above API 22, that is, from API 23 on.
   */
  public static boolean PermissionHaveToBeGranted() { return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1; }
  /**
   * Left-pads instr with zeros up to newLength, e.g. ("42", 6) gives "000042"; a string that is
   * already long enough is returned unchanged.
   */
  public static String AddLeadingZeros(String instr, int newLength)
  {
    String newStr = "";

    for (int i=0; i<newLength; i++)
    {
      newStr += "0";
    }

    // Math.max keeps the substring end at zero when instr is longer than newLength.
    return newStr.substring(0, Math.max(newLength-instr.length(), 0)) + instr;
  }
  /**
   * Scales each coordinate difference to kilometres per axis and combines the two by Pythagoras on
   * a flat plane.
   */
  public static double GetAirDistance(double geoXStart, double geoYStart, double geoXDest, double geoYDest)
  {
    return Math.sqrt(Math.pow((geoXStart-geoXDest)*Consts.cGeoXUnitInKm,2) + Math.pow((geoYStart-geoYDest)*Consts.cGeoYUnitInKm,2));
  }
  /**
   * The year is date/10000, the month is date/100%100 and the day is date%100; the time of day
   * keeps the current moment's value, because the Calendar starts from now.
   */
  public static Date Int2Date(int date)
  {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, date/10000);
    // Calendar months are zero-based, hence the -1.
    cal.set(Calendar.MONTH, (date/100)%100-1);
    cal.set(Calendar.DAY_OF_MONTH, date%100);

    Date newDate = new Date(cal.getTimeInMillis());

    return newDate;
  }
  /**
   * Packs into YYYYMMDD, adding 1 to the zero-based month; null gives -1, the no-value marker
   * other helpers test for.
   */
  public static int Date2Int(Calendar cal)
  {
    return cal != null ? cal.get(Calendar.YEAR)*10000 + (cal.get(Calendar.MONTH)+1)*100 + cal.get(Calendar.DAY_OF_MONTH) : -1;
  }
  /**
   * Packs into HHMMSS, e.g. 9:05:07 gives 90507; null gives -1.
   */
  public static int Time2Int(Calendar cal)
  {
    return cal != null ? cal.get(Calendar.HOUR_OF_DAY)*10000 + cal.get(Calendar.MINUTE)*100 + cal.get(Calendar.SECOND) : -1;
  }
  public static String Calendar2Time(Calendar cal)
  {
    return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
  }
  /**
   * Formats seconds as HH:MM and puts a day count in front when time reaches a whole day, e.g.
   * 90000 leaves 3600 after the day, so it gives "1 01:00".
   */
  public static String Sec2Time(int time)
  {
    int secs = time%Consts.cSecondsADay;
    int hours = (int)Math.floor(secs/3600);
    int minutes = Math.round((secs-hours*3600)/60);
    String timeString = "";
    if (minutes == 60) //Because of the time rounding, it could happen.
    {
      hours++;
      minutes = 0;
    }

    int days = time/Consts.cSecondsADay;
    // For non-negative input, secs equals time only below one day, so the day prefix is left out.
    if (secs == time) //No whole days.
    {
      timeString = String.format("%02d:%02d", hours, minutes);
    }
    else
    {
      timeString = String.format("%d %02d:%02d", days, hours, minutes);
    }
    return timeString;
  }
  /**
   * Converts a seconds count to packed HHMMSS, e.g. 3725 gives hours 1, minutes 2 and seconds 5,
   * so 10205; hours are not wrapped at a day, and negative input gives -1.
   */
  public static int Sec2Int(int time)
  {
    int intTime = -1;
    if (time >= 0)
    {
      int hours = (int) Math.floor(time / 3600);
      int remainder = time - hours * 3600;
      int mins = (int) Math.floor(remainder / 60);
      int secs = remainder - mins * 60;

      intTime = hours * 10000 + mins * 100 + secs;
    }
    return intTime;
  }
  /**
   * Zero-pads a packed HHMMSS value to six digits and slices it in pairs, e.g. 10205 becomes
   * "01:02:05"; a negative value gives the no-value string.
   */
  public static String TimeFormatter(int time)
  {
    String inTime = "";
    if (time >= 0)
    {
      String timeStr = AddLeadingZeros(Integer.toString(time), 6);
      Object[] parameters = new Object[3];

      parameters[0] = timeStr.substring(0, 2);
      parameters[1] = timeStr.substring(2, 4);
      parameters[2] = timeStr.substring(4, 6);
      String timeTask = "{0}:{1}:{2}";
      inTime = MessageFormat.format(timeTask, parameters);
    }
    else
    {
      inTime = Consts.cNoValueString;
    }

    return inTime;
  }
  /**
   * Adds "start-end" for each window whose start is not -1, shifting each value back by the depot
   * day shift first; when neither window is set, the no-value string is returned.
   */
  public static String TimeWindowFormatter(int startTime1, int endTime1, int startTime2, int endTime2)
  {
    String inTime = "";

    if (startTime1 != -1)
    {
      inTime = Sec2Time(DayShiftedSec2UnshiftedSec(startTime1)) + "-" + Sec2Time(DayShiftedSec2UnshiftedSec(endTime1));
    }
    if (startTime2 != -1)
    {
      inTime += ", " + Sec2Time(DayShiftedSec2UnshiftedSec(startTime2)) + "-" + Sec2Time(DayShiftedSec2UnshiftedSec(endTime2));
    }
    if (inTime.length() <= 0)
    {
      inTime = Consts.cNoValueString;
    }
    return inTime;
  }
  /**
   * Uses only the time of day of absTime. An end at or past one day marks a window that crosses
   * midnight, so either side matches, e.g. start 79200 and end 93600 accept both 82800 and 3600.
   */
  public static boolean TimeInTimeWindow(int absTime, int startTimeWindow, int endTimeWindow)
  {
    boolean inLimits = false;

    int time = absTime%86400;
    if (endTimeWindow < Consts.cSecondsADay)
    {
      inLimits = time >= startTimeWindow && time <= endTimeWindow;
    }
    else
    {
      inLimits = time >= startTimeWindow || time <= endTimeWindow%Consts.cSecondsADay;
    }

    return inLimits;
  }
  /**
   * Adds the depot's DayShift and folds the sum back into one day; -1 passes through as the
   * no-value marker, and Globals.Depot must be set.
   */
  public static int DayShiftedSec2UnshiftedSec(int dayShiftedSec)
  {
    return dayShiftedSec != -1 ? NormalizeDayShiftedSec(dayShiftedSec+Globals.Depot.DayShift) : -1;
  }
  /**
   * Wraps by a single day only, so a value more than one day out of range stays out of range.
   */
  public static int NormalizeDayShiftedSec(int dayShiftedSec)
  {
    if (dayShiftedSec >= Consts.cSecondsADay)
    {
      dayShiftedSec -= Consts.cSecondsADay;
    }
    else
    {
      if (dayShiftedSec < 0)
      {
        dayShiftedSec += Consts.cSecondsADay;
      }
    }
    return dayShiftedSec;
  }
  /**
   * Rounds half-up by scaling, e.g. 2 places turns 3.14159 into 314.159, rounds that to 314 and
   * divides back to 3.14, then formats with the default locale's grouping.
   */
  public static String NumFormatter(double number, int decimalPlaces)
  {
    NumberFormat formatter = NumberFormat.getInstance();
    String num = Consts.cNoValueString;

    if (formatter instanceof DecimalFormat)
    {
      formatter.setGroupingUsed(true);
      double exp = Math.pow(10, decimalPlaces);
      number = Math.round(number*exp)/exp;
      num = formatter.format(number);
    }
    else
    {
      num = Consts.cNoValueString;
    }
    return num;
  }
  /**
   * Rounds both values half-up to cDoublePrecision decimals before comparing, so differences below
   * that precision count as equal.
   */
  public static boolean DoublesEqual(double n1, double n2)
  {
    return (new BigDecimal(n1)).setScale(Consts.cDoublePrecision, RoundingMode.HALF_UP).compareTo((new BigDecimal(n2)).setScale(Consts.cDoublePrecision, RoundingMode.HALF_UP)) == 0;
  }
  /**
   * Known error codes become localized messages filled with the configured identifier or key; any
   * other code is shown as its number.
   */
  public static String CallResult2Text(Context context, int result)
  {
    String resText = "";
    switch (result)
    {
      case Consts.cWebServiceError_InvalidDepotUserDefinedId:
        resText = MessageFormat.format(context.getResources().getString(R.string.webservice_error_invalid_depotuserdefinedid), Globals.GetWebServiceDepotUserDefinedId());
        break;
      case Consts.cWebServiceError_InvalidVehicleUserDefinedId:
        resText = MessageFormat.format(context.getResources().getString(R.string.webservice_error_invalid_vehicleuserdefinedid), Globals.GetWebServiceVehicleUserDefinedId());
        break;
      case Consts.cWebServiceError_InvalidDriverUserDefinedId:
        resText = MessageFormat.format(context.getResources().getString(R.string.webservice_error_invalid_driveruserdefinedid), Globals.GetWebServiceDriverUserDefinedId());
        break;
      case Consts.cWebServiceError_InvalidWSMobileKey:
        resText = MessageFormat.format(context.getResources().getString(R.string.webservice_error_invalid_key), Globals.GetWebServiceWSKey());
        break;
      default:
        resText = Tools.NumFormatter(result, 0);
        break;
    }
    return resText;
  }
  /**
   * One provider halves or doubles the value, while the OpenStreetMap provider steps by one level,
   * clamped to its min and max; unknown providers keep currentZoom.
   */
  public static int GetZoomLevel(int mapProviderId, boolean zoomIn, int currentZoom)
  {
    switch (mapProviderId)
    {
      case Consts.cMapProviderIdxServers:
        if (zoomIn)
        {
          currentZoom /= 2;
        }
        else
        {
          currentZoom *= 2;
        }
        break;
      case Consts.cMapProviderIdOpenStreetMaps:
        currentZoom = Math.max(Math.min(currentZoom + (zoomIn ? 1 : -1), Consts.cMapProviderOpenStreetMapsZoomLevelMax), Consts.cMapProviderOpenStreetMapsZoomLevelMin);
        break;
      default:
        break;
    }
    return currentZoom;
  }
  /**
   * The message/rfc822 type limits the chooser to mail apps; null recipient or bcc arrays are left
   * out.
   */
  public static Intent CreateMail(String subject, String text, String[] recipients, String[] bccs)
  {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("message/rfc822");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    if (recipients != null)
    {
      sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
    }
    if (bccs != null)
    {
      sendIntent.putExtra(Intent.EXTRA_BCC, bccs);
    }
    return sendIntent;
  }
  /**
   * Matches names case-insensitively and skips entries without '='; the first match wins, and its
   * value keeps everything after the first '=', e.g. "a=1;B=x=y" with "b" gives "x=y". A missing
   * name gives "".
   */
  public static String GetParameterValue(String parameterName, String parameters)
  {
    String parameterValue = "";
    for (String parameter : parameters.split(";"))
    {
      int splitPos = parameter.indexOf("=");

      if (splitPos >= 0)
      {
        //Parameter name (first part).
        if (parameter.substring(0, splitPos).toUpperCase().equals(parameterName.toUpperCase()))
        {
          //Parameter value (second part).
          parameterValue = parameter.substring(splitPos + 1, parameter.length());
          break;
        }
      }
    }
    return parameterValue;
  }
  public static Boolean DepartureTimeInsteadOfStartTime()
  {
    // The flag is on only when the value parses to 1; a non-numeric value throws
    // NumberFormatException, and Setup.Other must not be null.
    String departureTimeInsteadOfStartTime = Tools.GetParameterValue("DepartureTimeInsteadOfStartTime", Globals.Setup.Other);
    return departureTimeInsteadOfStartTime.length() != 0 && Integer.parseInt(departureTimeInsteadOfStartTime) == 1;
  }
  public static Boolean ArrivalTimeInsteadOfEndTime()
  {
    String arrivalTimeInsteadOfEndTime = Tools.GetParameterValue("ArrivalTimeInsteadOfEndTime", Globals.Setup.Other);
    return arrivalTimeInsteadOfEndTime.length() != 0 && Integer.parseInt(arrivalTimeInsteadOfEndTime) == 1;
  }
  /**
   * These getters return the raw setup value, or an empty string when the name is absent.
   */
  public static String GetNotification()
  {
    return Tools.GetParameterValue("Notification", Globals.Setup.Other);
  }
  public static String GetNotificationURL()
  {
    return Tools.GetParameterValue("NotificationURL", Globals.Setup.Other);
  }
  public static String GetDispatcherPhone()
  {
    return Tools.GetParameterValue("DispatcherPhone", Globals.Setup.Other);
  }
  public static String GetDispatcherMail()
  {
    return Tools.GetParameterValue("DispatcherMail", Globals.Setup.Other);
  }
  /**
   * Replaces the zero-based n-th field; the -1 limit keeps trailing empty fields, so ("a;b;;",
   * "X", 1) gives "a;X;;". An n out of range returns the fields unchanged.
   */
  public static String ReplaceNthValue(String str, String newText, int n)
  {
    String newStr = "";
    String[] values = str.split(";", -1);
    for (int i=0; i<values.length; i++)
    {
      newStr += (i > 0 ? ";" : "") + (i != n ? values[i] : newText);
    }

    return newStr;
  }
}
