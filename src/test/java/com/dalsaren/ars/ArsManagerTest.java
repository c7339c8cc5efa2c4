/*
 * Tests ArsManager against a local Provider whose ARS server is started before each test and
 * stopped after it, with the manager pointed at that server. The tests follow the sign-up path:
 * terms are fetched per locale, a device is associated with a user only once that user has an
 * account that accepted the current terms, and the returned credentials must match the provider's
 * account and SIP port. Each refusal is checked by the HTTP status that ArsException carries.
 */
package com.dalsaren.ars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaren.ars.data.AccountData;
import com.dalsaren.ars.data.AssociationData;
import com.dalsaren.ars.data.Credentials;
import com.dalsaren.ars.data.DeviceInfo;
import com.dalsaren.ars.data.FbUserInfo;
import com.dalsaren.ars.data.TermsOfService;
import com.dalsaren.ars.data.TosData;
import com.dalsaren.ars.data.UserTermsOfService;
import com.dalsaren.stubs.Provider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// ARS needs nothing of the app: a plain Application will do
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArsManagerTest {

	private final Provider provider = new Provider();
	/**
	 * Because this comes from getInstance() and may outlive a single test, startArs sets its base
	 * URL again before every test.
	 */
	private final ArsInterface ars = ArsManager.getInstance();

	@Before
	public void startArs() throws Exception {
		// Set before start so the credentials handed out later carry this port; the first test
		// expects "5070".
		provider.setSipPort(5070);
		provider.ars.start(0);
		ars.setBaseUrl(provider.getArsUrl());
	}

	@After
	public void stopArs() {
		provider.stop();
	}

	/**
	 * Associates one fixed device with the given user id; a refusal surfaces as ArsException with
	 * the server's status, 404 for an unknown user and 403 when the terms are outdated.
	 */
	private Credentials associate(String fbUid) throws ArsException {
		DeviceInfo di = new DeviceInfo("012345678", "Android", "robolectric", null, "carrier", null, "35", "1.0.0");
		return ars.associateUserToDevice(new AssociationData("1.0", di, fbUid, "FB"));
	}

	/**
	 * Fails unless the call throws ArsException; any other outcome, including a normal return,
	 * fails inside assertThrows.
	 */
	private static void assertStatus(int status, ThrowingRunnable call) {
		assertEquals(status, assertThrows(ArsException.class, call).getHttpStatusCode());
	}

	@Test
	public void newUserReadsTosCreatesAccountAndGetsCredentials() throws Exception {
		TermsOfService en = ars.getTos(new TosData("1.0", null, "EN_US"));
		TermsOfService es = ars.getTos(new TosData("1.0", null, "ES_US"));
		assertEquals("1.0", en.getVersion());
		assertEquals("1.0", es.getVersion());
		assertStatus(404, () -> ars.getTos(new TosData("1.0", null, "FR_FR")));

		// Association fails with 404 while no account exists; it succeeds once the account has
		// accepted the version just read.
		assertStatus(404, () -> associate("1001"));
		ars.createAccountUser(new AccountData("1.0", "1001", en.getVersion(), "key", "app", "1.0.0", "EN_US", null,
				new FbUserInfo("sessionKey", "sessionSecret", "1001")));
		Credentials cred = associate("1001");

		Provider.Account account = provider.account("1001");
		assertEquals(account.uid, cred.getUniqueIdentifierValue());
		assertEquals(account.sipUser, cred.getUser());
		assertEquals(account.sipPassword, cred.getPassword());
		assertEquals("127.0.0.1", cred.getProxy());
		assertEquals("5070", cred.getPort());

		// the start activity reads these keys from what the data classes save
		SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences("Account1001", Context.MODE_PRIVATE);
		cred.saveToPreferences(sp);
		en.saveToPreferences(sp);
		assertEquals(account.sipUser, sp.getString("user", null));
		assertEquals("1.0", sp.getString("tosVersion", null));
	}

	@Test
	public void bumpedTermsMustBeAcceptedBeforeAssociating() throws Exception {
		// The account accepted 1.0, then the server moves to 1.1, so association is refused with
		// 403 until setUserTos accepts 1.1.
		provider.createAccount("1002", "1.0");
		provider.setTosVersion("1.1");

		assertStatus(403, () -> associate("1002"));
		// The request still names 1.0, yet the answer carries the server's current version, 1.1.
		TermsOfService tos = ars.getTos(new TosData("1.0", null, "EN_US"));
		assertEquals("1.1", tos.getVersion());
		ars.setUserTos(new UserTermsOfService("1.0", "1002", tos.getVersion(), "key", "app", "1.0.0", "EN_US", null,
				"1002", "FB"));
		assertEquals(provider.account("1002").uid, associate("1002").getUniqueIdentifierValue());

		// Accepting terms for a user who has no account is 404.
		assertStatus(404, () -> ars.setUserTos(new UserTermsOfService("1.0", "1003", "1.1", "key", "app", "1.0.0",
				"EN_US", null, "1003", "FB")));
	}
}
