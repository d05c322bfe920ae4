/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.Gost2814789EncryptedKey;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.Certificate;

/**
 * A KeyTransRecipientInfo (RFC 5652 6.2.1) by issuer and serial number, whose encrypted key is a
 * GostR3410-KeyTransport (RFC 4490 5.2) with the encryption parameter set E-A.
 */
public class KeyTransRecipientInfo {
    final org.bouncycastle.asn1.cms.KeyTransRecipientInfo info;
    private final IssuerAndSerialNumber id;
    private final GostR3410KeyTransport transport;

    /**
     * For the recipient's certificate: wrappedKey = encrypted key (32 bytes) || MAC (4 bytes), the
     * ephemeral public key value (64 bytes) is on the curve of the certificate's key.
     */
    public KeyTransRecipientInfo(Certificate recipient, byte[] wrappedKey, byte[] ephemeralPublicKey, byte[] ukm)
            throws Asn1Exception {
        try {
            org.bouncycastle.asn1.x509.Certificate cert = bc(recipient);
            AlgorithmIdentifier keyAlgorithm = cert.getSubjectPublicKeyInfo().getAlgorithm();
            id = new IssuerAndSerialNumber(cert);
            transport = new GostR3410KeyTransport(
                    new Gost2814789EncryptedKey(Arrays.copyOf(wrappedKey, 32), Arrays.copyOfRange(wrappedKey, 32, 36)),
                    new GostR3410TransportParameters(CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet,
                            new SubjectPublicKeyInfo(keyAlgorithm, new DEROctetString(ephemeralPublicKey)), ukm));
            info = new org.bouncycastle.asn1.cms.KeyTransRecipientInfo(new RecipientIdentifier(id), keyAlgorithm,
                    new DEROctetString(transport));
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверные данные получателя: " + e.getMessage());
        }
    }

    /** Reads one; RuntimeException when it is not by issuer and serial or holds no GOST key transport. */
    KeyTransRecipientInfo(org.bouncycastle.asn1.cms.KeyTransRecipientInfo info) {
        this.info = info;
        this.id = IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId());
        this.transport = GostR3410KeyTransport.getInstance(info.getEncryptedKey().getOctets());
    }

    private static org.bouncycastle.asn1.x509.Certificate bc(Certificate cert) throws Asn1Exception {
        return org.bouncycastle.asn1.x509.Certificate.getInstance(cert.asn1Encode());
    }

    /** True when this recipient is the certificate's (same issuer and serial number). */
    public boolean isFor(Certificate recipient) throws Asn1Exception {
        return id.equals(new IssuerAndSerialNumber(bc(recipient)));
    }

    /** Encrypted key (32 bytes) || MAC (4 bytes). */
    public byte[] getWrappedKey() {
        Gost2814789EncryptedKey key = transport.getSessionEncryptedKey();
        return org.bouncycastle.util.Arrays.concatenate(key.getEncryptedKey(), key.getMacKey());
    }

    /** The ephemeral public key value (64 bytes, x||y little-endian). */
    public byte[] getEphemeralPublicKey() throws IOException {
        return ASN1OctetString.getInstance(
                transport.getTransportParameters().getEphemeralPublicKey().parsePublicKey()).getOctets();
    }

    public byte[] getUkm() {
        return transport.getTransportParameters().getUkm();
    }
}
