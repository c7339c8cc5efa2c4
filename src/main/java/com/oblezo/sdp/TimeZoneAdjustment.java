/*
 * Keeps time zone adjustments as two parallel lists, where index i of times pairs with index i of
 * offsets, kept in step by addAdjustment(). scan() reads "time offset" pairs and turns offsets
 * with an optional s, m, h or d suffix into seconds through parseTime(). toString() writes them
 * back using the largest unit that divides each offset exactly. check() only demands that at least
 * one pair exists.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
  The time zone adjustments
  Used for the Z-field in the SDP description
  */
public class TimeZoneAdjustment implements Cloneable {

    /**
     * Boxed Long values, with the same length and order as offsets.
     */
    ArrayList times;
    ArrayList offsets;

    public TimeZoneAdjustment() {
        times = new ArrayList();
        offsets = new ArrayList();
    }

    /**
     * Copying both lists is enough because the Long entries are immutable.
     */
    public Object clone() throws CloneNotSupportedException {
        TimeZoneAdjustment newObject = (TimeZoneAdjustment)super.clone();
        newObject.times = (ArrayList)times.clone();
        newObject.offsets = (ArrayList)offsets.clone();
        return newObject;
    }

    public int getAdjustmentsNumber() {
        return times.size();
    }

    public long getTime(int i) {
        return ((Long)times.get(i)).longValue();
    }

    public long getOffset(int i) {
        return ((Long)offsets.get(i)).longValue();
    }

    public void addAdjustment(long time, long offset) {
        times.add(new Long(time));
        offsets.add(new Long(offset));
    }

    public void check() throws SDPException {
        if (times.size() == 0) {
            throw new SDPException("TimeZoneAdjustment: no elements");
        }
    }

    /**
     * The token count must be even and non-zero. For "2882844526 -1h 2898848070 0" this adds two
     * pairs with offsets -3600 and 0. Times must be non-negative, but offsets may be negative.
     * Pairs are appended to any already held, and a failure part way keeps the pairs added before
     * it.
     */
    public void scan(String s) throws SDPException {
        StringTokenizer st = new StringTokenizer(s, " ", false);
        int nTokens = st.countTokens();
        if ((nTokens == 0) || (nTokens % 2 != 0)) {
            throw new SDPException("TimeZoneAdjustment: wrong tokens number, string:" + s);
        }

        while (st.hasMoreTokens()) {

            long time;

            try {
                time = Long.parseLong(st.nextToken());
                if (time < 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                throw new SDPException("TimeZoneAdjustment: wrong time number format in " +
                                       "string:\n" + s);
            }

            long offset = parseTime(st.nextToken());

            addAdjustment(time, offset);
        }
    }

    /** @return the string representation for this Time Zone Adjustment */
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        
        int m = getAdjustmentsNumber();
        for (int i=0; i<m; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getTime(i));
            sb.append(' ');
            long offset = getOffset(i);
            
            // Zero is tested first because every unit divides it. Otherwise 7200 gives "2h", 90
            // gives "90s" and -86400 gives "-1d".
            if (offset == 0) {
                sb.append(offset);
            } else if (offset % 86400 == 0) {
                sb.append(offset/86400);
                sb.append('d');
            } else if (offset % 3600 == 0) {
                sb.append(offset/3600);
                sb.append('h');
            } else if (offset % 60 == 0) {
                sb.append(offset/60);
                sb.append('m');
            } else {
                sb.append(offset);
                sb.append('s');
            }
        }
        return sb.toString();
    }

    private static long parseTime(String s) throws SDPException {
        String str = s;
        long m = 1;

        // scan never passes an empty token, so the last character exists. A token without a suffix
        // counts as seconds, so "30" gives 30 and "7d" gives 7 * 86400 = 604800.
        char lastChar = s.charAt(s.length() - 1);
        if (lastChar == 's' || lastChar == 'm' || lastChar == 'h' || lastChar == 'd') {
            str = s.substring(0, s.length() - 1);
        } else {
            // if there is not the last character, then it defaults to seconds
            lastChar = 's';
        }

        // multiplier, for example "7d" means 7 days
        switch (lastChar) {
        case 's':
            m = 1;
            break;
        case 'm':
            m = 60;
            break;
        case 'h':
            m = 3600;
            break;
        case 'd':
            m = 86400;
            break;
        default:
        }


        try {
            long l = Long.parseLong(str);
            return l*m;
        } catch (NumberFormatException e) {
            throw new SDPException("TimeZoneAdjustment: parseTime wrong offset number format in " +
                                   "string:\n" + s);
        }
    }

}
