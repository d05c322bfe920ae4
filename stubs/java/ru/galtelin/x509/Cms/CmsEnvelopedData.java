/* Stand-in for the ASN.1/X.509 library (ru.galtelin.x509): small working replacement over BouncyCastle. */
package ru.galtelin.x509.Cms;

import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST28147Parameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

/**
 * A CMS EnvelopedData (RFC 5652 6.1) of Data enciphered with GOST 28147-89 (1.2.643.2.2.21,
 * Gost28147-89-Parameters: IV and parameter set E-A, RFC 4490 5), with key transport recipients.
 */
public class CmsEnvelopedData {
    private final byte[] iv;
    private final byte[] encryptedContent;
    private final ArrayList<KeyTransRecipientInfo> recipientInfos = new ArrayList<KeyTransRecipientInfo>();

    /** Enciphered data and its 8-byte IV, no recipients yet. */
    public CmsEnvelopedData(byte[] iv, byte[] encryptedContent) {
        this.iv = iv.clone();
        this.encryptedContent = encryptedContent.clone();
    }

    /**
     * Reads an EnvelopedData (DER or BER), the content of a ContentInfo. Recipients other than GOST key
     * transport by issuer and serial number are left out of getRecipientInfos().
     */
    public CmsEnvelopedData(byte[] der) throws Asn1Exception {
        try {
            EnvelopedData data = EnvelopedData.getInstance(ASN1Primitive.fromByteArray(der));
            EncryptedContentInfo content = data.getEncryptedContentInfo();
            AlgorithmIdentifier algorithm = content.getContentEncryptionAlgorithm();
            if (!CryptoProObjectIdentifiers.gostR28147_gcfb.equals(algorithm.getAlgorithm())) {
                throw new IllegalArgumentException("алгоритм шифрования " + algorithm.getAlgorithm());
            }
            iv = GOST28147Parameters.getInstance(algorithm.getParameters()).getIV();
            encryptedContent = content.getEncryptedContent().getOctets();
            for (ASN1Encodable r : data.getRecipientInfos()) {
                try {
                    recipientInfos.add(new KeyTransRecipientInfo(
                            org.bouncycastle.asn1.cms.KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(r).getInfo())));
                } catch (RuntimeException other) {
                    // another kind of recipient: not listed
                }
            }
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Неверная кодировка EnvelopedData: " + e.getMessage());
        }
    }

    public byte[] getIv() {
        return iv.clone();
    }

    public byte[] getEncryptedContent() {
        return encryptedContent.clone();
    }

    public ArrayList<KeyTransRecipientInfo> getRecipientInfos() {
        return recipientInfos;
    }

    /** DER of the EnvelopedData. */
    public byte[] asn1Encode() throws Asn1Exception {
        ASN1EncodableVector recipients = new ASN1EncodableVector();
        for (KeyTransRecipientInfo r : recipientInfos) {
            recipients.add(new RecipientInfo(r.info));
        }
        EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR28147_gcfb, new GOST28147Parameters(iv,
                        CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet)),
                new DEROctetString(encryptedContent));
        try {
            return new EnvelopedData(null, new DERSet(recipients), content, (ASN1Set) null).getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new Asn1Exception(Asn1Exception.BAD_PARAM, "Ошибка кодирования EnvelopedData: " + e.getMessage());
        }
    }
}
