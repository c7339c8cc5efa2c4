/*
 * Carries the outcome of a keep-alive exchange as plain Serializable state: a success flag, a
 * failure reason, two tokens and a list of client messages. An instance starts either empty or
 * with only the authorization token set. The message list is built lazily by addMessage, so it
 * stays null until a message is added or a list is set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KeepAliveResultWrapper implements Serializable {
    private List<ClientMessage> messages;

    private String authorizationToken;

    private String serverToken;

    /**
     * Defaults to false until setOperationResult is called; failureReason likewise stays null
     * until it is set.
     */
    private boolean operationResult;

    private OperationFailureReasons failureReason;


    public KeepAliveResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }


    public KeepAliveResultWrapper() {
    }


    public List<ClientMessage> getMessages() {
        return messages;
    }


    /**
     * Package-private. Creates an ArrayList on first use; otherwise appends to whatever list
     * setMessages last supplied, so the caller's own list grows.
     */
    void addMessage(ClientMessage clientMessage) {
        if (messages == null) {
            messages = new ArrayList<ClientMessage>();
        }

        messages.add(clientMessage);
    }


    public void setMessages(List<ClientMessage> messages) {
        this.messages = messages;
    }


    public String getAuthorizationToken() {
        return authorizationToken;
    }


    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }


    public String getServerToken() {
        return serverToken;
    }


    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }


    public boolean isOperationResult() {
        return operationResult;
    }


    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }


    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }


    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }
}
