/*
 * Tests certificate parsing, PKCS#10 requests, certificate stores, chain building, CRL loading and
 * the file helpers, using the bench files that BenchFixture lays out once per class. The chain
 * tests do not use bench files. They generate GOST key pairs and certificates in memory with
 * BouncyCastle, then pass each encoding back through the library's Certificate, so stores and
 * chains work on the library's own x509 type. The static serial counter is shared by every
 * generated certificate in the class run. The helper methods idents, chain and ls turn results
 * into short strings, so a whole list can be compared with one assertEquals.
 */
package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.*;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.enums.*;
import ru.galtelin.iccryptotools.errorhandling.*;
import ru.galtelin.x509.asn1pars.*;
import ru.galtelin.x509.crl.Crl;

class CertificatesTest extends BenchFixture {
    /**
     * Pre-incremented in makeCertificate, so the first certificate gets serial 1; values depend on
     * test order but never repeat within a run.
     */
    static int serial;

    /**
     * A name containing "/" is used as a full path, such as trustedPath + "/ca.cer"; any other
     * name is resolved under run.
     */
    static ru.galtelin.x509.certificate.Certificate x509(String name) throws Exception {
        return new Certificate(Helper.readFile(new File(name.contains("/") ? name : run + "/" + name))).getX509Certificate();
    }

    /**
     * Needs a provider registered as "BC" when the test runs, otherwise getInstance throws
     * NoSuchProviderException.
     */
    static KeyPair gostKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        g.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        return g.generateKeyPair();
    }

    static ContentSigner signer(KeyPair k) throws Exception {
        return new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider("BC").build(k.getPrivate());
    }

    // CN=cn for keys, issued by issuer/issuerKeys (self-signed when issuer is null), valid from fromYears
    // to toYears from now; aki 0 none, 1 key id, 2 issuer+serial
    static ru.galtelin.x509.certificate.Certificate makeCertificate(String cn, KeyPair keys,
            ru.galtelin.x509.certificate.Certificate issuer, KeyPair issuerKeys, int aki, int fromYears, int toYears)
            throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // notBefore is read before the calendar moves; adding toYears - fromYears then lands on
        // toYears from now, e.g. -3 and -1 give a certificate that ran from three years ago to one
        // year ago.
        Calendar time = years(fromYears);
        Date notBefore = time.getTime();
        time.add(Calendar.YEAR, toYears - fromYears);
        // A child's issuer name is the issuer's subject re-encoded to BouncyCastle form, and a
        // self-signed certificate reuses its own name.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? name
                : X500Name.getInstance(issuer.getSubject().asn1Encode()), BigInteger.valueOf(++serial), notBefore,
                time.getTime(), name, keys.getPublic());
        // Added to every certificate, so a child made with aki 1 has a key identifier to match
        // against.
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
        if (aki == 1)
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        // The issuer+serial form names the issuer certificate by its own issuer name and serial,
        // so it needs a non-null issuer.
        if (aki == 2)
            builder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(new GeneralNames(
                    new GeneralName(X500Name.getInstance(issuer.getIssuer().asn1Encode()))),
                    new BigInteger(issuer.getSerialNumber())));
        // A self-signed certificate is signed with its own private key, and any other with
        // issuerKeys; the signature is what lets a store tell same-named issuers apart.
        return new Certificate(builder.build(signer(issuer == null ? keys : issuerKeys)).getEncoded()).getX509Certificate();
    }

    /**
     * Current time shifted by n years; a negative n moves into the past.
     */
    static Calendar years(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, n);
        return c;
    }

    @Test
    void certificateFromDerAndPem() throws Exception {
        // Both the DER input and its PEM re-encoding must yield the same fields and the same
        // bytes, which the loop checks.
        byte[] der = read("00CA2CFG.cer");
        Certificate c = new Certificate(der);
        Certificate p = new Certificate(c.pemEncode());
        assertTrue(new String(p.pemEncode()).startsWith("-----BEGIN CERTIFICATE-----"));
        for (Certificate e : Arrays.asList(c, p)) {
            assertTrue(e.getSubject().startsWith("CN=Ivanov Ivan Ivanovich,UID=00CA2CFG"), e.getSubject());
            assertEquals("CN=Test Issuing CA,O=Test Certification Centre", e.getIssuer());
            assertEquals("00CA2CFG", e.getBicryptIdentifier());
            assertArrayEquals(new X509CertificateHolder(der).getSerialNumber().toByteArray(), e.getSerialNumber());
            // The certificate's public key must equal the one derived from the bench key file's
            // private key.
            assertArrayEquals(fileKey().getKey().createPublicKey().getKeyValue(), e.getPublicKey());
            assertEquals("00ca2cfg@example.test", e.getEmail());
            assertEquals("11223344595", e.getSnils());
            assertArrayEquals(der, e.derEncode());
            assertArrayEquals(der, java.util.Base64.getDecoder().decode(e.base64Encode()));
            // A PEM string and raw DER both go through Helper.getX509Certificate and must encode
            // back to the original DER.
            assertArrayEquals(der, Helper.getX509Certificate(e.pemEncode()).asn1Encode());
        }
        assertArrayEquals(der, Helper.getX509Certificate(der).asn1Encode());
    }

    /**
     * When ext is set, an extensionRequest attribute carries two extensions; the test later reads
     * them back through getSnils and getVpnKeyTlsSerialNumber.
     */
    static byte[] request(boolean ext, KeyPair k) throws Exception {
        JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(
                new X500Name("CN=Req,UID=00CAREQ1"), k.getPublic());
        if (ext) {
            ExtensionsGenerator g = new ExtensionsGenerator();
            g.addExtension(new ASN1ObjectIdentifier("1.2.643.100.3"), false, new DERNumericString("11223344595"));
            g.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.1.1"), false, new DERUTF8String("VPN-42"));
            b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, g.generate());
        }
        return b.build(signer(k)).getEncoded();
    }

    @Test
    void certificateRequestDerAndPem() throws Exception {
        KeyPair k = gostKeyPair();
        byte[] der = request(true, k);
        // Built on the static target path that the fixture's ICCryptoTools constructor set.
        BicryptContext ctx = new BicryptContext(ICCryptoTools.get_TargetPath(),
                ICCryptoTools.get_TargetPath() + "/prnd.db3", PublicKeyParamSet.A);
        for (byte[] in : Arrays.asList(der, Asn1pars.encodePem(der, "CERTIFICATE REQUEST"))) {
            CertificateRequest r = new CertificateRequest(in);
            // The request's signature is converted from X.509 form into the form that checkBuffer
            // takes.
            byte[] signed = r.getSignedPart(), sig = Convert.x509SignatureToBicrypt(r.getSignature());
            assertTrue(ctx.loadPublicKey(r.getPublicKey(), "x").checkBuffer(signed, sig));
            // Flipping one bit of the signed part must make the same check fail, which shows the
            // check actually reads the data.
            signed[signed.length - 1] ^= 1;
            assertFalse(ctx.loadPublicKey(r.getPublicKey(), "x").checkBuffer(signed, sig));
            assertEquals("00CAREQ1", r.getBicryptKeyIdentifier());
            assertEquals("VPN-42", r.getVpnKeyTlsSerialNumber());
            assertEquals("11223344595", r.getSnils());
            assertEquals("CN=Req,UID=00CAREQ1", r.getSubject());
            assertEquals("11223344595", r.getExtensionValueByOid(Asn1Raw.oidContent("1.2.643.100.3")));
            assertEquals("VPN-42", r.getExtensionValueByOid(Asn1Raw.oidContent("1.3.6.1.4.1.32473.1.1")));
            assertNull(r.getExtensionValueByOid(Asn1Raw.oidContent("1.2.643.100.1")));
        }
        // Without the attribute, the named getters give an empty string while lookup by OID gives
        // null.
        CertificateRequest bare = new CertificateRequest(request(false, k));
        assertEquals("", bare.getSnils());
        assertEquals("", bare.getVpnKeyTlsSerialNumber());
        assertNull(bare.getExtensionValueByOid(Asn1Raw.oidContent("1.2.643.100.3")));
        refused(ICError.ERR_BAD_PARAM, () -> new CertificateRequest("junk".getBytes()));
    }

    /**
     * Each identifier is followed by ';', so an empty list gives "".
     */
    static String idents(List<Certificate> l) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Certificate c : l) s.append(c.getBicryptIdentifier()).append(';');
        return s.toString();
    }

    static String chain(List<ru.galtelin.x509.certificate.Certificate> l) {
        StringBuilder s = new StringBuilder();
        for (ru.galtelin.x509.certificate.Certificate c : l) s.append(c.getSubject().getCommonName()).append(';');
        return s.toString();
    }

    /**
     * The same certificates are loaded two ways, from the trusted folder and from a certs-only CMS
     * file, and both stores must build the same chain.
     */
    @Test
    void storeFromFolderAndCms() throws Exception {
        ru.galtelin.x509.certificate.Certificate user = x509("00CA2CFG.cer"), root = x509(trustedPath + "/root.cer"),
                ca = x509(trustedPath + "/ca.cer");
        CertificateStore folder = new CertificateStore(trustedPath);
        assertEquals(2, folder.getFullStore().size());
        // The CMS holds no content, only the four certificates, so the store reads certificates
        // out of a .p7b file.
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        List<X509CertificateHolder> hs = new ArrayList<X509CertificateHolder>();
        for (String n : new String[] {"00CA2CFG.cer", "00CA7777.cer", trustedPath + "/ca.cer", trustedPath + "/root.cer"})
            hs.add(new X509CertificateHolder(x509(n).asn1Encode()));
        g.addCertificates(new JcaCertStore(hs));
        String cms = run + "/certs.p7b";
        Helper.writeToFile(cms, g.generate(new CMSAbsentContent()).getEncoded());
        CertificateStore s = new CertificateStore(cms);
        Calendar now = years(0);
        for (CertificateStore st : Arrays.asList(folder, s)) {
            assertEquals("Ivanov Ivan Ivanovich;Test Issuing CA;Test Root CA;", chain(st.makeChain(user, now)));
            assertTrue(st.findRoot(root, now));
            assertFalse(st.findRoot(user, now));
        }
        assertEquals("Ivanov Ivan Ivanovich;Sidorov Sidor Sidorovich;", chain(s.findChildren(ca, now)));
        // In these lookups null and "" both mean "not given" (an empty identifier with an email
        // finds 00CA7777; all empty gives all four), and every criterion given must match, so a
        // right identifier with a wrong SNILS finds nothing.
        assertEquals("00CA2CFG;", idents(s.findCertificate("00CA2CFG", null, null)));
        assertEquals("00CA7777;", idents(s.findCertificate("", "00ca7777@example.test", null)));
        assertEquals("00CA2CFG;", idents(s.findCertificate(null, null, "11223344595")));
        assertEquals("00CA2CFG;", idents(s.findCertificate("00CA2CFG", "00ca2cfg@example.test", "11223344595")));
        assertEquals("", idents(s.findCertificate("00CA2CFG", null, "11223344898")));
        assertEquals("", idents(s.findCertificate(null, "root@example.test", null)));
        assertEquals(4, s.findCertificate(null, "", null).size());
        // Lookup by private key finds the user certificate in the CMS store; the folder store does
        // not hold it, so that lookup gives null.
        assertEquals("00CA2CFG", s.findCertificate(s.getFullStore(), fileKey()).getBicryptIdentifier());
        assertNull(folder.findCertificate(folder.getFullStore(), fileKey()));
        refused(ICError.ERR_BAD_PARAM, () -> new CertificateStore(run + "/nothing"));
    }

    @Test
    void chainBuildingRules() throws Exception {
        // rk is the root key, ck the CA key, k is shared by every leaf, and ok is an unrelated key
        // used for decoys.
        KeyPair rk = gostKeyPair(), ck = gostKeyPair(), k = gostKeyPair(), ok = gostKeyPair();
        // K, S and N sit under C and are linked by key identifier, by issuer+serial and by name
        // only; E ran out a year ago, and U sits under E.
        ru.galtelin.x509.certificate.Certificate r = makeCertificate("R", rk, null, null, 0, -1, 1),
                c = makeCertificate("C", ck, r, rk, 1, -1, 1),
                byKeyId = makeCertificate("K", k, c, ck, 1, -1, 1), bySerial = makeCertificate("S", k, c, ck, 2, -1, 1),
                byName = makeCertificate("N", k, c, ck, 0, -1, 1), expired = makeCertificate("E", k, r, rk, 0, -3, -1),
                underExpired = makeCertificate("U", k, expired, k, 1, -1, 1);
        CertificateStore s = new CertificateStore();
        // A decoy "C" with another key goes in first, so matching by name alone would choose it;
        // the test requires the real c as the second link even for N, which has no key identifier.
        for (ru.galtelin.x509.certificate.Certificate e : Arrays.asList(makeCertificate("C", ok, r, rk, 1, -1, 1), r, c,
                byKeyId, bySerial, expired, underExpired))
            s.add(e);
        Calendar now = years(0);
        for (ru.galtelin.x509.certificate.Certificate e : Arrays.asList(byKeyId, bySerial, byName)) {
            List<ru.galtelin.x509.certificate.Certificate> l = s.makeChain(e, now);
            assertEquals(e.getSubject().getCommonName() + ";C;R;", chain(l));
            assertEquals(c, l.get(1));
        }
        // N was never added to the store, so only K and S are children of c.
        assertEquals("K;S;", chain(s.findChildren(c, now)));
        // Three years ahead every generated certificate has expired, and the chain holds only the
        // starting certificate.
        assertEquals("C;", chain(s.makeChain(c, years(3))));
        // The start is returned even when its issuer E is expired, and even when the start itself
        // is expired, as E alone shows.
        assertEquals("U;", chain(s.makeChain(underExpired, now)));
        assertEquals("E;", chain(s.makeChain(expired, now)));
        assertEquals(0, s.findChildren(c, years(3)).size() + s.findChildren(expired, now).size());
        assertTrue(s.findRoot(r, now));
        assertFalse(s.findRoot(r, years(3)));
        // A self-signed certificate with the root's name but another key is not accepted as the
        // root.
        assertFalse(s.findRoot(makeCertificate("R", ok, null, null, 0, -1, 1), now));
        // A is signed by a self-signed B with key ok, and the store's B is signed by A, so each
        // issues the other; the chain stops after A;B;A; and the timeout turns an endless loop
        // into a failure.
        ru.galtelin.x509.certificate.Certificate a = makeCertificate("A", rk,
                makeCertificate("B", ok, null, null, 0, -1, 1), ok, 0, -1, 1);
        CertificateStore cross = new CertificateStore();
        cross.add(a);
        cross.add(makeCertificate("B", ok, a, rk, 0, -1, 1));
        assertEquals("A;B;A;", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> chain(cross.makeChain(a, now))));
    }

    @Test
    void revocationList() throws Exception {
        byte[] der = Helper.readFile(new File(crlPath));
        CertificateStore store = new CertificateStore(trustedPath);
        // Loaded against the trusted store at the current time: 00CA7777 must be listed (index 0
        // or more), while 00CA2CFG gives -1.
        Crl crl = new IC_Crl(der, store, years(0)).getX509Crl();
        assertTrue(crl.findCertificate(x509("00CA7777.cer")) >= 0);
        assertEquals(-1, crl.findCertificate(x509("00CA2CFG.cer")));
        // Times three years back and one year plus a day ahead both fall outside what the CRL
        // accepts.
        refused(ICError.ERR_CRL_TIME, () -> new IC_Crl(der, store, years(-3)));
        Calendar late = years(1);
        late.add(Calendar.DAY_OF_MONTH, 1);
        refused(ICError.ERR_CRL_TIME, () -> new IC_Crl(der, store, late));
        // Against another trusted folder the CRL's signature check fails.
        refused(ICError.ERR_BAD_CRL_SIGN, () -> new IC_Crl(der, new CertificateStore(run + "/TrustedPath_1"), years(0)));
        // A store holding only the issuing CA certificate is refused with
        // ERR_NOT_ISSUER_CERTIFICATE.
        CertificateStore caOnly = new CertificateStore();
        caOnly.add(x509(trustedPath + "/ca.cer"));
        refused(ICError.ERR_NOT_ISSUER_CERTIFICATE, () -> new IC_Crl(der, caOnly, years(0)));
        // Helper.getCrl parses DER and PEM alike without any store.
        for (byte[] in : Arrays.asList(der, Asn1pars.encodePem(der, "X509 CRL")))
            assertTrue(Helper.getCrl(in).findCertificate(x509("00CA7777.cer")) >= 0);
    }

    @Test
    void helpers() throws Exception {
        File d = new File(run, "list");
        d.mkdirs();
        for (String n : new String[] {"a.cer", "b.CER", ".cer", "c.cer.bak", "plain"})
            Helper.writeToFile(new File(d, n).getPath(), data);
        // Matching is exact and case-sensitive: "b.CER", ".cer" and "c.cer.bak" are not listed for
        // "cer".
        assertEquals("[a.cer]", ls(d.getPath(), "cer"));
        // An empty extension lists the two names that have no extension after a base name, ".cer"
        // and "plain".
        assertEquals("[.cer, plain]", ls(d.getPath(), ""));
        // A path to a file rather than a folder gives an empty list.
        assertEquals("[]", ls(crlPath, "crl"));
        File f = new File(d, "a.cer");
        assertArrayEquals(data, Helper.readFile(f));
        // Writing replaces the old content rather than appending, so two bytes remain.
        Helper.writeToFile(f.getPath(), new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, Helper.readFile(f));
        // Reports three bytes while the file holds two, so readFile must end with ERR_READ_FILE;
        // the timeout fails the test if reading waits for a byte that never comes.
        File shrunk = new File(f.getPath()) {
            public long length() {
                return 3;
            }
        };
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> refused(ICError.ERR_READ_FILE, () -> Helper.readFile(shrunk)));
        ru.galtelin.x509.certificate.Certificate u = x509("00CA2CFG.cer");
        assertEquals(PublicKeyParamSet.A, Helper.getPublicKeyParamSet(u));
        assertEquals(BicryptPublicKeyParamSet.A, Helper.getBicryptPublicKeyParamSet(u));
        assertTrue(Helper.isArraysEquals(new byte[] {1, 2}, new byte[] {1, 2}));
        assertFalse(Helper.isArraysEquals(new byte[] {1, 2}, new byte[] {1, 3}));
        assertFalse(Helper.isArraysEquals(new byte[] {1}, new byte[] {1, 2}));
        // Two nulls compare as not equal.
        assertFalse(Helper.isArraysEquals(null, null));
    }

    /**
     * Names are sorted, so the result does not depend on the order in which the folder is listed.
     */
    static String ls(String dir, String ext) {
        List<String> l = new ArrayList<String>();
        for (File f : Helper.getFilesListFromCatalog(dir, new ArrayList<String>(Arrays.asList(ext)))) l.add(f.getName());
        Collections.sort(l);
        return l.toString();
    }
}
