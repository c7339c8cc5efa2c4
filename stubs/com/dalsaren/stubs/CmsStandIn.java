/*
 * Stand-in for the provider's CMS (distribution server), the Hessian server that com.oblezo.ws.WsManager
 * talks to, on 127.0.0.1 under <base> = http://127.0.0.1:<port>/cms, through hessian's own HessianSkeleton
 * over the app's v4 classes:
 *   <base>/DistributionHessianClientTokenServiceV4  getToken: issues an authorization token
 *   <base>/DistributionHessianClientServiceV4       getInfo: update available (critical when so set) when the
 *                                                   client's version is below the latest, and the ARS URL;
 *                                                   combinedLogin: the SIP account of the user the ARS
 *                                                   associated, USER_DOES_NOT_EXIST for any other uid
 * A request whose authorization token was not issued here, or whose client token does not match it
 * (DistributionServerUtils.getAuthValue over the uid), gets AUTHORIZATION_REQUIRED with a fresh token.
 * Answers are computed from the request and the shared Provider state.
 */
package com.dalsaren.stubs;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.oblezo.ws.WsException;
import com.oblezo.ws.hostlynx.services.distribution.DistributionServerUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.AdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CmsStandIn {

    /** The distribution service as served here: one combinedLogin only, so Hessian's dispatch by name is unambiguous. */
    public interface DistributionService {
        ClientInfoResultWrapper getInfo(MobileDeviceRequestParams params);

        CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params);
    }

    private final Provider provider;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong tokenCounter = new AtomicLong();
    private SerializerFactory serializerFactory;
    private HttpServer server;

    CmsStandIn(Provider provider) {
        this.provider = provider;
    }

    /** Starts serving on 127.0.0.1 at the given port (0 = ephemeral) and returns the port. */
    public int start(int port) throws IOException {
        serializerFactory = new SerializerFactory(CmsStandIn.class.getClassLoader());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DistributionHessianClientTokenService tokenService = this::getToken;
        HessianSkeleton token = new HessianSkeleton(tokenService, DistributionHessianClientTokenService.class);
        HessianSkeleton distribution = new HessianSkeleton(new DistributionService() {
            public ClientInfoResultWrapper getInfo(MobileDeviceRequestParams params) {
                return CmsStandIn.this.getInfo(params);
            }

            public CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params) {
                return CmsStandIn.this.combinedLogin(params);
            }
        }, DistributionService.class);
        server.createContext("/cms/DistributionHessianClientTokenServiceV4", ex -> serve(ex, token));
        server.createContext("/cms/DistributionHessianClientServiceV4", ex -> serve(ex, distribution));
        server.start();
        return server.getAddress().getPort();
    }

    /** The base URL to give WsManager.init. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cms";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange ex, HessianSkeleton skeleton) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            skeleton.invoke(in, reply, serializerFactory);
        } catch (Exception e) {
            status = 500;
            reply.reset();
            reply.write(String.valueOf(e).getBytes());
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "x-application/hessian" : "text/plain");
        ex.sendResponseHeaders(status, reply.size());
        try (OutputStream out = ex.getResponseBody()) {
            reply.writeTo(out);
        }
    }

    private String issueToken() {
        String token = "t-" + tokenCounter.incrementAndGet();
        issuedTokens.add(token);
        return token;
    }

    /** Whether the request carries a token issued here and the client token computed from it (over the uid, af 0). */
    private boolean authorized(MobileDeviceRequestParams p) {
        try {
            return p.getAt() != null && issuedTokens.contains(p.getAt())
                    && DistributionServerUtils.getAuthValue(p.getAt(), p.getUid()).equals(p.getCt());
        } catch (WsException e) {
            return false;
        }
    }

    private boolean updateAvailable(MobileDeviceRequestParams p) {
        MobileDeviceInfo mdi = p.getMdi();
        String version = mdi.getVmj() + "." + mdi.getVmn() + "." + mdi.getVpt();
        return Provider.compareVersions(version, provider.getLatestClientVersion()) < 0;
    }

    TokenResultWrapper getToken() {
        TokenResultWrapper trw = new TokenResultWrapper(issueToken());
        trw.setAf(0);
        trw.setOr(true);
        trw.setFr(OperationFailureReasons.NONE);
        return trw;
    }

    ClientInfoResultWrapper getInfo(MobileDeviceRequestParams p) {
        ClientInfoResultWrapper cirw = new ClientInfoResultWrapper(issueToken());
        if (!authorized(p)) {
            cirw.setFr(OperationFailureReasons.AUTHORIZATION_REQUIRED);
            return cirw;
        }
        boolean ua = updateAvailable(p);
        cirw.setOr(true);
        cirw.setFr(OperationFailureReasons.NONE);
        cirw.setUa(ua);
        cirw.setCu(ua && provider.isCriticalUpdate());
        cirw.setUl(ua ? provider.getUpdateLink() : null);
        cirw.setAu(provider.getArsUrl());
        return cirw;
    }

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams p) {
        CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper(issueToken());
        if (!authorized(p)) {
            clrw.setFr(OperationFailureReasons.AUTHORIZATION_REQUIRED);
            return clrw;
        }
        Provider.Account account = provider.accountByUid(p.getUid());
        if (account == null || !account.associated) {
            clrw.setFr(OperationFailureReasons.USER_DOES_NOT_EXIST);
            return clrw;
        }
        boolean ua = updateAvailable(p);
        clrw.setOr(true);
        clrw.setFr(OperationFailureReasons.NONE);
        clrw.setUa(ua);
        clrw.setCu(ua && provider.isCriticalUpdate());
        clrw.setUl(ua ? provider.getUpdateLink() : null);
        clrw.setUn(p.getUid());

        SipConfiguration sc = new SipConfiguration();
        sc.setSsa("127.0.0.1");
        sc.setSsp(provider.getSipPort());
        sc.setSst(provider.getSipTransport());
        sc.setUn(account.sipUser);
        sc.setAn(account.sipUser);
        sc.setAp(account.sipPassword);
        sc.setDn(provider.getSipDomain());
        sc.setRe(3600);
        AdditionalClientConfiguration acc = new AdditionalClientConfiguration();
        acc.setSc(sc);
        clrw.setAcc(acc);
        return clrw;
    }
}
