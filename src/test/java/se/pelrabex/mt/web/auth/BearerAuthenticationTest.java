/*
 * Runs BearerAuthenticationStore and BearerAuthenticationMechanism in a Weld container with
 * resources bound by setup, signing tokens locally with fresh RSA key pairs. The mechanism is
 * tested through a handler that forwards straight to the store, so store rules and HTTP outcomes
 * are checked together.
 */
package se.pelrabex.mt.web.auth;

import static io.jsonwebtoken.SignatureAlgorithm.RS256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.security.enterprise.authentication.mechanism.http.HttpMessageContext;
import javax.security.enterprise.credential.UsernamePasswordCredential;
import javax.security.enterprise.identitystore.CredentialValidationResult;
import javax.security.enterprise.identitystore.CredentialValidationResult.Status;
import javax.security.enterprise.identitystore.IdentityStoreHandler;
import javax.servlet.http.HttpServletRequest;

import org.jboss.weld.junit.MockBean;
import org.jboss.weld.junit5.EnableWeld;
import org.jboss.weld.junit5.WeldInitiator;
import org.jboss.weld.junit5.WeldSetup;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.store.MTServer;
import se.pelrabex.mt.web.auth.credentials.JWTCredential;
import se.pelrabex.mt.web.injection.AsIssuer;
import se.pelrabex.mt.web.injection.IdpIssuer;
import se.pelrabex.mt.web.injection.LoggerProducer;

@EnableWeld
class BearerAuthenticationTest {

    /**
     * AS's public key is bound as serverPublicKey and IDP's as idpPublicKey. OTHER matches
     * neither, so its signatures never verify.
     */
    private static final KeyPair AS = Keys.keyPairFor(RS256), IDP = Keys.keyPairFor(RS256), OTHER = Keys.keyPairFor(RS256);

    /**
     * Deep stubs make getSession() return a mock that can be verified; this same mock is the
     * injected HttpServletRequest bean.
     */
    private final HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);

    @WeldSetup
    public WeldInitiator weld = setup(encode(AS));

    @Inject
    private BearerAuthenticationStore store;

    @Inject
    private BearerAuthenticationMechanism mechanism;

    @Test
    void serverTokenGivesUserAndAdminAndFillsSession() {
        // Subject u1 becomes the principal, content-admin "true" adds ADMIN to USER, and
        // login-name lands in the session as user.email.
        CredentialValidationResult admin = validate(AS, "AS", Map.of("content-admin", "true", "login-name", "a@x"));
        assertEquals("u1", admin.getCallerPrincipal().getName());
        assertEquals(Set.of("USER", "ADMIN"), admin.getCallerGroups());
        verify(request.getSession()).setAttribute("user.email", "a@x");
        // The string "false" gives USER only, so the claim counts by its value, not its presence.
        assertEquals(Set.of("USER"), validate(AS, "AS", Map.of("content-admin", "false")).getCallerGroups());
    }

    @Test
    void idpTokenGivesConfigToListedAccountsOnly() {
        // ops@x is in the bound configAccounts list, so it gets CONFIG alone. Unlisted b@x stays
        // VALID with no groups, and neither touches the session.
        assertEquals(Set.of("CONFIG"), validate(IDP, "IDP", Map.of("login-name", "ops@x")).getCallerGroups());
        CredentialValidationResult unlisted = validate(IDP, "IDP", Map.of("login-name", "b@x"));
        assertEquals(Status.VALID, unlisted.getStatus());
        assertEquals(Set.of(), unlisted.getCallerGroups());
        verify(request, never()).getSession();
    }

    @Test
    void rejectsNullForeignAndMisissuedTokensAndOtherCredentials() {
        // A null token, an OTHER signature under issuer AS, and an AS signature claiming IDP are
        // all INVALID. A password credential is declined as NOT_VALIDATED instead.
        assertEquals(Status.INVALID, store.validate(new JWTCredential(null)).getStatus());
        assertEquals(Status.INVALID, validate(OTHER, "AS", Map.of()).getStatus());
        assertEquals(Status.INVALID, validate(AS, "IDP", Map.of()).getStatus());
        assertEquals(Status.NOT_VALIDATED, store.validate(new UsernamePasswordCredential("u", "p")).getStatus());
        assertEquals(Set.of(), store.getCallerGroups(null));
    }

    @Nested
    class WithoutServerKey {

        /**
         * An empty server key makes MTServer return none, so AS-issued tokens cannot verify while
         * IDP ones still do.
         */
        @WeldSetup
        public WeldInitiator weld = setup("");

        @Test
        void onlyIdpTokensPass() {
            assertEquals(Status.INVALID, validate(AS, "AS", Map.of()).getStatus());
            assertEquals(Status.VALID, validate(IDP, "IDP", Map.of()).getStatus());
        }
    }

    @Test
    void mechanismLogsInValidBearerAndRefusesBadOne() {
        HttpMessageContext context = mock(HttpMessageContext.class);
        // Successive calls see no header, a valid token, then an unverifiable one, and each is
        // expected to map to exactly one context outcome.
        when(request.getHeader("Authorization")).thenReturn(null, "Bearer " + token(AS, "AS", Map.of()), "Bearer x");
        for (int i = 0; i < 3; i++) {
            mechanism.validateRequest(request, null, context);
        }
        verify(context).doNothing();
        verify(context).notifyContainerAboutLogin(argThat(result -> result.getCallerPrincipal().getName().equals("u1")));
        verify(context).responseUnauthorized();
    }

    private WeldInitiator setup(String serverPublicKey) {
        // The lambda reads the store field only when called, after inject(this) has filled it.
        IdentityStoreHandler handler = credential -> store.validate(credential);
        return WeldInitiator.from(BearerAuthenticationStore.class, BearerAuthenticationMechanism.class, MTServer.class,
                AsIssuer.class, IdpIssuer.class, LoggerProducer.class)
                .addBeans(MockBean.of(request, HttpServletRequest.class), MockBean.of(handler, IdentityStoreHandler.class))
                .bindResource("configAccounts", "cfg@x,ops@x").bindResource("asIssuer", "AS").bindResource("idpIssuer", "IDP")
                .bindResource("serverPublicKey", serverPublicKey).bindResource("idpPublicKey", encode(IDP))
                .inject(this).build();
    }

    private CredentialValidationResult validate(KeyPair keys, String issuer, Map<String, Object> claims) {
        return store.validate(new JWTCredential(token(keys, issuer, claims)));
    }

    private static String token(KeyPair keys, String issuer, Map<String, Object> claims) {
        // Every token has subject u1; signWith chooses the algorithm from the private key.
        return Jwts.builder().addClaims(claims).setIssuer(issuer).setSubject("u1").signWith(keys.getPrivate()).compact();
    }

    private static String encode(KeyPair keys) {
        // X.509 public key bytes in Base64, the form toPublicKey parses.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }
}
