/*
 * Holds a raw bearer token string for identity stores; the token may be null.
 */
package se.pelrabex.mt.web.auth.credentials;

import javax.security.enterprise.credential.Credential;

public class JWTCredential implements Credential {

    private final String token;

    public JWTCredential(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
