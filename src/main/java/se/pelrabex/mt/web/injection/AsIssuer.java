/*
 * Application-scoped holder for the issuer string bound to the asIssuer resource.
 */
package se.pelrabex.mt.web.injection;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class AsIssuer {

    @Resource(lookup = "asIssuer")
    private String issuer;

    public String getIssuer() {
        return issuer;
    }
}
