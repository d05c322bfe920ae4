/*
 * Tests tools.check, which gives one CheckResult per signer, on CMS made by tools.sign, by
 * signAddNewToCMS with a token key, and by BouncyCastle driving a library key. Every check uses
 * the bench's CRL and, through the check helper, a specified time one year back;
 * getResultForSpecifiedTime reports on that time. A failed check does not throw. It sets the
 * result to false and puts a reason into the additional info, and fails matches a word of that
 * reason. Refusals come as ICException only for bad input, such as detached CMS with no data.
 */
package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.*;
import static ru.galtelin.iccryptotools.CmsCertIncludeLength.*;
import static ru.galtelin.iccryptotools.CmsDataOperation.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import standin.TestBench;

class CheckTest extends BenchFixture {

    static Calendar yearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        return c;
    }

    static List<CheckResult> check(byte[] d, byte[] cms, String trusted) throws ICException {
        return tools.check(d, cms, trusted, crlPath, yearsAgo(1));
    }

    /**
     * Signs with the bench file key and puts every chain certificate into the CMS.
     */
    static byte[] sign(CmsDataOperation op) throws ICException {
        return tools.sign(data, fileKey(), read("00CA2CFG.cer"), trustedPath, crlPath, op, All);
    }

    /**
     * The additional info is shown in the failure message, so a mismatched reason can be read at
     * once.
     */
    static void fails(CheckResult r, String reason) {
        assertFalse(r.getResult());
        assertTrue(r.getAdditionalInfo().toString().contains(reason), r.getAdditionalInfo().toString());
    }

    @Test
    void checksCmsFromSign() throws Exception {
        byte[] cms = sign(NotIncludeDataInCms);
        List<CheckResult> rs = check(data, cms, trustedPath);
        assertEquals(1, rs.size());
        CheckResult r = rs.get(0);
        assertTrue(r.getResult() && r.getResultForSpecifiedTime());
        assertEquals("Ivanov Ivan Ivanovich", r.getSignerName());
        assertEquals("00CA2CFG", r.getBicryptIdentifier());
        // The signing time must be within a minute of now; the -1000 allows for clock rounding.
        long age = System.currentTimeMillis() - r.getDateTimeOfSign().getTimeInMillis();
        assertTrue(age >= -1000 && age < 60000, "age " + age);
        assertTrue(r.getAdditionalInfo().isEmpty());
        // Five years back the overall result stays true while the result for that time turns
        // false.
        r = tools.check(data, cms, trustedPath, crlPath, yearsAgo(5)).get(0);
        assertTrue(r.getResult());
        assertFalse(r.getResultForSpecifiedTime());
        // Attached CMS checks with null data, while detached CMS with null data is refused
        // outright.
        assertTrue(check(null, sign(IncludeDataInCms), trustedPath).get(0).getResult());
        refused(ICError.ERR_BAD_PARAM, () -> check(null, cms, trustedPath));
        byte[] changed = data.clone();
        // Index 7 is changed, so the test data must be at least eight bytes long.
        changed[7] ^= 1;
        fails(check(changed, cms, trustedPath).get(0), "Хэш");
        // Another trusted folder cannot complete the signer's chain.
        fails(check(data, cms, run + "/TrustedPath_1").get(0), "цепочку");
    }

    @Test
    void checksEverySigner() throws Exception {
        // The token is read from the file named in this property; clearing it in finally keeps
        // later tests from seeing the token.
        System.setProperty("bicrypt.tm", run + "/tm/00CA8657.tm");
        byte[] cms;
        try {
            cms = tools.signAddNewToCMS(data, sign(NotIncludeDataInCms), tools.getPrivateKeyTM(1000),
                    read("00CA8657.cer"), trustedPath, crlPath, NotIncludeDataInCms, AllExceptRoot);
        } finally {
            System.clearProperty("bicrypt.tm");
        }
        List<CheckResult> rs = check(data, cms, trustedPath);
        assertEquals(2, rs.size());
        assertEquals("00CA8657", rs.get(1).getBicryptIdentifier());
        assertTrue(rs.get(0).getResult() && rs.get(1).getResult());
        // The test expects the last byte to lie in the second signer's part: the first signer
        // still passes and the second fails on its signature.
        cms[cms.length - 1] ^= 1;
        rs = check(data, cms, trustedPath);
        assertTrue(rs.get(0).getResult());
        fails(rs.get(1), "Подпись");
    }

    @Test
    void checksBouncyCastleCms() throws Exception {
        // A signed CMS file kept in the bench folder must also check.
        assertTrue(tools.check(data, read("D:\\Test\\ICCryptoTools\\testSignedCms.p7s"), trustedPath, crlPath,
                yearsAgo(1)).get(0).getResult());
        PrivateKey key = tools.getPrivateKeyFile(run + "/revoked.key", TestBench.PASSWORD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Adapts a library key to BouncyCastle: BC writes the bytes to be signed into out, and
        // getSignature signs all of them and converts the result to X.509 form. The ICException is
        // wrapped because the interface cannot throw it.
        ContentSigner signer = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.2.2.19"));
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public byte[] getSignature() {
                try {
                    return Convert.bicryptSignatureToX509(key.signBuffer(out.toByteArray()));
                } catch (ICException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        X509CertificateHolder cert = new X509CertificateHolder(read("00CA7777.cer"));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider("BC").build()).setContentDigest(new AlgorithmIdentifier(
                new ASN1ObjectIdentifier("1.2.643.2.2.9"))).build(signer, cert));
        gen.addCertificate(cert);
        // Detached, since false keeps the data out of the CMS.
        byte[] cms = gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
        CheckResult r = check(data, cms, trustedPath).get(0);
        // The signer's certificate is on the CRL, so the check fails for revocation; no signature
        // reason appears, so the signature itself verified.
        fails(r, "отозванных");
        assertFalse(r.getAdditionalInfo().toString().contains("Подпись"));
    }
}
