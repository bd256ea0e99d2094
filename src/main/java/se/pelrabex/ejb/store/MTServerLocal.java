/*
 * Local EJB view of both public keys; null means an empty resource.
 */
package se.pelrabex.ejb.store;

import java.security.PublicKey;

import javax.ejb.Local;

@Local
public interface MTServerLocal {

    PublicKey getServerPublicKey();

    PublicKey getIdpPublicKey();
}
