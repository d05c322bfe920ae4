/*
 * Tests tools.sign, signAddNewToCMS, prepareCms with signCMS, and SignContext. It checks every
 * signer with BouncyCastle, separately from the library's own check, and reads the result back
 * through CMS. One FPSU server serves the whole class; it starts after the fixture's @BeforeAll,
 * which JUnit runs first for the superclass, so run is already set, and it is closed after all
 * tests. The certificate counts show what each CmsCertIncludeLength puts in: AllExceptRoot two,
 * All three and OnlySigner one for the file key's certificate. The refusal tests pin which error
 * code each bad input gives.
 */
package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.*;
import static ru.galtelin.iccryptotools.CmsCertIncludeLength.*;
import static ru.galtelin.iccryptotools.CmsDataOperation.*;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import standin.FpsuServer;
import standin.TestBench;

class SignTest extends BenchFixture {
    static FpsuServer fpsu;
    static byte[] cert;

    @BeforeAll
    static void start() throws Exception {
        fpsu = FpsuServer.start(0, new File(run, "fpsu"));
        cert = read("00CA2CFG.cer");
    }

    @AfterAll
    static void stop() {
        fpsu.close();
    }

    /**
     * Opens the FPSU key anew for each call.
     */
    static PrivateKey fpsuKey() throws Exception {
        return tools.getPrivateKeyFPSU("127.0.0.1", fpsu.getPort(), 5000, TestBench.FPSU_KEY_NUMBER);
    }

    static byte[] fpsuCert() throws Exception {
        return read("TrustedPath/00CA2129.cer");
    }

    static byte[] sign(CmsDataOperation op, CmsCertIncludeLength len) throws Exception {
        return tools.sign(data, fileKey(), cert, trustedPath, crlPath, op, len);
    }

    /** Verifies every signer with BouncyCastle against its certificate in the CMS; gives the number of signers. */
    static int verify(byte[] cms, byte[] detached) throws Exception {
        // With detached data, the content must be supplied to CMSSignedData separately so digests
        // can be checked.
        CMSSignedData s = detached == null ? new CMSSignedData(cms)
                : new CMSSignedData(new CMSProcessableByteArray(detached), cms);
        int n = 0;
        for (SignerInformation si : s.getSignerInfos().getSigners()) {
            // The first certificate matching the signer identifier is used; if the CMS lacks it,
            // next() throws and the test fails.
            X509CertificateHolder c = (X509CertificateHolder) s.getCertificates().getMatches(si.getSID()).iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c)));
            n++;
        }
        return n;
    }

    @Test
    void signsDetachedAndAttachedWithChosenCertificates() throws Exception {
        byte[] cms = sign(NotIncludeDataInCms, AllExceptRoot);
        assertEquals(1, verify(cms, data));
        CMS read = new CMS(cms);
        assertEquals(Arrays.asList("00CA2CFG"), read.getSignersBicryptIdentifiers());
        // The signing time must be within a minute of signing; -1000 allows for clock rounding.
        long age = System.currentTimeMillis() - read.getSigningTime().get(0).getTimeInMillis();
        assertTrue(age >= -1000 && age < 60000, "age " + age);
        // Detached CMS carries no inner data.
        assertNull(read.getInnerData());
        assertEquals(2, read.getCertificates().size());
        cms = sign(IncludeDataInCms, All);
        assertEquals(1, verify(cms, null));
        assertArrayEquals(data, new CMS(cms).getInnerData());
        assertEquals(3, new CMS(cms).getCertificates().size());
        cms = sign(NotIncludeDataInCms, OnlySigner);
        assertEquals(1, new CMS(cms).getCertificates().size());
        assertEquals("00CA2CFG", new CMS(cms).getCertificates().get(0).getBicryptIdentifier());
    }

    @Test
    void fpsuAndTokenKeysSign() throws Exception {
        assertEquals(1, verify(tools.sign(data, fpsuKey(), fpsuCert(), trustedPath, crlPath, NotIncludeDataInCms,
                AllExceptRoot), data));
        // The token is read from this file, and finally clears the property even if signing fails.
        System.setProperty("bicrypt.tm", run + "/tm/00CA8657.tm");
        try {
            assertEquals(1, verify(tools.sign(data, tools.getPrivateKeyTM(1000), read("00CA8657.cer"), trustedPath,
                    crlPath, IncludeDataInCms, AllExceptRoot), null));
        } finally {
            System.clearProperty("bicrypt.tm");
        }
    }

    @Test
    void addsSignerWithoutRepeatingCertificates() throws Exception {
        // The added signer asks for All, yet the test expects four certificates in total, so
        // certificates the two chains share are held once.
        byte[] cms = tools.signAddNewToCMS(data, sign(NotIncludeDataInCms, AllExceptRoot), fpsuKey(), fpsuCert(),
                trustedPath, crlPath, NotIncludeDataInCms, All);
        assertEquals(2, verify(cms, data));
        // Signers keep their order: the existing one first, the added one after it.
        assertEquals(Arrays.asList("00CA2CFG", "00CA2129"), new CMS(cms).getSignersBicryptIdentifiers());
        assertEquals(4, new CMS(cms).getCertificates().size());
    }

    @Test
    void preparedCmsIsSignedByItsKeyOnly() throws Exception {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -1);
        // Milliseconds are cleared so the signing time read back from the CMS can equal this time
        // exactly.
        time.set(Calendar.MILLISECOND, 0);
        // prepareCms returns Base64 text, which is decoded before signing.
        byte[] prepared = Base64.decode(tools.prepareCms(time, data, null, cert, trustedPath, crlPath));
        // The prepared CMS names the 00CA2CFG certificate, so a key that does not match it finds
        // no certificate to sign for.
        refused(ICError.ERR_CERT_NOT_FOUND, () -> tools.signCMS(prepared, fpsuKey()));
        byte[] cms = tools.signCMS(prepared, fileKey());
        assertEquals(1, verify(cms, data));
        assertEquals(time.getTimeInMillis(), new CMS(cms).getSigningTime().get(0).getTimeInMillis());
    }

    @Test
    void refusals() throws Exception {
        // The file key does not match the FPSU certificate.
        refused(ICError.ERR_DIFFERENT, () -> tools.sign(data, fileKey(), fpsuCert(), trustedPath, crlPath,
                NotIncludeDataInCms, All));
        refused(ICError.ERR_CERT_IN_CRL, () -> tools.sign(data, tools.getPrivateKeyFile(run + "/revoked.key",
                TestBench.PASSWORD), read("00CA7777.cer"), trustedPath, crlPath, NotIncludeDataInCms, All));
        refused(ICError.ERR_CERT_IN_CRL, () -> tools.prepareCms(Calendar.getInstance(), data, null,
                read("00CA7777.cer"), trustedPath, crlPath));
        // An enveloped CMS given where an existing signed CMS is expected is refused by both
        // prepareCms and signAddNewToCMS.
        byte[] enveloped = tools.encrypt(data, new java.util.ArrayList<byte[]>(Arrays.asList(cert)), trustedPath, crlPath);
        refused(ICError.ERR_NOT_SIGNED_DATA_TYPE, () -> tools.prepareCms(Calendar.getInstance(), data, enveloped,
                cert, trustedPath, crlPath));
        refused(ICError.ERR_NOT_SIGNED_DATA_TYPE, () -> tools.signAddNewToCMS(data, enveloped, fileKey(), cert,
                trustedPath, crlPath, NotIncludeDataInCms, All));
        // A missing trusted folder gives ERR_BAD_PARAM, while a missing CRL file gives
        // ERR_OPEN_FILE.
        refused(ICError.ERR_BAD_PARAM, () -> tools.sign(data, fileKey(), cert, run + "/none", crlPath,
                NotIncludeDataInCms, All));
        refused(ICError.ERR_OPEN_FILE, () -> tools.sign(data, fileKey(), cert, trustedPath, run + "/none.crl",
                NotIncludeDataInCms, All));
        X509CertificateHolder c = new X509CertificateHolder(cert);
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        g.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        // Same subject and public key as the user certificate, but issued as "CN=Nobody" and
        // signed with a fresh key, so no issuer exists in the trusted store.
        byte[] orphan = new X509v3CertificateBuilder(new X500Name("CN=Nobody"), BigInteger.ONE, c.getNotBefore(),
                c.getNotAfter(), c.getSubject(), c.getSubjectPublicKeyInfo()).build(new JcaContentSignerBuilder(
                "GOST3411withECGOST3410").setProvider("BC").build(g.generateKeyPair().getPrivate())).getEncoded();
        refused(ICError.ERR_NOT_ISSUER_CERTIFICATE, () -> tools.sign(data, fileKey(), orphan, trustedPath, crlPath,
                NotIncludeDataInCms, All));
    }

    @Test
    void signContextRefusals() throws Exception {
        CertificateStore store = new CertificateStore(trustedPath);
        IC_Crl crl = new IC_Crl(Helper.readFile(new File(crlPath)), store, Calendar.getInstance());
        // A null key or a null certificate is a parameter error.
        refused(ICError.ERR_BAD_PARAM, () -> new SignContext(null, cert, store, crl, All));
        refused(ICError.ERR_BAD_PARAM, () -> new SignContext(fileKey(), null, store, crl, All));
        // A key made from status 1 alone does not match the certificate.
        refused(ICError.ERR_DIFFERENT, () -> new SignContext(new PrivateKey(1), cert, store, crl, All));
    }
}
