package com.oblezo.sip.stack;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransactionId;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionId;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.CoreInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * User Agent Core. Should parse the messages and map them to dialogs. Should
 * generate in-dialog failures for the messages came from transport layter.
 * Incoming out-dialog messages are routed to the proper extension.
 */
@SuppressWarnings("unchecked")
class UACore implements CoreInterface {

	private static final String TAG = "UACore";
	private static boolean log = false;
	private static String[] knownMethod = { "INVITE", "ACK", "BYE", "OPTIONS", "REGISTER", "SUBSCRIBE", "NOTIFY",
			"INFO", "PRACK", "REFER" };

	private Map<String, TransactionServerInterface> transactionServerTable;
	private Map<String, RequestServerInterface[]> requestServerTable;

	SipHeader allowHeader;

	private Map dialogsTable;

	UACore() throws SipException {
		this.transactionServerTable = new HashMap<String, TransactionServerInterface>();
		this.requestServerTable = new HashMap<String, RequestServerInterface[]>();
		// This is the same map object as DialogManager.dialogsTable, and lookups lock on it.
		this.dialogsTable = DialogManager.dialogsTable;

		// initializing of the servers who register for transaction
		for (int i = 0; i < SipConfiguration.getTransactionServerNumber(); i++) {
			String[] args = SipConfiguration.getTransactionServer(i);
			TransactionServerInterface transactionServer;
			try {
				Class<?> transactionServerClass = Class.forName(args[0]);
				// newInstance needs a public no-argument constructor. A class that does not
				// implement the interface fails the cast, which the Throwable branch reports as an
				// instantiation exception.
				transactionServer = (TransactionServerInterface) transactionServerClass.newInstance();
			} catch (ClassNotFoundException e) {
				throw new SipException("class not found", e);
			} catch (Throwable e) {
				throw new SipException("instantiation exception", e);
			}
			// Each entry is the class name followed by at least one method name. Any bad entry
			// aborts the whole constructor.
			if (args.length <= 1) {
				throw new SipException("No methods set for transaction server:" + args[0]);
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 1; j < args.length; j++) {
				String methodName = args[j];
				addTransactionServer(methodName, transactionServer); // throws
																		// SipException
																		// in
																		// case
																		// of
																		// error
				sb.append(j != 1 ? "," : "").append(methodName);
			}
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "transaction server:" + args[0] + " " + sb.toString());
			}
		}

		// initializing of the servers who register for request
		for (int i = 0; i < SipConfiguration.getRequestServerNumber(); i++) {
			String[] args = SipConfiguration.getRequestServer(i);
			RequestServerInterface requestServer;
			try {
				Class<?> requestServerClass = Class.forName(args[0]);
				requestServer = (RequestServerInterface) requestServerClass.newInstance();
			} catch (ClassNotFoundException e) {
				throw new SipException("class not found", e);
			} catch (Throwable e) {
				throw new SipException("instantiation exception", e);
			}
			if (args.length <= 1) {
				throw new SipException("No methods set for request server:" + args[0]);
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 1; j < args.length; j++) {
				String methodName = args[j];
				addRequestServer(methodName, requestServer); // throws
																// SipException
																// in case of
																// error
				sb.append(j != 1 ? "," : "").append(methodName);
			}
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "request server:" + args[0] + " " + sb.toString());
			}
		}
		buildAllowHeader();
	}

	public void addTransactionServer(String methodName, TransactionServerInterface transactionsServer)
			throws SipException {
		// Only one transaction server may own a method; a second registration throws and leaves
		// the first in place.
		TransactionServerInterface server = this.transactionServerTable.get(methodName);
		if (server != null) {
			throw new SipException(methodName + " is already associated with:" + server.getClass().getName());
		}
		this.transactionServerTable.put(methodName, transactionsServer);
	}

	public void removeTransactionServer(String methodName) {
		this.transactionServerTable.remove(methodName);
	}

	public void addRequestServer(String methodName, RequestServerInterface requestServer) throws SipException {
		// several request servers may be registered for the same method

		RequestServerInterface[] prevSrv = requestServerTable.get(methodName);

		RequestServerInterface[] srv;

		if (prevSrv == null) {
			srv = new RequestServerInterface[] { requestServer };
		} else {
			// A new array replaces the old one instead of growing it in place, so an array already
			// read by incomingMessage keeps its contents while it is iterated.
			srv = new RequestServerInterface[prevSrv.length + 1];
			System.arraycopy(prevSrv, 0, srv, 0, prevSrv.length);
			srv[prevSrv.length] = requestServer;
		}

		// put request in the table
		this.requestServerTable.put(methodName, srv);
	}

	public void removeRequestServer(String methodName) {
		// Removes every request server registered for the method, not just one.
		this.requestServerTable.remove(methodName);
	}

	/**
	 * The method should be called whenever a transactionServer or requestServer
	 * is added or removed from UACore
	 */
	public void buildAllowHeader() {
		// Within this class only the constructor calls this, so after an add or remove the caller
		// must rebuild, or 405 responses carry a stale Allow list. A method in both tables is
		// listed twice, and order follows HashMap iteration: transaction table {INVITE} and
		// request table {OPTIONS} give "INVITE,ACK,CANCEL,BYE,OPTIONS".
		StringBuffer sb = new StringBuffer();
		for (String method : this.transactionServerTable.keySet()) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(method);
			if (method.equals("INVITE"))
				sb.append(",ACK,CANCEL,BYE");
		}

		for (String method : this.requestServerTable.keySet()) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(method);
			if (method.equals("INVITE"))
				sb.append(",ACK,CANCEL,BYE");
		}
		allowHeader = new SipHeader("Allow", sb.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.oblezo.sip.stack.transport.CoreInterface#incomingMessage(com
	 * .oblezo.sip.stack.message.SipMessage,
	 * com.oblezo.sip.stack.transport.TransportInfo)
	 */
	public void incomingMessage(SipMessage message, TransportInfo transportInfo) {

		try {
			if (log) {
				Log.d(TAG, "incoming message: " + message.toShortString(false));
			}
			// perform a messageCheck, set properties.
			message.messageCheck();

			// Order matters: an existing transaction wins, then an unmatched CANCEL, then a
			// dialog. Only a request matching none of them reaches the request and transaction
			// servers.
			Transaction transaction = TransactionManager.searchTransaction(message);
			if (transaction != null) {
				// found a transaction for this message
				if (log)
					Log.d(TAG, "call incomingMessage(), for transaction:" + transaction);
				transaction.incomingMessage(message, transportInfo);
			} else if (message.isRequest() && ((SipRequest) message).getMethod().equals("CANCEL")) {
				// A CANCEL without its own transaction is handed to the
				// transaction manager
				TransactionManager.addCancelTransaction((SipRequest) message, transportInfo);
			} else { // Not related to any transaction key - check dialog
				DialogId dialogId = new DialogId(message, true, Dialog.getIncomingRequestForking());
				AbstractDialog dialog;
				synchronized (dialogsTable) {
					dialog = (AbstractDialog) dialogsTable.get(dialogId);
				}
				if (dialog != null) {
					if (log)
						Log.d(TAG, "call incomingMessage() for dialog:" + dialog);
					dialog.incomingMessage(message, transportInfo);
				} else {
					if (log)
						Log.d(TAG, "Dialog not found for incoming message, message dialogId=" + dialogId + "\n"
								+ DialogManager.dialogsTableToString());
					// Responses cannot be answered, so an unmatched one is dropped. With log off
					// it is dropped silently.
					if (message.isResponse()) { // Response: Can't answer for
												// responses
						if (log) {
							StringBuffer sb = new StringBuffer();
							sb.append("----- drop response, because there no transaction/dialog for it------\n");
							sb.append("Response:").append(message.toString()).append("\n\n");
							sb.append("ClientTransactionId:").append(ClientTransactionId.create(message))
									.append("  DialogId:").append(dialogId).append("\n\n");
							sb.append(TransactionManager.transactionsTableToString()).append('\n');
							sb.append(DialogManager.dialogsTableToString()).append('\n');
							Log.d(TAG, sb.toString());
						} else if (log)
							Log.w(TAG, "drop response: " + message.toShortString(true)
									+ " because there no transaction/dialog for it.\n");
					} else {
						// New Request for UAS
						SipRequest request = (SipRequest) message;
						String method = request.getMethod();
						// A BYE with no transaction or dialog gets 481 instead of reaching the
						// servers.
						if (method.equals("BYE")) {
							// Call does not exist, not related transaction or
							// dialog
							if (Log.isLoggable(TAG, Log.DEBUG)) {
								StringBuffer sb = new StringBuffer();
								sb.append(
										"----- send Call/Transaction Does Not Exist for BYE, because there no transaction/dialog for it------\n");
								sb.append("Request:").append(message.toString()).append("\n\n");
								sb.append("ServerTransactionId:").append(ServerTransactionId.create(request))
										.append("  DialogId:").append(dialogId).append("\n\n");
								sb.append(TransactionManager.transactionsTableToString()).append("\n");
								sb.append(DialogManager.dialogsTableToString()).append('\n');
								Log.d(TAG, sb.toString());
							} else if (Log.isLoggable(TAG, Log.WARN))
								Log.w(TAG, "send Call/Transaction Does Not Exist for BYE: " + message.toShortString(true)
										+ " because there no transaction/dialog for it.\n");
							sendResponse(481, "Call/Transaction Does Not Exist", request, transportInfo);

						} else if (request.getMethod().equals("ACK")) {
							if (Log.isLoggable(TAG, Log.DEBUG)) {
								StringBuffer sb = new StringBuffer();
								sb.append(
										"----- drop the ACK, because there no transaction/dialog for it------\n");
								sb.append("Request:").append(message.toString()).append("\n\n");
								sb.append("ServerTransactionId:").append(ServerTransactionId.create(request))
										.append("  DialogId:").append(dialogId).append("\n\n");
								sb.append(TransactionManager.transactionsTableToString()).append('\n');
								sb.append(DialogManager.dialogsTableToString()).append('\n');
								Log.d(TAG, sb.toString());
							} else if (Log.isLoggable(TAG, Log.WARN))
								Log.w(TAG, "---- drop the ACK: " + message.toShortString(true)
										+ " because there no transaction/dialog for it.\n");
						} else {
							// Request does not match current Transaction or
							// Dialog
							// Check if request server exists, if so, it'll take
							// care of this mess
							RequestServerInterface[] requestServer = this.requestServerTable
									.get(request.getMethod());
							if (requestServer != null) {
								for (int i = 0; i < requestServer.length; i++) {
									if (Log.isLoggable(TAG, Log.DEBUG)) {
										Log.d(TAG, "incoming request for request-server, request:\n"
												+ request.toString());
									}
									// Servers are asked in registration order, and the first one
									// returning true ends handling. If all return false, the
									// request falls through to the transaction server below.
									if (requestServer[i].incomingRequest(request, transportInfo)) {
										// The extension replied or took care of
										// this request
										return;
									} else {
										if (Log.isLoggable(TAG, Log.DEBUG)) {
											Log.d(TAG, "The request-server didn't process request:\n"
													+ request.toString());
										}
									}
								}
							}
							// Create a new transaction for this message if there
							// is a server registered in core
							TransactionServerInterface server = this.transactionServerTable
									.get(request.getMethod());
							if (server != null) {
								ServerTransaction serverTransaction;
								if (request.getMethod().equals("INVITE"))
									serverTransaction = new ServerInviteTransaction(request, transportInfo, null);
								else
									serverTransaction = new ServerTransaction(request, transportInfo, null);

								// A non-null result means the same transaction is already
								// registered, such as for a retransmitted request. The request
								// goes to that transaction and the server is not told a second
								// time.
								Transaction existedTransaction = TransactionManager.addTransaction(serverTransaction);
								if (existedTransaction != null) {
									// The transaction already exists, pass the
									// request on to it
									existedTransaction.incomingMessage(request, transportInfo);
								} else {
									if (Log.isLoggable(TAG, Log.DEBUG)) {
										Log.d(TAG, "incoming transaction for transaction-server, request:\n"
												+ request.toString());
									}
									server.incomingTransaction(serverTransaction);
								}

							} else { // Does not find
										// Dialog/Transaction/requestServer/transactionServer
								if (Log.isLoggable(TAG, Log.WARN)) {
									Log.w(TAG, Thread.currentThread().getName()
											+ "***** no server extension for request:*****\n" + request.toString());
								}
								// Methods in knownMethod get 405 with an Allow header; anything
								// else gets 501. CANCEL is absent from the list but never reaches
								// here, as it was handled above.
								if (doesKnowMethod(request.getMethod())) {
									sendResponse(405, "Method Not Allowed", request, transportInfo);
									/*
									 * According to RFC3261 (7.4.1), the UAS
									 * MUST add an Allow header field if it
									 * rejects the request with the 405 Method
									 * Not Allowed code
									 */

								} else {
									sendResponse(501, "Not Implemented", request, transportInfo);
								}
							}
						}
					}// New Request for UAS
				}
			}
		} catch (Throwable e) {
			// Any failure, including one while sending a response, is only logged. Nothing
			// propagates back to the transport caller and no error response is sent.
			Log.e(TAG, Thread.currentThread().getName() + " exception: ", e);
		}
	}

	/**
	 * Should send a response according to the issued request- from the received
	 * request
	 * 
	 * @param responseCode
	 * @param responsePhrase
	 * @param request
	 * @param requestTI
	 */
	void sendResponse(int responseCode, String responsePhrase, SipRequest request, TransportInfo requestTI)
			throws SipException {
		SipResponse response = SipUtil.createResponse(request, responseCode, responsePhrase, null);
		if (responseCode == 405) { // According to RFC3261 (7.4.1)
			response.setHeader(allowHeader);
		}
		response.setVias(request.getVias()); // force the same vias
												// between the request and the
												// response

		if (requestTI.isStream() || Transaction.getUseAlwaisContentLength()) {
			response.forceContentLength();
		}

		TransportInfo viaResponseTI = TransportManager.createResponseTI(request, requestTI);
		TransportManager.sendResponse(response, requestTI, viaResponseTI, 2);
	}

	/**
	 * Verify if we understand the method and can send a proper extension
	 * message.
	 * 
	 * @param method
	 * @return true if the method is one of the known SIP methods
	 */
	private static boolean doesKnowMethod(String method) {
		boolean found = false;

		for (int i = 0; i < knownMethod.length; i++) {
			if (knownMethod[i].equals(method)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
