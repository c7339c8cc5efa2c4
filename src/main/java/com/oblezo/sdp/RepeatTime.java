package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * SDP repeat time: repeat interval, active duration and offsets from start time.
 */
public class RepeatTime implements Cloneable {
  long repeatInterval;
  long activeDuration;
  private ArrayList offsetsArray;
  /**
   * @param repeatInterval - repeat interval in seconds, -1 if undefined
   * @param activeDuriation - active duration in seconds, -1 if undefined
   * @param offsetsFromStartTime - list of Long offsets from start time in seconds
   */
  public RepeatTime(long repeatInterval,long activeDuriation,ArrayList offsetsFromStartTime) {
     setRepeatInterval(repeatInterval);
     setActiveDuration(activeDuriation);
     setOffsetsFromStartTime(offsetsFromStartTime);
  }
  public RepeatTime() {
     this(-1,-1,new ArrayList());
  }
  public Object clone() throws CloneNotSupportedException {
    RepeatTime newObject = (RepeatTime)super.clone();
    newObject.offsetsArray = (ArrayList)offsetsArray.clone();
    return newObject;
  }
  /**
   * return instead of java.lang.String.valueOf(long), long integer with suffix d | h | m, or plain seconds
   */
  static String toTypedTime(long t) {
      return t == 0  ? String.valueOf(t) : 
             t % 86400  == 0 ? String.valueOf(t/86400)+"d" :
             t % 3600  == 0 ? String.valueOf(t/3600)+"h" :
             t % 60 == 0 ? String.valueOf(t/60)+"m" : String.valueOf(t);
  }
  /**
   * @param str - represent time with suffix d | h | m | s, int value
   */
  static long parseTypedTime(String str) throws SDPException{
    String mstr=str;
    long retVal = 1;
    // cases fall through to accumulate the multiplier and strip the suffix
    switch (str.charAt(str.length() - 1)) {
    case 'd': retVal *= 24;
    case 'h': retVal *= 60;
    case 'm': retVal *= 60;
    case 's': str = str.substring(0,str.length() - 1); break;
    default: ;
    }
    try {
       long value = Long.parseLong(str);
       if(value < 0) throw new NumberFormatException();
       retVal *= value;
    }
    catch(NumberFormatException e) {
       throw new SDPException("RepeatTime: parseTime wrong time number format in string:\n"+mstr);
    }
    return retVal;
  }
  /**
   * @param string -- space separated repeat interval, active duration and offsets
   */
  public void scan(String string) throws SDPException {
    StringTokenizer tokens = new StringTokenizer(string, " ", false);
    if(tokens.countTokens() < 3) throw new SDPException("RepeatTime: wrong token number, string:"+string);
    setRepeatInterval(parseTypedTime(tokens.nextToken())); 
    setActiveDuration(parseTypedTime(tokens.nextToken())); 
    while(tokens.hasMoreTokens()) {
      addOffsetFromStartTime(parseTypedTime(tokens.nextToken()));
    }
  }
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(toTypedTime(repeatInterval));
    sb.append(' ');
    sb.append(toTypedTime(activeDuration));
    int m = getOffsetsNumber();
    for(int i = 0; i < m; i++) {
      sb.append(' ');
      sb.append(toTypedTime(getOffsetFromStartTime(i)));
    }
    return sb.toString();
  }
  public void check() throws SDPException {
    if(repeatInterval == -1) throw new SDPException("RepeatTime: repeatInterval isn't defined");
    if(activeDuration == -1) throw new SDPException("RepeatTime: activeDuration isn't defined");
    if(offsetsArray.size() == 0) throw new SDPException("RepeatTime: offsets from start time aren't defined");
  }
  public long getRepeatInterval() {
     return repeatInterval;
  }
  public long getActiveDuration() {
     return activeDuration;
  }
  public int getOffsetsNumber() {
    return offsetsArray.size();
  }
  public long getOffsetFromStartTime(int ix) {
     return ((Long)offsetsArray.get(ix)).longValue();
  }
  public void setRepeatInterval(long repeatInterval) {
     this.repeatInterval = repeatInterval;
  }
  public void setActiveDuration(long activeDuration) {
     this.activeDuration = activeDuration;
  }
  public void setOffsetsFromStartTime(ArrayList offsetsArray) {
     this.offsetsArray = offsetsArray;
  }
  public void addOffsetFromStartTime(long offset) {
     offsetsArray.add(new Long(offset));
  }
}
