package com.dalsaren.ars;

import com.dalsaren.ars.data.AccountData;
import com.dalsaren.ars.data.AssociationData;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.ars.data.TosData;
import com.dalsaren.ars.data.UserTermsOfService;

/**
 * This interface exposes the ARS integration API. It
 * includes various ARS integration operations such as user association with a
 * device, creating a user account, setting accepted Terms of Service, etc.
 * 
 * The single implementation instance ({@link ArsManager}) should be
 * referred to only through this interface.
 * 
 * 
 */
public interface ArsInterface {
	
	/**
	 * Set the base URL of ARS server.
	 * The URL is used as in-memory parameter - no need to store it.
	 * @param baseUrl
	 */
	void setBaseUrl(String baseUrl);
	
	/**
	 * According to given {@link TosData} instance, the terms of service to be
	 * applied for this search can be defined.
	 * 
	 * @param tos
	 * @return {@link TermsOfService} object - set all the fields of this object 
	 *         for use in {@link #setUserTos(UserTermsOfService)}
	 * @throws ArsException In case of exception during the operation
	 * 
	 */
	TermsOfService getTos(TosData tos) throws ArsException;

	/**
	 * Update server of user consent for given terms of service.
	 * 
	 * @param userTos
	 *            {@link UserTermsOfService} instance containing user input
	 * @throws ArsException In case of exception during the operation
	 */
	void setUserTos(UserTermsOfService userTos) throws ArsException;
	
	/**
	 * Create a new user account on the ARSServer.
	 * 
	 * @param accountData
	 *            {@link AccountData} object containing user and device information
	 * @throws ArsException In case of exception during the operation
	 */
	void createAccountUser(AccountData accountData) throws ArsException;
	
	/**
	 * Associate a user account with a device.
	 * @param data
	 * 			Association information
	 */
	Credentials associateUserToDevice(AssociationData data) throws ArsException;
}
