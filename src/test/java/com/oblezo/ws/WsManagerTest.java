/*
 * Runs WsManager against the Provider's local CMS and ARS servers under HessianTestRunner. Before
 * each test both servers start on free ports, WsManager is initialised against the CMS with a
 * placeholder user identifier, and a token must be present. After each test the provider stops.
 * The tests check how getInfo reports a newer or critical client version and the ARS address. They
 * also check that combinedLogin returns the SIP account the ARS associated with a device, or null
 * with an error code for an unknown user.
 */
package com.oblezo.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsaren.ars.ArsManager;
import com.dalsaren.ars.data.AssociationData;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.ars.data.DeviceInfo;
import com.dalsaren.stubs.Provider;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SipConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HessianTestRunner.class)
public class WsManagerTest {

	private final Provider provider = new Provider();
	/**
	 * Setup repeats init and setUniqueUserIdentifier before every test, so each test starts from
	 * the current servers' URLs.
	 */
	private final WsManager ws = WsManager.getInstance();

	@Before
	public void startServers() throws Exception {
		// Port 0 means a free ephemeral port, so parallel or repeated runs do not clash.
		provider.cms.start(0);
		provider.ars.start(0);
		// the start flow: init, token, info (the app's version name is 1.0.0)
		ws.init(provider.cms.getUrl(), RuntimeEnvironment.getApplication());
		// A placeholder identifier, used before any association exists.
		ws.setUniqueUserIdentifier("unknown");
		assertNotNull(ws.getToken());
	}

	@After
	public void stopServers() {
		// Stopping the servers frees their ports and threads between tests.
		provider.stop();
	}

	@Test
	public void getInfoReportsUpdatesAndTheArsAddress() {
		// With the provider's starting state, no update is offered.
		ClientInfoResultWrapper cirw = ws.getInfo();
		assertFalse(cirw.isUa());
		// Au carries the ARS base URL; the login test uses it to point ArsManager at the ARS.
		assertEquals(provider.getArsUrl(), cirw.getAu());

		// 1.0.1 is newer than the app's 1.0.0, so an update is available but not critical.
		provider.setLatestClientVersion("1.0.1");
		cirw = ws.getInfo();
		assertTrue(cirw.isUa());
		assertFalse(cirw.isCu());
		assertEquals(provider.getUpdateLink(), cirw.getUl());

		// The critical flag makes Cu true as well, while Ua stays true.
		provider.setCriticalUpdate(true);
		cirw = ws.getInfo();
		assertTrue(cirw.isUa() && cirw.isCu());
	}

	@Test
	public void combinedLoginGivesTheSipAccountOfTheAssociatedUser() throws Exception {
		// The SIP port and transport are set before association, because the ARS puts the port
		// into the credentials it returns.
		provider.setSipPort(5070);
		provider.setSipTransport(TransportType.TCP);
		provider.createAccount("2001", provider.getTosVersion());
		// The ARS URL is taken from getInfo rather than from the provider, so the test follows the
		// address the CMS reports.
		ArsManager.getInstance().setBaseUrl(ws.getInfo().getAu());
		Credentials cred = ArsManager.getInstance().associateUserToDevice(new AssociationData("1.0",
				new DeviceInfo("012345678", "Android", "robolectric", null, "carrier", null, "35", "1.0.0"), "2001", "FB"));

		// The unique identifier value from the ARS credentials ties the CMS login to the
		// associated user.
		ws.setUniqueUserIdentifier(cred.getUniqueIdentifierValue());
		SipConfiguration sc = ws.combinedLogin().getAcc().getSc();
		assertEquals("127.0.0.1", sc.getSsa());
		assertEquals(5070, sc.getSsp());
		assertEquals(TransportType.TCP, sc.getSst());
		assertEquals(cred.getUser(), sc.getUn());
		assertEquals(cred.getPassword(), sc.getAp());
		assertEquals(provider.getSipDomain(), sc.getDn());

		// "cms-unknown" matches no user, so combinedLogin gives null and keeps the CMS error code.
		ws.setUniqueUserIdentifier("cms-unknown");
		assertNull(ws.combinedLogin());
		assertEquals("ws.login.failure.userDoesNotExist", ws.getLastErrorFromCMS());
	}
}
