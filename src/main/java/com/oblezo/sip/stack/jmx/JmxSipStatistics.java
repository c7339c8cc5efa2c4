/*
 * Exposes SipStatistics over JMX: starting and stopping its periodic log, reporting message
 * counters, saving a checkpoint, and returning transaction and dialog reports as arrays of lines.
 * The checkPointView flag is passed to each report getter to choose which view it returns.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.util.SipStatistics;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class JmxSipStatistics implements JmxSipStatisticsMBean{
    private boolean checkPointView;

    /**
     * Any positive value starts logging at that interval in minutes; zero or a negative value
     * stops it.
     */
    public void startStopLog(int minutes) {
        if (minutes > 0) SipStatistics.startLog(minutes);
        else SipStatistics.stopLog();
    }

    public String getLogState() {
        return !SipStatistics.isLogStarted() ? "Log Not Started" :
            "Log Started, interval=" + SipStatistics.getLogIntervalMinutes() + " min";
    }

    /**
     * Registers the removal callbacks with SipStatistics as soon as the bean is created.
     */
    public JmxSipStatistics() {
        SipStatistics.setRemoveTransactionCallback();
        SipStatistics.setRemoveDialogCallback();
    }

    public boolean getCheckPointView() {
        return checkPointView;
    }

    public void setCheckPointView(boolean checkpoint) {
        this.checkPointView = checkpoint;
    }

    public void setCheckPoint() {
        SipStatistics.saveCheckpoint();
    }

    public String getMessagesCounters() {
        return SipStatistics.getSendReceiveCounters(checkPointView);
    }

    /**
     * Splits a report into lines; StringTokenizer skips empty tokens, so "a\n\nb" gives ["a",
     * "b"].
     */
    private String[] stringToArray(String buffer) {
        ArrayList<String> list = new ArrayList<String> ();
        StringTokenizer st = new StringTokenizer(buffer, "\n");
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        return list.toArray(new String[list.size()]);
    }

    public String[] getTrnReport() {
        String buffer = SipStatistics.getTrnReport(checkPointView);
        return stringToArray(buffer);
    }

    public String[] getDlgReport() {
        String buffer = SipStatistics.getDlgReport(checkPointView);
        return stringToArray(buffer);
    }


}
