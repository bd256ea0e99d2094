/*
 * Validates bearer JWT credentials for the container's security layer. validate first checks the
 * token against the server public key and the AS issuer. If that key is null or parsing throws a
 * JwtException, it checks the token again against the IDP key and issuer. The first path copies
 * profile claims into the HTTP session and grants USER, plus ADMIN when content-admin is "true".
 * The fallback grants only CONFIG, and only to login names listed in the configAccounts resource.
 */
package se.pelrabex.mt.web.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.security.enterprise.credential.Credential;
import javax.security.enterprise.identitystore.CredentialValidationResult;
import javax.security.enterprise.identitystore.IdentityStore;
import javax.servlet.http.HttpServletRequest;

import se.pelrabex.ejb.store.MTServerLocal;
import se.pelrabex.mt.web.auth.credentials.JWTCredential;
import se.pelrabex.mt.web.injection.AsIssuer;
import se.pelrabex.mt.web.injection.IdpIssuer;

@ApplicationScoped
public class BearerAuthenticationStore implements IdentityStore {

    @Inject
    private MTServerLocal serverBean;

    @Inject
    private AsIssuer as;

    @Inject
    private IdpIssuer idp;

    @Inject
    private Logger LOG;

    @Inject
    private HttpServletRequest httpRequest;

    @Resource(lookup = "configAccounts")
    private String configAccountProperty;

    private Set<String> configAccounts;

    @PostConstruct
    public void init() {
        // A null property is treated like an empty string. Entries are not trimmed, so "a, b"
        // stores " b". Set.of throws IllegalArgumentException if a name repeats, which fails
        // initialization.
        configAccounts = Set.of(Objects.toString(configAccountProperty, "").split(","));
    }

    @Override
    public CredentialValidationResult validate(Credential credentialIn) {
        // Any other credential type gets NOT_VALIDATED_RESULT, which lets other identity stores
        // handle it instead of rejecting it.
        if (credentialIn instanceof JWTCredential) {
            String token = ((JWTCredential) credentialIn).getToken();
            if (token == null) {
                return invalid("Received null token.");
            }
            TokenValidation tokenValidation = validateToken(token);
            // This is reached only when both the server-key path and the IDP fallback failed.
            if (!tokenValidation.valid) {
                return invalid("Token is not valid");
            }
            String claimedUserId = tokenValidation.userId;
            // A token can pass signature and issuer checks yet carry no subject claim; such
            // callers are rejected.
            if (claimedUserId == null) {
                return invalid("Token is not valid");
            }
            return new CredentialValidationResult(claimedUserId, tokenValidation.groups);
        } else {
            return CredentialValidationResult.NOT_VALIDATED_RESULT;
        }
    }

    @Override
    public Set<String> getCallerGroups(CredentialValidationResult validationResult) {
        if (validationResult == null) {
            LOG.severe("The validation result is null, cannot get caller groups.");
            return Collections.emptySet();
        } else {
            return validationResult.getCallerGroups();
        }
    }

    @Override
    public Set<ValidationType> validationTypes() {
        // PROVIDE_GROUPS is declared, so the container also calls getCallerGroups, which returns
        // the groups already placed in the validation result.
        return Set.of(ValidationType.VALIDATE, ValidationType.PROVIDE_GROUPS);
    }

    @Override
    public int priority() {
        // Under the security API, stores with a lower priority value are consulted first.
        return 10;
    }

    private CredentialValidationResult invalid(String message, Object... params) {
        // Only the message is logged; the returned INVALID_RESULT tells the container the
        // credential was rejected.
        LOG.log(Level.SEVERE, message);
        return CredentialValidationResult.INVALID_RESULT;
    }

    private TokenValidation validateToken(String token) {
        // A null server key skips the AS path entirely, so only IDP-issued tokens can succeed.
        PublicKey serverKey = serverBean.getServerPublicKey();
        if (serverKey == null) {
            return validateStaticAccounts(token);
        }
        try {
            // requireIssuer makes a token from another issuer throw a JwtException, which sends it
            // to the IDP fallback below.
            Jws<Claims> claims = Jwts.parser().requireIssuer(as.getIssuer())
                    .setSigningKey(serverKey).parseClaimsJws(token);

            String userId = claims.getBody().getSubject();
            String email = (String) claims.getBody().get("login-name");
            Object contentAdmin = claims.getBody().get("content-admin");
            // Only the exact string "true" counts. A JSON boolean claim arrives as Boolean.TRUE,
            // and "true".equals(Boolean.TRUE) is false.
            boolean manageRepos = "true".equals(claims.getBody().get("manage-repositories"));
            boolean acceptDrafts = "true".equals(claims.getBody().get("accept-drafts"));
            String firstName = (String) claims.getBody().get("user-first-name");
            String lastName = (String) claims.getBody().get("user-last-name");
            String groupList = (String) claims.getBody().get("groups");
            Set<String> groups = new HashSet<>();
            // Every token accepted on this path gets USER, whatever its claims.
            groups.add("USER");
            if ("true".equals(contentAdmin)) {
                groups.add("ADMIN");
            }
            // getSession() creates a session if none exists, so every successful AS validation
            // leaves these attributes in a session.
            httpRequest.getSession().setAttribute("user.email", email);
            httpRequest.getSession().setAttribute("user.accept-drafts", acceptDrafts);
            httpRequest.getSession().setAttribute("user.manage-repos", manageRepos);
            httpRequest.getSession().setAttribute("user.first-name", firstName);
            httpRequest.getSession().setAttribute("user.last-name", lastName);
            httpRequest.getSession().setAttribute("user.groups", groupList);
            return new TokenValidation(true, userId, groups);
        } catch (JwtException ex) {
            return validateStaticAccounts(token);
        }
    }

    // Tokens issued by the IDP; login names listed in configAccounts get the CONFIG group.
    private TokenValidation validateStaticAccounts(String token) {
        try {
            Jws<Claims> claims = Jwts.parser().requireIssuer(idp.getIssuer())
                    .setSigningKey(serverBean.getIdpPublicKey()).parseClaimsJws(token);
            String userId = claims.getBody().getSubject();
            String loginName = (String) claims.getBody().get("login-name");
            Set<String> groups = new HashSet<>();
            // IDP tokens never receive USER or ADMIN; without a listed login name the group set
            // stays empty, yet the token is still valid.
            if (loginName != null && configAccounts.contains(loginName)) {
                groups.add("CONFIG");
            }
            return new TokenValidation(true, userId, groups);
        } catch (JwtException ex) {
            // The no-argument constructor marks the token invalid with a null user id.
            return new TokenValidation();
        }
    }

    private static final class TokenValidation {

        private final boolean valid;

        private final String userId;

        private final Set<String> groups;

        public TokenValidation() {
            this.valid = false;
            this.userId = null;
            this.groups = new HashSet<>();
        }

        public TokenValidation(boolean valid, String userId, Set<String> groups) {
            this.valid = valid;
            this.userId = userId;
            // A null group set is replaced with an immutable empty set, so callers never see null.
            this.groups = groups == null ? Collections.emptySet() : groups;
        }
    }
}
