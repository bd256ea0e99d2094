/*
 * Supplies the server and identity-provider RSA public keys, read as Base64 strings from container
 * resources, as PublicKey objects. Each getter parses its string anew on every call through
 * toPublicKey, and nothing is cached.
 */
package se.pelrabex.ejb.store;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.annotation.Resource;
import javax.ejb.Singleton;

@Singleton
public class MTServer implements MTServerLocal {

    @Resource(lookup = "serverPublicKey")
    private String serverPublicKey;

    @Resource(lookup = "idpPublicKey")
    private String idpPublicKey;

    @Override
    public PublicKey getServerPublicKey() {
        return toPublicKey(serverPublicKey);
    }

    @Override
    public PublicKey getIdpPublicKey() {
        return toPublicKey(idpPublicKey);
    }

    // Base64 of an RSA key's X.509 encoding; an empty value gives no key.
    private static PublicKey toPublicKey(String value) {
        if (value.isEmpty()) {
            return null;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(value)));
        } catch (GeneralSecurityException ex) {
            // Key spec and algorithm failures become unchecked, so callers need no catch block.
            // Malformed Base64 instead throws IllegalArgumentException from the decoder.
            throw new IllegalStateException(ex);
        }
    }
}
