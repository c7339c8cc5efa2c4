package com.oblezo.sip.stack.jmx;

public interface JmxDialogManagerMBean {
    /**
     * 20 minutes by 1 min
     */
    String[] get20MinutesBy1Min();

    /**
     * 1 hour by 3 min
     */
    String[] get1HourBy3Min();

    /**
     * 2 hours by 5 min
     */
    String[] get2HoursBy5Min();

    /**
     * 4 hours by 10 min
     */
    String[] get4HoursBy10Min();

    /**
     * 8 hours by 20 min
     */
    String[] get8HoursBy20Min();

    /**
     * 1 day = 24 hours by 1 hour
     */
    String[] get1DayByHours();

    /**
     * 2 days by 2 hours
     */
    String[] get2DaysBy2Hours();

    /**
     * 4 days by 4 hours
     */
    String[] get4DaysBy4Hours();

    /**
     * 7 days by 8 hours
     */
    String[] get7DaysBy8Hours();

    /**
     * 14 days by 12 hours
     */
    String[] get14DaysBy12Hours();

    /**
     * 30 days by 24 hours
     */
    String[] get30DaysBy24Hours();

    /**
     *
     * @param intervals         number intervals for statistics
     * @param inviteMinutes     size of the time interval for dialog statistic in minute for invites
     * @param subscribeMinutes  size of the time interval for dialog statistic in minute for subscribes
     */
    String[] getDistribution(int intervals, int inviteMinutes, int subscribeMinutes);

    /**
     * getter for "find oldest dialog Index"
     */
	public int getOldestIndex();
	/**
	* setter for "find oldest dialog Index"
	*
	*/
	public void setOldestIndex(int index);
    /**
     * find oldest invite in the dialog table
     *
     * @return string representation of the dialog
     */
    String[] getOldestInvite();
    
    /** 
     * find oldest subscribe in the dialog table
     * @return  string representation of dialog
     */
    String[] getOldestSubscribe();
}
