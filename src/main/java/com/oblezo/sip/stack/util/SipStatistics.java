/*
 * Collects SIP statistics and formats them as text reports. Registered as the transaction and
 * dialog removal callback, the single `self` instance folds each finished transaction or dialog
 * into the static `current` snapshot. Reports either give totals or subtract an older snapshot:
 * `checkpoint`, set on demand by `saveCheckpoint`, or `previous`, which `logPrint` renews after
 * each periodic report. `startLog` registers the callbacks and schedules a `LogTimerJob` on
 * `SipTimer`. `stopLog` cancels the job but keeps the collected data. All state is static and
 * shared by every caller.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.RemoveDialogCallback;
import com.oblezo.sip.stack.transaction.RemoveTransactionCallback;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SipStatistics implements RemoveTransactionCallback,
		RemoveDialogCallback
{
	final static String TAG = "SipStatistics";

	/**
	 * Non-null exactly while periodic logging is started; `isLogStarted`, `startLog`,
	 * `setLogIntervalMinutes` and `stopLog` all test it.
	 */
	private static LogTimerJob logJob = null;
	/**
	 * Zero while logging is stopped, because `stopLog` resets it.
	 */
	private static long logIntervalMs = 0;
	/**
	 * Snapshot taken by `saveCheckpoint`; while null, checkpoint views fall back to totals and are
	 * labelled "all" or "from start".
	 */
	private static StatisticsDataSnapshot checkpoint = null;
	/**
	 * Baseline of the periodic report, refreshed by `logPrint`; null before the first print and
	 * after `stopLog`, so the next report then counts from zero.
	 */
	private static StatisticsDataSnapshot previous = null;
	/**
	 * Set only when logging starts from the stopped state; the "passed" line of `getLogReport`
	 * measures from it.
	 */
	private static long startLogTimestamp;

	/**
	 * Used only as the callback object handed to `TransactionManager` and `DialogManager`.
	 */
	private static SipStatistics self = new SipStatistics();
	/**
	 * Running totals that are never reset; `checkpoint` and `previous` come from its
	 * `saveState()`, and reports subtract them from it.
	 */
	private static StatisticsDataSnapshot current = new StatisticsDataSnapshot();
	/**
	 * Each entry's `toString()` output is appended to every periodic report.
	 */
	private static List<Object> userLoggers = Collections.synchronizedList(new ArrayList<Object>());

	public static boolean isLogStarted() {
		return logJob != null;
	}

	public static boolean addUserLogger(Object userLogger) {
		// Duplicates are detected with `equals`, and adding one returns false without changing the
		// list.
		if (userLoggers.contains(userLogger)) {
			return false;
		}
		userLoggers.add(userLogger);
		return true;
	}

	public static boolean removeUserLogger(Object userLogger) {
		return userLoggers.remove(userLogger);
	}

	/*
	 * Take out data of finished transaction, and put to statistics.
	 */
	@Override
	public void removeTransaction(Transaction trn) {
		boolean isClient = trn.isClientTransaction();
		String method = trn.getInitialRequest().getMethod();
		SipMethod enumMethod = SipMethod.getMethod( method );
		// Passes true here, whereas the reporting methods pass false and check for null, so a
		// method seen for the first time gets its entry at this point.
		TransactionStatistics ts = current.getTrnStatistics( isClient, enumMethod, true );
		ts.update( trn );						// add new data to current total
	}

	@Override
	public void removeDialog( AbstractDialog abstractDialog ) {
		// A `Dialog` counts as an INVITE dialog and an `NIDialog` as a SUBSCRIBE dialog, split by
		// the side that opened it; any other `AbstractDialog` type is not counted.
		if( abstractDialog instanceof Dialog ) {
			Dialog dialog = (Dialog) abstractDialog;
			if( dialog.isOpenAsClient() )
				current.clientInvDlg.update( dialog );
			else
				current.serverInvDlg.update( dialog );
		} else
		if( abstractDialog instanceof NIDialog ) {
			NIDialog niDialog = (NIDialog) abstractDialog;
			if( niDialog.isOpenAsClient() )
				current.clientNIDlg.update( niDialog );
			else
				current.serverNIDlg.update( niDialog );
		}
	}

	public static long getLogIntervalMs() {
		return logIntervalMs;
	}

	public static int getLogIntervalMinutes() {
		// Integer division truncates, e.g. 90000 ms gives 1.
		return (int) ( logIntervalMs / 60000 );
	}

	public static void setLogIntervalMinutes( int intervalMinutes ) {
		// The product is computed in int before widening, e.g. 5 minutes gives 300000 ms; it stays
		// exact only up to 35791 minutes.
		logIntervalMs = intervalMinutes * 60 * 1000;
		if( logJob != null ) {
			long untilNextLog = logJob.leftoverTime();
			// The job is only ever brought forward. With 10 minutes left and a new interval of 5,
			// it is replaced to fire in 5; with 3 minutes left, the pending job is kept.
			if( untilNextLog > logIntervalMs ) {
				// reschedule so the next log comes no later than the new interval
				SipTimer.remove( logJob );
				// A fresh job is inserted after the old one is removed, rather than reinserting
				// the old one.
				logJob = new LogTimerJob();
				SipTimer.insert( logJob, logIntervalMs );
			}
		}
	}

	public static void setRemoveTransactionCallback() {
		TransactionManager.setRemoveTransactionCallback( self );
	}

	public static void setRemoveDialogCallback() {
		DialogManager.setRemoveDialogCallback( self );
	}

	/**
	 * Start periodic logging, or only update the interval if logging
	 * is already started.
	 *
	 * @param intervalMinutes log interval, minutes
	 */
	public static void startLog( int intervalMinutes ) {
		// Rejected before any callback is registered, so a bad call changes nothing.
		if( intervalMinutes <= 0 ) {
			throw new IllegalArgumentException( "negative or zero time interval" );
		}
		// Callbacks are registered again on every call, including when logging already runs.
		setRemoveTransactionCallback();
		setRemoveDialogCallback();

		if( logJob == null ) {
			startLogTimestamp = System.currentTimeMillis();
			// Called while `logJob` is still null, so it only stores the interval and does not try
			// to reschedule.
			setLogIntervalMinutes( intervalMinutes );
			logJob = new LogTimerJob();
			SipTimer.insert( logJob, logIntervalMs );
		} else {
			// already started, only update the interval
			setLogIntervalMinutes( intervalMinutes );
		}
	}

	/**
	 * Does not remove snapshot, but stop schedule logPrint().
	 */
	public static void stopLog() {
		if( logJob != null ) {
			// Clears only the scheduling state and `previous`; `current` and `checkpoint` keep
			// their data.
			logIntervalMs = 0;
			SipTimer.remove( logJob );
			previous = null;
			logJob = null;
		}
	}

	static void savePrevious() {
		previous = current.saveState();
	}

	public static void saveCheckpoint() {
		checkpoint = current.saveState();
	}

	public static String getTimeIntervalStr( long time ) {
		String str;

		// Worked example: 3725 s gives hours 1, then 125 s left, minutes 2, then 5 s, so the
		// result is "1h 2m " (seconds are dropped once hours are present); 65 s gives "1m 5s ".
		long passsec = ( System.currentTimeMillis() - time ) / 1000;
		long hours = passsec / 3600;
		passsec -= hours * 3600;
		long minutes = passsec / 60;
		passsec -= minutes * 60;
		if( hours > 0 )
			str = hours + "h " + minutes + "m ";
		else {
			str = (minutes > 0)? minutes + "m " + passsec + "s " : passsec + "s ";
		}
		return str;
	}

	public static String getSendReceiveCounters( boolean checkpointView ) {
		// When `checkpointView` is false or no checkpoint exists, the counters are absolute and
		// labelled "all".
		StatisticsDataSnapshot cp = checkpointView? checkpoint : null;
		return (cp == null? "all" : getTimeIntervalStr( cp.timeStamp )) + " " + getSendReceiveCounters( cp, null );
	}

	/*
	 * Format - send/receive pairs for each transport except the last one.
	 * start point can be checkpoint, previous (see logPrint()) or null.
	 */
	public static String getSendReceiveCounters( StatisticsDataSnapshot start, boolean updated[] ) {
		boolean hasUpdated = false;
		StringBuilder buf = new StringBuilder();
		buf.append( "Send/Receive" );
		// The bound `length-1` leaves out the last `Transport` constant.
		for( int i = 0; i < Transport.values().length-1; i++ ) {
			Transport transport = Transport.values()[i];
			buf.append(' ').append(transport.name()).append(':');
			long send = TransportManager.getMessagesNumber(transport,true);
			long recv = TransportManager.getMessagesNumber(transport,false);
			// The snapshot arrays are indexed by `Transport` ordinal.
			if( start != null ) {
				send -= start.sendMessages[transport.ordinal()];
				recv -= start.recvMessages[transport.ordinal()];
			}
			buf.append(send).append('/').append(recv);
			if( send > 0 || recv > 0 )
				hasUpdated = true;
		}
		// `updated` is an out-parameter: element 0 becomes true if any listed transport had a
		// nonzero send or receive difference.
		if( updated != null )
			updated[0] = hasUpdated;
		return buf.toString();
	}

	/*
	 * Format - one line
	 */
	public static String getTransactionInfo( boolean isClient, String method, boolean useCheckPoint ) {
		// A null method returns this marker before any `SipMethod` lookup is done.
		if( method == null ) {
			return "WRONG METHOD";
		}
		SipMethod enumMethod = SipMethod.getMethod( method );
		TransactionStatistics ts = current.getTrnStatistics( isClient, enumMethod, false );
		if( ts == null ) {
			return "NO DATA";
		}
		TransactionStatistics cpTs = null;
		if( useCheckPoint  &&  checkpoint != null )
			cpTs = checkpoint.getTrnStatistics( isClient, enumMethod, false );
		StringBuilder buf = new StringBuilder();
		// The elapsed-time prefix depends only on whether a checkpoint exists, not on
		// `useCheckPoint`.
		buf.append( checkpoint == null? "all" : getTimeIntervalStr( checkpoint.timeStamp )).append(' ');
		buf.append( isClient? "CLIENT " : "SERVER ");
		buf.append( method ).append(' ');
		buf.append( ts.getInfo( true, cpTs ));
		return buf.toString();
	}

	/*
	 * Format: Method Info - line
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getTrnReport( boolean useCheckPoint ) {
		StringBuilder buf = new StringBuilder();
		if( useCheckPoint  &&  checkpoint != null ) {
			buf.append("passed ").append(getTimeIntervalStr(checkpoint.timeStamp)).append('\n');
		} else {
			buf.append("from start, passed: ").append( getTimeIntervalStr( current.timeStamp )).append('\n');
		}
		// For each method, the client row is written before the server row, and a row appears only
		// if `wasUpdate` reports changes against the baseline (null means since start).
		for( SipMethod method : SipMethod.values() ) {
			TransactionStatistics ts, cpTs;
			ts = current.getTrnStatistics( true, method, false );
			if( ts != null ) {
				cpTs = null;
				if( useCheckPoint  &&  checkpoint != null )
					cpTs = checkpoint.getTrnStatistics( true, method, false );
				if( ts.wasUpdate(cpTs) ) {
					buf.append("CLIENT ").append(method.name()).append(' ');
					buf.append( ts.getInfo( true, cpTs ));
					buf.append('\n');
				}
			}
			ts = current.getTrnStatistics( false, method, false );
			if( ts != null ) {
				cpTs = null;
				if( useCheckPoint  &&  checkpoint != null )
					cpTs = checkpoint.getTrnStatistics( false, method, false );
				if( ts.wasUpdate(cpTs) ) {
					buf.append("SERVER ").append(method.name()).append(' ');
					buf.append( ts.getInfo( true, cpTs ));
					buf.append('\n');
				}
			}
		}
		return buf.toString();
	}

	public static String getDlgReport( boolean useCheckPoint ) {
		StringBuilder buf = new StringBuilder();
		if( useCheckPoint  &&  checkpoint != null )
			buf.append("passed ").append(getTimeIntervalStr(checkpoint.timeStamp)).append('\n');
		else
			buf.append("from start, passed: ").append(getTimeIntervalStr(current.timeStamp)).append('\n');
		buf.append("work time of terminated dialogs:\n");
		// Each dialog category is compared with its own field in the checkpoint; when the
		// checkpoint is not used, a null baseline is passed.
		if( current.clientInvDlg.wasUpdate( useCheckPoint  &&  checkpoint != null ? checkpoint.clientInvDlg : null ))
			buf.append("Client Invite ").append( current.clientInvDlg.getInfo( useCheckPoint  &&  checkpoint != null ? checkpoint.clientInvDlg : null )).append('\n');
		if( current.serverInvDlg.wasUpdate( useCheckPoint  &&  checkpoint != null ? checkpoint.serverInvDlg : null ))
			buf.append("Server Invite ").append( current.serverInvDlg.getInfo( useCheckPoint  &&  checkpoint != null ? checkpoint.serverInvDlg : null )).append('\n');
		if( current.clientNIDlg.wasUpdate( useCheckPoint  &&  checkpoint != null ? checkpoint.clientNIDlg : null ))
			buf.append("Client Subscribe ").append( current.clientNIDlg.getInfo( useCheckPoint  &&  checkpoint != null ? checkpoint.clientNIDlg : null )).append('\n');
		if( current.serverNIDlg.wasUpdate( useCheckPoint  &&  checkpoint != null ? checkpoint.serverNIDlg : null ))
			buf.append("Server Subscribe ").append( current.serverNIDlg.getInfo( useCheckPoint  &&  checkpoint != null ? checkpoint.serverNIDlg : null )).append('\n');
		return buf.toString();
	}

	/**
	 * Getting log as string, if log has any contents.
	 * Can be called from other classes.
	 */
	public static String getLogReport() {
		StringBuilder buf = new StringBuilder();
		boolean updated[] = new boolean[1];
		// Uses `previous` as the baseline, so each periodic report shows only what changed since
		// the last one.
		String info = getSendReceiveCounters( previous, updated );
		if( updated[0] == true )
			buf.append(info).append('\n');
		for( SipMethod method : SipMethod.values() ) {
			TransactionStatistics ts, prevTs;
			ts = current.getTrnStatistics( true, method, false );
			if( ts != null ) {
				prevTs = null;
				if( previous != null )
					prevTs = previous.getTrnStatistics( true, method, false );
				if( ts.wasUpdate(prevTs) ) {
					buf.append("CLIENT ").append(method.name()).append(' ');
					buf.append( ts.getInfo( true, prevTs ));
					buf.append('\n');
				}
			}
			ts = current.getTrnStatistics( false, method, false );
			if( ts != null ) {
				prevTs = null;
				if( previous != null )
					prevTs = previous.getTrnStatistics( false, method, false );
				if( ts.wasUpdate(prevTs) ) {
					buf.append("SERVER ").append(method.name()).append(' ');
					buf.append( ts.getInfo( true, prevTs ));
					buf.append('\n');
				}
			}
		}		// for SipMethod
		if( current.clientInvDlg.wasUpdate( previous != null ? previous.clientInvDlg : null )) {
			buf.append("CLIENT INVITE DIALOG ").append( current.clientInvDlg.getInfo( previous != null ? previous.clientInvDlg : null )).append('\n');
		}
		if( current.serverInvDlg.wasUpdate( previous != null ? previous.serverInvDlg : null )) {
			buf.append("SERVER INVITE DIALOG ").append( current.serverInvDlg.getInfo( previous != null ? previous.serverInvDlg : null )).append('\n');
		}
		if( current.clientNIDlg.wasUpdate( previous != null ? previous.clientNIDlg : null )) {
			buf.append("CLIENT SUBSCRIBE DIALOG ").append( current.clientNIDlg.getInfo( previous != null ? previous.clientNIDlg : null )).append('\n');
		}
		if( current.serverNIDlg.wasUpdate( previous != null ? previous.serverNIDlg : null )) {
			buf.append("SERVER SUBSCRIBE DIALOG ").append( current.serverNIDlg.getInfo( previous != null ? previous.serverNIDlg : null )).append('\n');
		}
		// Catching `Throwable` keeps one failing logger from aborting the report; its exception
		// text is written in place of its output.
		for( Object userLogger : userLoggers )
			try {
				String userLog = userLogger.toString();
				if( userLog != null )
					buf.append( userLog ).append('\n');
			} catch( Throwable e ) {
				buf.append("user logger exception "+e+"\n");
			}
		// Returns null when no counter changed and no logger produced output, so callers can skip
		// printing.
		return buf.length() == 0 ? null : "passed " + getTimeIntervalStr(startLogTimestamp)+"\n"+ buf.toString();
	}

	/*
	 * Process timer event, it repeats every 'interval milliseconds'.
	 * logPrint() print log and information - all that are updated from last logPrint().
	 */
	static void logPrint() {
		// The report is built only when DEBUG logging is on for this tag, but `savePrevious` below
		// runs either way, so the baseline moves forward even when nothing is printed.
		if ( Log.isLoggable(TAG, Log.DEBUG) ) {
			String log = getLogReport();
			if( log != null ) {
				Log.d( TAG, log );
			}
		}
		savePrevious();										// next report shows changes since this one
	}
}
