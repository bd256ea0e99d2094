/*
 * Application-scoped holder for the issuer string injected from the idpIssuer resource.
 */
package se.pelrabex.mt.web.injection;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class IdpIssuer {

    @Resource(lookup = "idpIssuer")
    private String issuer;

    public String getIssuer() {
        return issuer;
    }
}
