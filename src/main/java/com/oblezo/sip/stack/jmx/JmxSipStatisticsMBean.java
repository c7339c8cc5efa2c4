/*
 * Declares the management attributes and operations for statistics: starting and stopping a log by
 * minutes, a checkpoint view flag, message counters, and transaction and dialog reports.
 */
package com.oblezo.sip.stack.jmx;

public interface JmxSipStatisticsMBean {

    public void startStopLog(int minutes);
    public String getLogState();

    public boolean getCheckPointView();

    public void setCheckPointView(boolean checkPoint);

    public void setCheckPoint();

    public String getMessagesCounters();

    public String[] getTrnReport();

    public String[] getDlgReport();
}
