package com.dalsaren.fbphone.servercommunication;

/**
 * Possible results for REST API requests at the servers.
 */
public enum CommResult {
    SUCCESS,
    ERROR_CODE_403,
    ERROR_CODE_404,
    ERROR_CODE_500,
    FAILURE
}
