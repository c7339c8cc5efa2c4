/*
 * Holds one session time span as a start and stop value plus a list of repeat times. Both values
 * use -1 to mean undefined: the no-argument constructor and clear() set that, check() rejects it,
 * and scan() fills them from a two-token string. toString() writes only the two numbers, so repeat
 * times have to be written by code that walks getRepeatTime().
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
  Time Description class. SDP description may contain the multiple
  TimeDescriptions in the time (t=) field.
  */
public class TimeDescription implements Cloneable {

    /**
     * Stays -1 until set; check() treats -1 as missing.
     */
    long startTime;
    long stopTime;
    ArrayList repeatTimeArray;

    public TimeDescription() {
        this(-1, -1, new ArrayList());
    }

    public TimeDescription(long startTime, long stopTime) {
        this(startTime, stopTime, new ArrayList());
    }

    /**
     * The given list is stored as is, not copied, so changes made through either reference are
     * seen by both.
     */
    public TimeDescription(long startTime, long stopTime, ArrayList repeatTimes) {
        setStartTime(startTime);
        setStopTime(stopTime);
        repeatTimeArray = repeatTimes;
    }

    /**
     * Copies the list and replaces each entry with its own clone, so the copy's RepeatTime objects
     * are separate from the original's; every entry must be a RepeatTime or the cast fails.
     */
    public Object clone() throws CloneNotSupportedException {
        TimeDescription newObject = (TimeDescription)super.clone();
        newObject.repeatTimeArray = (ArrayList)repeatTimeArray.clone();
        for(int i=0; i<repeatTimeArray.size(); i++) {
            newObject.repeatTimeArray.set(i, ((RepeatTime)repeatTimeArray.get(i)).clone());
        }
        return newObject;
    }

    public void clear() {
        stopTime = -1;
        startTime = -1;
        repeatTimeArray.clear();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public int getRepeatTimeNumber() {
        return repeatTimeArray.size();
    }

    public RepeatTime getRepeatTime(int i) {
        return (RepeatTime)repeatTimeArray.get(i);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public void addRepeatTime(RepeatTime rt) {
        repeatTimeArray.add(rt);
    }

    /**
     * Throws on the first missing value, then runs each repeat time's own check in list order.
     */
    public void check() throws SDPException {
        if (startTime == -1) {
            throw new SDPException("TimeDescription: startTime isn't defined");
        }

        if (stopTime == -1) {
            throw new SDPException("TimeDescription: stopTime isn't defined");
        }

        int m = getRepeatTimeNumber();
        for (int i=0; i<m; i++) {
            getRepeatTime(i).check();
        }
    }

    /**
     * Needs exactly two space-separated tokens, such as "0 0" or "3034423619 3042462419"; any
     * other count, a non-number or a negative value ends in SDPException. If the stop value is
     * bad, the start value has already been stored. Repeat times are not touched.
     */
    public void scan(String s) throws SDPException {

        StringTokenizer st = new StringTokenizer(s, " ", false);
        if (st.countTokens() != 2) {
            throw new SDPException("TimeDescription: wrong token number, string:" + s);
        }

        try {
            setStartTime(Long.parseLong(st.nextToken()));
            // A negative value is routed through the catch below so it produces the same
            // SDPException as a non-number.
            if (getStartTime() < 0) {
                throw new NumberFormatException();
            }

            setStopTime(Long.parseLong(st.nextToken()));
            if (getStopTime() < 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new SDPException("ConnectionInfo: wrong time number format in " +
                                   "string:\n" + s);
        }
    }

    /** @return the string representation for this Time Description*/
    public String toString() {
        return startTime + " " + stopTime;
    }

}
