/*
 * Models one timer as text fields in the same formats the timer command string uses: HH:MM time,
 * DD/MM/YY dates, and one character per weekday and per month, where 'x' marks a slot that is not
 * selected. A timer can be built from the current clock, from another timer, from explicit fields,
 * or by parsing a FiP command string, and getCommand rebuilds that string from the fields. The
 * display methods read the same fields and resolve devices, events and localized words through
 * Home. getCalendar turns the date and time fields, including the dawn and dusk codes, into a
 * Calendar with the help of DawnDusk.
 */
package com.mimeren.lightwaverf.model;

import android.util.Log;

import com.mimeren.lightwaverf.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LTimer {
    public final String TAG = "LTimer";

    /**
     * Identifier written in double quotes after FiP in the command string; it is not the name
     * shown by getName.
     */
    public String name;
    public String event_name;
    /**
     * Either HH:MM, or an hour of 96 to 99 meaning before dawn, after dawn, before dusk or after
     * dusk, with the minutes part counting 30-minute steps, as getTimeString and getCalendar
     * decode it.
     */
    public String time;
    /**
     * Stored as DD/MM/YY, and parsed with 2000 added to the two-digit year; a day of 99 is read as
     * the last day of the month by adjustStartDateToTomorrow and getCalendar.
     */
    public String start_date;
    public String end_date;
    /**
     * Device command text, which begins with '!' when it comes from a parsed command;
     * Home.getDeviceByHwKey also uses it as the lookup key.
     */
    public String cmd;
    /**
     * Seven characters, Monday first, matching the index getDaysString computes; the default
     * selects every weekday.
     */
    public String days = "mtwtfss";
    /**
     * Twelve characters, January first; a non-empty value needs all twelve because getMonthsString
     * reads every position.
     */
    public String months = "jfmamjjasond";
    public boolean active;

    /**
     * Defaults to one hour from now, and the date fields follow any rollover into the next day;
     * for example, at 14:25:07 the time becomes 15:25 and the timestamp name ends in 152507.
     */
    public LTimer() {
        Calendar today = Calendar.getInstance();
        today.add(Calendar.HOUR, 1);
        time = String.format("%02d:%02d", today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
        this.start_date = String.format("%02d/%02d/%02d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR) - 2000);
        this.name = String.format("%d%02d%02d%02d%02d%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH),
                today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));
        this.active = true;
    }

    public LTimer(LTimer timer) {
        this.name = timer.name;
        this.cmd = timer.cmd;
        this.time = timer.time;
        this.start_date = timer.start_date;
        this.end_date = timer.end_date;
        this.days = timer.days;
        this.months = timer.months;
        this.event_name = timer.event_name;
        this.active = timer.active;
    }


    public LTimer(String name, String event_name, String time, String start_date, String end_date, String cmd, String days, String months, boolean active) {
        this.name = name;
        this.event_name = event_name;
        this.time = time;
        this.start_date = start_date;
        this.end_date = end_date;
        this.cmd = cmd;
        this.days = days;
        this.months = months;
        this.active = active;
    }

    /**
     * Parses a command shaped like !FiP"T1"=!R1D1F1,T07:30,S01/02/24,Dmtwtfxx into name T1, cmd
     * !R1D1F1, time 07:30, start_date 01/02/24 and days mtwtfxx. If the text has no FiP or no
     * double quote, every field except the emptied days and months stays null and active stays
     * false.
     */
    public LTimer(String command, boolean active) {
        days = "";
        months = "";
        int pos = command.indexOf("FiP");
        if (pos != -1) {
            // The name is the text between the first two double quotes, so a quote must not appear
            // before the one that follows FiP.
            pos = command.indexOf('\"');
            if (pos != -1) {
                String remainder = command.substring(pos + 1);
                pos = remainder.indexOf('\"');
                name = remainder.substring(0, pos);

                // Everything after the first '=' following the name is a comma-separated list, and
                // the first character of each token says what it holds; a name containing '='
                // would split in the wrong place.
                pos = remainder.indexOf('=');
                remainder = remainder.substring(pos + 1);
                String[] tokens = remainder.split(",");

                for (int i = 0; i < tokens.length; i++) {
                    // Every token needs at least one character, because substring(0, 1) throws on
                    // an empty token between two commas.
                    String type = tokens[i].substring(0, 1);
                    if (type.equals("T")) {
                        time = tokens[i].substring(1);
                    } else if (type.equals("S")) {
                        // Only the part before the first '|' is kept, so S01/02/24|x stores
                        // 01/02/24.
                        start_date = tokens[i].substring(1);
                        String[] tmp = start_date.split("\\|");

                        if (tmp.length > 1) {
                            start_date = tmp[0];
                        }

                    } else if (type.equals("E")) {
                        end_date = tokens[i].substring(1);
                        String[] tmp = end_date.split("\\|");

                        if (tmp.length > 1) {
                            end_date = tmp[0];
                        }
                    } else if (type.equals("W") || type.equals("D")) {
                        days = tokens[i].substring(1);
                    } else if (type.equals("M")) {
                        months = tokens[i].substring(1);
                    } else {
                        // either a device command starting with '!' or a quoted event name
                        String cmd;
                        pos = tokens[i].indexOf('\"');
                        if (pos != -1) {
                            // Drops everything up to the first quote and the final character, so
                            // the event token !FqP"Morning" yields Morning, which does not start
                            // with '!' and therefore becomes event_name.
                            cmd = tokens[i].substring(pos + 1, tokens[i].length() - 1);
                        } else {
                            cmd = tokens[i];
                        }
                        if (cmd.equals("") == false) {
                            if (cmd.length() > 0) {
                                if (cmd.charAt(0) == '!') {
                                    this.cmd = cmd;
                                } else {
                                    this.event_name = cmd;
                                }
                            }
                        }
                    }
                }

                // active is set only when the command was parsed; otherwise it keeps its default
                // of false.
                this.active = active;
            }
        }
    }

    /**
     * Overwrites this instance field by field with the same references the copy constructor takes.
     */
    public void copy(LTimer timer) {
        this.name = timer.name;
        this.cmd = timer.cmd;
        this.time = timer.time;
        this.start_date = timer.start_date;
        this.end_date = timer.end_date;
        this.days = timer.days;
        this.months = timer.months;
        this.event_name = timer.event_name;
        this.active = timer.active;
    }

    /**
     * Moves start_date to tomorrow when the start moment is not in the future, and leaves time
     * unchanged. The start moment is start_date at time, or the current date and clock when
     * start_date is null or empty. A day of 99 becomes the month's last day, with February fixed
     * at 28. The method returns early if the date has fewer than three slash parts or the time
     * fewer than two colon parts. A non-numeric hour or minute counts as 0, while a non-numeric
     * date part throws NumberFormatException to the caller.
     */
    public void adjustStartDateToTomorrow() {
        int year, month, day;
        int hour = 0, min = 0;

        Calendar now = Calendar.getInstance();

        // An empty string is treated like null, so the current date is used instead of failing to
        // split.
        if (start_date != null && start_date.equals("")) {
            start_date = null;
        }

        if (start_date == null) {
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day = now.get(Calendar.DAY_OF_MONTH);
            hour = now.get(Calendar.HOUR);
            min = now.get(Calendar.MINUTE);
        } else {
            String[] tokens = start_date.split("/");
            if (tokens.length < 3) {
                return;
            }
            // For example, 05/11/24 gives year 2024, month 10 (Calendar months count from 0) and
            // day 5.
            year = Integer.parseInt(tokens[2]) + 2000;
            month = Integer.parseInt(tokens[1]) - 1;
            day = Integer.parseInt(tokens[0]);

            if (day == 99) {
                if (month == Calendar.FEBRUARY) {
                    day = 28;
                } else if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER) {
                    day = 30;
                } else {
                    day = 31;
                }
            }
        }
        if (time != null) {
            String[] tokens = time.split(":");
            if (tokens.length < 2) {
                return;
            }
            try {
                hour = Integer.parseInt(tokens[0]);
            } catch (NumberFormatException e) {
                hour = 0;
            }

            try {
                min = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException e) {
                min = 0;
            }
        }

        Calendar start = Calendar.getInstance();
        start.set(year, month, day, hour, min, 0);
        // For example, a start of 05/11/24 at 07:30 checked at 09:00 that same day compares as
        // earlier, so start_date is replaced with tomorrow's date.
        if (start.compareTo(now) < 1) {
            // difference is 0 or negative so set date to tomorrow
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);

            String tmp = start_date;
            // Written in the same DD/MM/YY form as the no-argument constructor, so it can be
            // parsed again by the methods here.
            start_date = String.format("%02d/%02d/%02d", tomorrow.get(Calendar.DAY_OF_MONTH), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.YEAR) - 2000);

            Log.d(TAG, String.format("adjustStartDateToTomorrow before:%s after:%s", tmp, start_date));
        }
    }

    public Device getDevice() {
        // Event timers usually have no cmd, so they get null here instead of a lookup.
        return (cmd == null || cmd.equals("")) ? null : Home.getDeviceByHwKey(cmd);
    }

    /**
     * Builds the text that the String-and-boolean constructor parses: !FiP"name"= followed by
     * either !FqP and the quoted event name or the device command, then ,T ,S ,E ,D and ,M for
     * each non-empty field. An event name takes precedence over cmd, and with neither of them set
     * (cmd null) the result is empty. For example, name T1, cmd !R1D1F1, time 07:30, days mtwtfxx
     * and empty dates and months give !FiP"T1"=!R1D1F1,T07:30,Dmtwtfxx.
     */
    public String getCommand() {
        String theCommand = String.format("!FiP\"%s\"=", name);

        if (event_name != null && event_name.equals("") == false) {
            theCommand = theCommand + "!FqP\"";
            // The event name and cmd are both cut to their first 16 characters.
            if (event_name.length() > 16) {
                theCommand = theCommand + event_name.substring(0, 16) + "\"";
            } else {
                theCommand = theCommand + event_name + "\"";
            }
        } else {
            if (cmd == null) {
                return "";
            }
            // A '!' is added when cmd lacks one; the 16-character cut is then applied to cmd
            // itself, so the emitted command can reach 17 characters.
            if (cmd.charAt(0) != '!') {
                theCommand = theCommand + "!";
            }

            if (cmd.length() > 16) {
                theCommand = theCommand + cmd.substring(0, 16);
            } else {
                theCommand = theCommand + cmd;
            }
        }


        if (time != null && time.equals("") == false) {
            theCommand = theCommand + ",T" + time;
        }
        if (start_date != null && start_date.equals("") == false) {
            theCommand = theCommand + ",S" + start_date;
        }
        if (end_date != null && end_date.equals("") == false) {
            theCommand = theCommand + ",E" + end_date;
        }
        if (days != null && days.equals("") == false) {
            theCommand = theCommand + ",D" + days;
        }
        if (months != null && months.equals("") == false) {
            theCommand = theCommand + ",M" + months;
        }
        return theCommand;
    }


    /**
     * Turns hours 96 to 99 into a minute offset, with the minutes part counting 30-minute steps;
     * for example, 97:02 gives "60 minutes after dawn " in localized words, with a trailing space.
     * Other HH:MM values are returned as stored. A time without exactly one colon gives an empty
     * string, a non-numeric part throws NumberFormatException, and time must not be null.
     */
    public String getTimeString() {
        String timeS = "";
        String[] tokens = time.split(":");
        if (tokens.length == 2) {
            int hour = Integer.parseInt(tokens[0]);
            int min = Integer.parseInt(tokens[1]);

            switch (hour) {
                case 96:
                    timeS = String.format("%d %s %s ", min * 30, Home.getString(R.string.minutes), Home.getString(R.string.before_dawn));
                    break;
                case 97:
                    timeS = String.format("%d %s %s ", min * 30, Home.getString(R.string.minutes), Home.getString(R.string.after_dawn));
                    break;
                case 98:
                    timeS = String.format("%d %s %s ", min * 30, Home.getString(R.string.minutes), Home.getString(R.string.before_dusk));
                    break;
                case 99:
                    timeS = String.format("%d %s %s ", min * 30, Home.getString(R.string.minutes), Home.getString(R.string.after_dusk));
                    break;
                default:
                    timeS = time;
                    break;
            }
        }



        return timeS;
    }

    /**
     * Names the weekdays selected in days, limited to the weekdays that actually fall between
     * start_date and end_date when both are set. It returns the no_repeating_days text for empty
     * days and the every_day text when all seven weekdays remain; days must not be null.
     */
    public String getDaysString() {
        String daysS = "";

        if (days.equals("")) {
            daysS = Home.getString(R.string.no_repeating_days);
        } else {
            int len, i;

            int count = 0;
            String checkStartDate = (start_date == null) ? "" : start_date;
            String checkEndDate = (end_date == null) ? "" : end_date;

            boolean[] allowedDays = new boolean[7];

            if (checkStartDate.equals("") || checkEndDate.equals("")) {
                // no data for start and end dates so assume any day is allowed
                for (i = 0; i < 7; i++)
                    allowedDays[i] = true;
            } else {
                for (i = 0; i < 7; i++)
                    allowedDays[i] = false;

                // update allowedDays based on start and end dates
                String[] tokens = start_date.split("/");
                int year = 0, month = 0, day = 0;
                Calendar start = null;
                Calendar end = null;

                if (tokens.length == 3) {
                    try {
                        year = Integer.parseInt(tokens[2]) + 2000;
                        month = Integer.parseInt(tokens[1]) - 1;
                        day = Integer.parseInt(tokens[0]);

                        start = Calendar.getInstance();
                        start.set(year, month, day);

                    } catch (NumberFormatException ex) {
                        Log.d(TAG, "parseInt failed for start_date:" + start_date);
                    }
                }

                tokens = end_date.split("/");

                if (tokens.length == 3) {
                    try {
                        int endYear = Integer.parseInt(tokens[2]) + 2000;
                        int endMonth = Integer.parseInt(tokens[1]) - 1;
                        int endDay = Integer.parseInt(tokens[0]);

                        end = Calendar.getInstance();
                        end.set(endYear, endMonth, endDay);

                    } catch (NumberFormatException ex) {
                        Log.d(TAG, "parseInt failed for end_date:" + end_date);
                    }
                }


                // If either date fails to parse, no weekday is allowed, and the result is an empty
                // string.
                if (start != null && end != null) {
                    Calendar validDate = Calendar.getInstance();
                    validDate.set(year, month, day);
                    // Steps one day at a time from the start date until it passes the end date, so
                    // any range of seven days or more allows every weekday.
                    while (validDate.compareTo(end) <= 0) {
                        // Converts Calendar's Sunday=1 to Saturday=7 into Monday=0 to Sunday=6;
                        // for Sunday, 1 - 2 = -1, which wraps to 6.
                        int index = validDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

                        if (index < 0) {
                            index += 7;
                        }
                        allowedDays[index] = true;
                        validDate.add(Calendar.DAY_OF_WEEK, 1);
                    }
                }
            }


            if (days != null &&  days.equals("") == false) {
                // Positions beyond the length of days count as not selected, and characters after
                // the seventh are ignored.
                for (i = 0, len = days.length(); i < 7; i++) {
                    if (i < len) {
                        if (days.charAt(i) != 'x' && allowedDays[i] == true) {
                            if (daysS.equals("")) {
                                // Relies on day_0 to day_6 having consecutive resource ids in the
                                // same order as index i, where 0 is Monday.
                                daysS = Home.getString(R.string.day_0 + i);
                            } else {
                                daysS = daysS + ", " + Home.getString(R.string.day_0 + i);
                            }
                            count++;
                        }
                    }
                }
            }

            if (count == 7) {
                daysS = Home.getString(R.string.every_day);
            }
        }
        return daysS;
    }

    /**
     * Applies the same date-range filter as getDaysString, one month at a time. Month names come
     * from the default locale in short form and are joined with ", ". All twelve months give
     * every_month, and empty months give no_repeating_months.
     */
    public String getMonthsString() {
        String monthsS;

        if (months.equals("")) {
            monthsS = Home.getString(R.string.no_repeating_months);
        } else {
            int i;

            String checkStartDate = (start_date == null) ? "" : start_date;
            String checkEndDate = (end_date == null) ? "" : end_date;

            boolean[] allowedMonths = new boolean[12];

            if (checkStartDate.equals("") || checkEndDate.equals("")) {
                // no data for start and end dates so assume any month is allowed
                for (i = 0; i < 12; i++)
                    allowedMonths[i] = true;
            } else {
                for (i = 0; i < 12; i++)
                    allowedMonths[i] = false;

                // update allowedMonths based on start and end dates
                String[] tokens = start_date.split("/");
                int year = 0, month = 0, day = 0;
                Calendar start = null;
                Calendar end = null;

                if (tokens.length == 3) {
                    try {
                        year = Integer.parseInt(tokens[2]) + 2000;
                        month = Integer.parseInt(tokens[1]) - 1;
                        day = Integer.parseInt(tokens[0]);

                        start = Calendar.getInstance();
                        start.set(year, month, day);

                    } catch (NumberFormatException ex) {
                        Log.d(TAG, "parseInt failed for start_date:" + start_date);
                    }
                }

                tokens = end_date.split("/");

                if (tokens.length == 3) {
                    try {
                        int endYear = Integer.parseInt(tokens[2]) + 2000;
                        int endMonth = Integer.parseInt(tokens[1]) - 1;
                        int endDay = Integer.parseInt(tokens[0]);

                        end = Calendar.getInstance();
                        end.set(endYear, endMonth, endDay);

                    } catch (NumberFormatException ex) {
                        Log.d(TAG, "parseInt failed for end_date:" + end_date);
                    }
                }


                if (start != null && end != null) {
                    Calendar validDate = Calendar.getInstance();
                    validDate.set(year, month, day);
                    // Marks the start month and then steps forward a month at a time. For example,
                    // 15/11/24 to 10/02/25 marks November, December and January; February is left
                    // out because 15/02/25 is already past the end day of 10.
                    int index = month;
                    while (validDate.compareTo(end) <= 0) {
                        allowedMonths[index] = true;
                        validDate.add(Calendar.MONTH, 1);
                        index = validDate.get(Calendar.MONTH);
                    }
                }
            }

            Calendar c = new GregorianCalendar();
            // On the 1st, so that no month rolls over into the next one
            c.set(Calendar.DAY_OF_MONTH, 1);
            List<String> monthStrings = new ArrayList<String>();

            for(i=0; i<12; i++) {
                // Requires at least twelve characters in months; a month is named only if it is
                // not 'x' and the date range allows it.
                if (months.charAt(i) != 'x' && allowedMonths[i] == true) {
                    c.set(Calendar.MONTH, i);
                    monthStrings.add(c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                }
            }

            if (monthStrings.size() == 12) {
                monthsS = Home.getString(R.string.every_month);
            } else {
                monthsS = StringUtils.join(monthStrings, ", ");
            }
        }
        return monthsS;
    }


    /**
     * Any selected day or month makes the timer repeating. Null, empty, or all-'x' strings of
     * exactly seven or twelve characters count as not repeating.
     */
    public boolean isRepeating() {
        boolean repeating = false;

        if (days != null && days.equals("") == false && days.equals("xxxxxxx") == false) {
            repeating = true;
        }
        if (months != null && months.equals("") == false && months.equals("xxxxxxxxxxxx") == false) {
            repeating = true;
        }
        return repeating;
    }

    /**
     * Replaces the last comma with the localized word for "and"; "Mon, Tue, Wed" becomes "Mon, Tue
     * and Wed" because the space after the comma is kept.
     */
    public String getDaysString(boolean addAnd) {
        String daysS = getDaysString();

        if (addAnd) {
            int pos = daysS.lastIndexOf(',');
            if (pos != -1) {
                daysS = daysS.substring(0, pos) + " " + Home.getString(R.string.and) + daysS.substring(pos + 1);
            }
        }
        return daysS;
    }

    /**
     * Same last-comma replacement as getDaysString(boolean), applied to the month list.
     */
    public String getMonthsString(boolean addAnd) {
        String monthsS = getMonthsString();

        if (addAnd) {
            int pos = monthsS.lastIndexOf(',');
            if (pos != -1) {
                monthsS = monthsS.substring(0, pos) + " " + Home.getString(R.string.and) + monthsS.substring(pos + 1);
            }
        }
        return monthsS;
    }

    /**
     * Builds fixed English text from whichever of start_date and end_date are non-empty.
     */
    public String getDatesString() {
        String dateS = "From now to run forever";

        String checkStartDate = (start_date == null) ? "" : start_date;
        String checkEndDate = (end_date == null) ? "" : end_date;

        if (checkStartDate.equals("") == false && checkEndDate.equals("") == false) {
            dateS = String.format("From %s until %s", start_date, end_date);
        } else if (checkStartDate.equals("") == false) {
            dateS = String.format("From %s", start_date);
        } else if (checkEndDate.equals("") == false) {
            dateS = String.format("Until %s", end_date);

        }
        return dateS;
    }

    /**
     * Shows days upper-cased with 'x' turned into '_', so mtwtfxx appears as MTWTF__. Only a start
     * date with empty days and months is described as a single occurrence. days must be non-null,
     * and months must be non-null when only a start date is set.
     */
    public String getWhen() {
        String whenS = "";

        String checkStartDate = (start_date == null) ? "" : start_date;
        String checkEndDate = (end_date == null) ? "" : end_date;

        if (checkStartDate.equals("") == false && checkEndDate.equals("") == false) {
            whenS = String.format("Each %s @ %s from %s until %s", days.toUpperCase().replace('X', '_'), getTimeString(), start_date, end_date);
        } else if (checkStartDate.equals("") == false) {
            if (days.equals("") && months.equals("")) {
                // single occurrence
                whenS = String.format("Once only on %s @ %s", start_date, getTimeString());
            } else {
                whenS = String.format("Each %s @ %s from %s until cancelled", days.toUpperCase().replace('X', '_'), getTimeString(), start_date);
            }
        } else if (checkEndDate.equals("") == false) {
            whenS = String.format("Each %s @ %s until %s", days.toUpperCase().replace('X', '_'), getTimeString(), end_date);
        } else {
            whenS = String.format("Each %s @ %s from now until cancelled", days.toUpperCase().replace('X', '_'), getTimeString());
        }

        return whenS;
    }

    /**
     * A timer counts as one-shot unless it has an end date or any non-empty days or months text;
     * unlike isRepeating, an all-'x' days string still makes it not one-shot.
     */
    public boolean isOneShot() {
        boolean oneShot = true;

        if (end_date != null && end_date.equals("") == false) {
            oneShot = false;
        } else if (days != null && days.equals("") == false) {
            oneShot = false;
        } else if (months != null && months.equals("") == false) {
            oneShot = false;
        }
        return oneShot;
    }

    public boolean isEvent() {
        boolean isEvent = true;

        if (event_name == null || event_name.equals("")) {
            isEvent = false;
        }

        return isEvent;
    }


    /**
     * Returns the name of the timer's target rather than the name field: the matching event's or
     * device's name, or the fixed words Event and Device when the lookup returns null.
     */
    public String getName() {
        String name;
        if (isEvent()) {
            Event event = Home.getEventNamed(event_name);
            name = (event == null) ? "Event" : event.getName();
        } else {
            Device device = Home.getDeviceByHwKey(cmd);
            name = (device == null) ? "Device" : device.getName();
        }
        return name;
    }

    /**
     * Describes the device action by parsing cmd with Action. For open/close devices, setting 0, 1
     * and any other value map to close, open and stop. Any other device at setting 0 is off;
     * dimmers and colour LEDs show a percentage; moods show off or start mood depending on the
     * device's mood; everything else is on.
     */
    public String getActionString() {
        String actionS;
        if (isEvent()) {
            actionS = "Event";
        } else {
            Action action = new Action(cmd);
            int setting = action.getSetting();

            if (action.isOpenClose()) {
                if (setting == 0) {
                    actionS = Home.getString(R.string.close).toUpperCase();
                } else if (setting == 1) {
                    actionS = Home.getString(R.string.open).toUpperCase();
                } else {
                    actionS = Home.getString(R.string.stop).toUpperCase();
                }
            } else if (setting == 0) {
                actionS = Home.getString(R.string.off).toUpperCase();
            } else {
                if (action.isDimmer() || action.isColourLEDs()) {
                    if (setting == -2) {
                        // displayed as just On
                        actionS = Home.getString(R.string.on).toUpperCase();
                    } else {
                        // convert the setting back to percent brightness
                        int roundedPercent = (int) (((setting - 1) / 31.0f) * 20);
                        actionS = (roundedPercent * 5) + "%";
                    }
                } else if (action.isMood()) {
                    // check if mood is all off
                    if (action.getDevice().getMood().isAllOff() == true) {
                        actionS = Home.getString(R.string.off).toUpperCase();
                    } else {
                        actionS = Home.getString(R.string.start_mood).toUpperCase();
                    }
                } else {
                    actionS = Home.getString(R.string.on).toUpperCase();
                }
            }
        }
        return actionS;
    }

    /**
     * Uses the field names as keys and leaves out null fields instead of writing JSON null; active
     * is always written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonTimer = new JSONObject();
        if (name != null) {
            jsonTimer.put("name", name);
        }
        if (event_name != null) {
            jsonTimer.put("event_name", event_name);
        }
        if (time != null) {
            jsonTimer.put("time", time);
        }
        if (start_date != null) {
            jsonTimer.put("start_date", start_date);

        }
        if (end_date != null) {
            jsonTimer.put("end_date", end_date);
        }
        if (cmd != null) {
            jsonTimer.put("cmd", cmd);
        }
        if (days != null) {
            jsonTimer.put("days", days);
        }
        if (months != null) {
            jsonTimer.put("months", months);
        }

        jsonTimer.put("active", active);
        return jsonTimer;
    }

    /**
     * Produces text such as "ON at 07:30" for a device timer, and "at 07:30" for an event timer,
     * which has no action part.
     */
    public String toString() {
        String actionS = "";

        if (isEvent() == false) {
            actionS = String.format("%s ", getActionString());
        }
        return String.format("%sat %s", actionS, getTimeString());
    }

    /**
     * Builds the start moment (end false) or the end moment (end true). A missing start date means
     * today, a missing end date means a fixed far-off date, and a day of 99 means the month's last
     * day. A null time gives 06:00, and a non-numeric time part sets the hour to 6. It returns
     * null when the chosen date has fewer than three slash parts or the time fewer than two colon
     * parts; a non-numeric date part throws.
     */
    public Calendar getCalendar(boolean end) {
        int year;
        int month;
        int day;

        Calendar now = Calendar.getInstance();
        if (end == false) {
            if (start_date == null || start_date.equals("")) {
                year = now.get(Calendar.YEAR);
                month = now.get(Calendar.MONTH);
                day = now.get(Calendar.DAY_OF_MONTH);

                // get current hour and minutes too
                int hour = now.get(Calendar.HOUR);
                int min = now.get(Calendar.MINUTE);

            } else {
                String[] tokens = start_date.split("/");
                if (tokens.length < 3) {
                    return null;
                }
                year = Integer.parseInt(tokens[2]) + 2000;
                month = Integer.parseInt(tokens[1]) - 1;
                day = Integer.parseInt(tokens[0]);

                if (day == 99) {
                    if (month == Calendar.FEBRUARY) {
                        day = 28;
                    } else if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER) {
                        day = 30;
                    } else {
                        day = 31;
                    }
                }
            }
        } else {
            if (end_date == null || end_date.equals("")) {
                // If no end date is specified then use a fixed far-off date
                year = 2028;
                month = 11;
                day = 31;
            } else {
                String[] tokens = end_date.split("/");
                if (tokens.length < 3) {
                    return null;
                }
                year = Integer.parseInt(tokens[2]) + 2000;
                month = Integer.parseInt(tokens[1]) - 1;
                day = Integer.parseInt(tokens[0]);

                if (day == 99) {
                    if (month == Calendar.FEBRUARY) {
                        day = 28;
                    } else if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER) {
                        day = 30;
                    } else {
                        day = 31;
                    }
                }
            }
        }

        int hour = 6, min = 0;
        int minuteOffset = 0;
        if (time != null) {
            String[] tokens = time.split(":");
            if (tokens.length < 2) {
                return null;
            }
            try {
                hour = Integer.parseInt(tokens[0]);
                min = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException e) {
                hour = 6;
            }

            // Codes 96 to 99 replace the clock time with dawn or dusk from DawnDusk and store a
            // signed offset of 30 minutes per step.
            switch (hour) {
                // For example, 96:03 gives an offset of -90, so the result is 90 minutes before
                // dawn.
                case 96:
                    // before dawn
                    minuteOffset = -((30 * min));
                    hour = DawnDusk.getDawn(Calendar.HOUR);
                    min = DawnDusk.getDawn(Calendar.MINUTE);
                    break;
                case 97:
                    // after dawn    
                    minuteOffset = (30 * min);
                    hour = DawnDusk.getDawn(Calendar.HOUR);
                    min = DawnDusk.getDawn(Calendar.MINUTE);
                    break;
                case 98:
                    // before dusk    
                    minuteOffset = -((30 * min));
                    hour = DawnDusk.getDusk(Calendar.HOUR);
                    min = DawnDusk.getDusk(Calendar.MINUTE);
                    break;
                case 99:
                    // after dusk 
                    minuteOffset = (30 * min);
                    hour = DawnDusk.getDusk(Calendar.HOUR);
                    min = DawnDusk.getDusk(Calendar.MINUTE);
                    break;
                default:
                    break;
            }
        }

        Calendar cal = Calendar.getInstance();

        cal.set(year, month, day, hour, min, 0);
        if (minuteOffset != 0) {
            // adjust by specified number of minutes
            cal.add(Calendar.MINUTE, minuteOffset);
        }
        return cal;
    }
}
