/*
 * Authenticates each HTTP request from its Authorization bearer token. The token is wrapped in a
 * JWTCredential and passed to the injected IdentityStoreHandler. The result decides whether the
 * container logs the caller in, rejects the request, or leaves it unauthenticated.
 */
package se.pelrabex.mt.web.auth;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.security.enterprise.AuthenticationStatus;
import javax.security.enterprise.authentication.mechanism.http.HttpAuthenticationMechanism;
import javax.security.enterprise.authentication.mechanism.http.HttpMessageContext;
import javax.security.enterprise.identitystore.CredentialValidationResult;
import javax.security.enterprise.identitystore.IdentityStoreHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import se.pelrabex.mt.web.auth.credentials.JWTCredential;

@ApplicationScoped
public class BearerAuthenticationMechanism implements HttpAuthenticationMechanism {

    @Inject
    private IdentityStoreHandler identityStoreHandler;

    @Override
    public AuthenticationStatus validateRequest(HttpServletRequest request, HttpServletResponse response,
            HttpMessageContext context) {
        String header = request.getHeader("Authorization");
        // Without a bearer header the request proceeds unauthenticated rather than being refused.
        if (header == null || !header.startsWith("Bearer")) {
            return context.doNothing();
        }
        String token = header.substring("Bearer".length()).trim();
        // A bare "Bearer" becomes a null token, which the store rejects as INVALID in the test.
        CredentialValidationResult result = identityStoreHandler.validate(new JWTCredential(token.isEmpty() ? null : token));
        if (result.getStatus() == CredentialValidationResult.Status.VALID) {
            return context.notifyContainerAboutLogin(result);
        }
        return context.responseUnauthorized();
    }
}
