/* Stand-in for the certification centre and the key-issuing tools: lays out, with BouncyCastle, the working
   folder that TestStart reads (GOST R 34.10-2001 certificates, a revocation list, key containers, a signed CMS),
   with fresh keys and certificates on every run. */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.galtelin.crypto.enums.PublicKeyParamSet;

public final class TestBench {

    /** Password of the file keys sign.key and revoked.key (the literal TestStart passes). */
    public static final String PASSWORD = "<key-password>";

    /** Bicrypt identifiers (subject UID) of the users. */
    public static final String FILE_KEY_IDENT = "00CA2CFG";
    public static final String FPSU_KEY_IDENT = "00CA2129";
    public static final String TM_KEY_IDENT = "00CA8657";
    public static final String REVOKED_KEY_IDENT = "00CA7777";
    public static final String MK_KEY_IDENT = "00CA8MK1";

    /** Key number of the FPSU key container (fpsu/10.key). */
    public static final int FPSU_KEY_NUMBER = 10;

    /** Token numbers of the token files tm/00CA8657.tm and tm/mk.tm. */
    public static final String TM_NUMBER = "0000000A1B2C3D01";
    public static final String MK_TM_NUMBER = "0000000A1B2C3D02";

    /** S-box under which gk enciphers the master key (written to uz.db3). */
    public static final String SBOX_NAME = "E-A";

    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    private static final String SIG_ALG = "GOST3411withECGOST3410";
    private static final String CURVE = "GostR3410-2001-CryptoPro-A";
    private static final PublicKeyParamSet PARAM_SET = PublicKeyParamSet.A;

    private static final ASN1ObjectIdentifier OID_SNILS = new ASN1ObjectIdentifier("1.2.643.100.3");

    private static final SecureRandom RANDOM = new SecureRandom();

    private TestBench() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java standin.TestBench FOLDER");
            System.exit(2);
        }
        File folder = new File(args[0]);
        layOut(folder);
        System.out.println("Working folder laid out: " + folder.getAbsoluteFile().toPath().normalize());
    }

    /** An issued certificate with its key pair. */
    private static final class Issued {
        final KeyPair keys;
        final X509CertificateHolder cert;
        final X500Name name;
        final BigInteger serial;
        final byte[] ski;

        Issued(KeyPair keys, X509CertificateHolder cert, byte[] ski) {
            this.keys = keys;
            this.cert = cert;
            this.name = cert.getSubject();
            this.serial = cert.getSerialNumber();
            this.ski = ski;
        }

        BigInteger d() {
            return ((ECPrivateKey) keys.getPrivate()).getS();
        }
    }

    /**
     * Lays out the working folder FOLDER that TestStart reads (TestStart runs with FOLDER as its current
     * directory), together with the siblings "FOLDER\TrustedPath" and "FOLDER\00CAx509.crl". Existing files
     * are overwritten.
     */
    public static void layOut(File folder) {
        try {
            doLayOut(folder);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("TestBench: cannot lay out " + folder + ": " + e, e);
        }
    }

    private static void doLayOut(File folderArg) throws Exception {
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        mkdirs(folderArg);
        // TestStart takes new File("").getAbsolutePath(), the process's physical working directory, and
        // appends "\\..." to it: the canonical path gives the same string.
        File folder = folderArg.getCanonicalFile();
        File trustedSibling = new File(folder.getPath() + "\\TrustedPath");
        File crlSibling = new File(folder.getPath() + "\\00CAx509.crl");

        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        cal.add(Calendar.YEAR, -2);
        Date twoYearsAgo = cal.getTime();
        cal.setTime(now);
        cal.add(Calendar.YEAR, 2);
        Date twoYearsAhead = cal.getTime();
        cal.setTime(now);
        cal.add(Calendar.YEAR, 1);
        Date oneYearAhead = cal.getTime();
        cal.setTime(now);
        cal.add(Calendar.DAY_OF_MONTH, -30);
        Date revocationDate = cal.getTime();

        // --- certification centre: root, issuing CA, another root ---
        Issued root = selfSigned(caName("Test Root CA", "Test Certification Centre"), twoYearsAgo, twoYearsAhead);
        Issued ca = issuingCa(root, caName("Test Issuing CA", "Test Certification Centre"), twoYearsAgo, twoYearsAhead);
        Issued otherRoot = selfSigned(caName("Other Root CA", "Other Certification Centre"), twoYearsAgo,
                twoYearsAhead);

        mkdirs(trustedSibling);
        write(new File(trustedSibling, "root.cer"), root.cert.getEncoded());
        write(new File(trustedSibling, "ca.cer"), ca.cert.getEncoded());
        File trusted1 = new File(folder, "TrustedPath_1");
        mkdirs(trusted1);
        write(new File(trusted1, "root.cer"), otherRoot.cert.getEncoded());

        // --- users ---
        Issued fileUser = user(ca, FILE_KEY_IDENT, "Ivanov Ivan Ivanovich", "11223344595", twoYearsAgo, twoYearsAhead);
        Issued fpsuUser = user(ca, FPSU_KEY_IDENT, "FPSU Signing Server", "11223344696", twoYearsAgo, twoYearsAhead);
        Issued tmUser = user(ca, TM_KEY_IDENT, "Petrov Petr Petrovich", "11223344797", twoYearsAgo, twoYearsAhead);
        Issued revokedUser = user(ca, REVOKED_KEY_IDENT, "Sidorov Sidor Sidorovich", "11223344898", twoYearsAgo,
                twoYearsAhead);
        Issued mkUser = user(ca, MK_KEY_IDENT, "Smirnov Semen Semenovich", "11223344999", twoYearsAgo, twoYearsAhead);

        // file key
        write(new File(folder, FILE_KEY_IDENT + ".cer"), fileUser.cert.getEncoded());
        KeyFiles.writePasswordKey(new File(folder, "sign.key"), FILE_KEY_IDENT, PARAM_SET, fileUser.d(), PASSWORD);

        // FPSU key
        File trustedInside = new File(folder, "TrustedPath");
        mkdirs(trustedInside);
        write(new File(trustedInside, FPSU_KEY_IDENT + ".cer"), fpsuUser.cert.getEncoded());
        write(new File(folder, "D:\\Test\\ICCryptoTools\\TrustedPath\\" + FPSU_KEY_IDENT + ".cer"),
                fpsuUser.cert.getEncoded());
        File fpsuDir = new File(folder, "fpsu");
        mkdirs(fpsuDir);
        KeyFiles.writeFpsuKey(new File(fpsuDir, FPSU_KEY_NUMBER + ".key"), FPSU_KEY_IDENT, PARAM_SET, fpsuUser.d());

        // token key
        File tmDir = new File(folder, "tm");
        mkdirs(tmDir);
        write(new File(folder, TM_KEY_IDENT + ".cer"), tmUser.cert.getEncoded());
        KeyFiles.writeTokenKey(new File(tmDir, TM_KEY_IDENT + ".tm"), TM_KEY_IDENT, PARAM_SET, tmUser.d(), TM_NUMBER);

        // revoked user and the revocation list
        write(new File(folder, REVOKED_KEY_IDENT + ".cer"), revokedUser.cert.getEncoded());
        KeyFiles.writePasswordKey(new File(folder, "revoked.key"), REVOKED_KEY_IDENT, PARAM_SET, revokedUser.d(),
                PASSWORD);
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(ca.name, twoYearsAgo);
        crlBuilder.setNextUpdate(oneYearAhead);
        crlBuilder.addCRLEntry(revokedUser.serial, revocationDate, CRLReason.keyCompromise);
        crlBuilder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
        crlBuilder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(ca.ski));
        X509CRLHolder crl = crlBuilder.build(signer(ca.keys.getPrivate()));
        write(crlSibling, crl.getEncoded());

        // master key, gk, uz, keys under the master key
        byte[] masterKey = randomBytes(32);
        byte[] gk = randomBytes(32);
        byte[] sbox = GOST28147Engine.getSBox(SBOX_NAME);
        KeyFiles.writeGkUz(new File(folder, "j:\\icpost\\gk.db3"), new File(folder, "j:\\icpost\\uz.db3"), gk, sbox);
        write(new File(folder, "D:\\Test\\masterKey.key"), KeyFiles.encipherMasterKey(masterKey, gk, sbox));
        write(new File(folder, MK_KEY_IDENT + ".cer"), mkUser.cert.getEncoded());
        KeyFiles.writeMasterKeyKey(new File(tmDir, "mk.tm"), MK_KEY_IDENT, PARAM_SET, mkUser.d(), masterKey,
                MK_TM_NUMBER);
        KeyFiles.writeMasterKeyKey(new File(folder, "mk_file.key"), MK_KEY_IDENT, PARAM_SET, mkUser.d(), masterKey,
                null);

        // test data and a detached CMS over it made by BouncyCastle
        byte[] testData = randomBytes(4096);
        write(new File(folder, "testData.dat"), testData);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                .build(signer(fileUser.keys.getPrivate()), fileUser.cert));
        List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
        certs.add(fileUser.cert);
        certs.add(ca.cert);
        gen.addCertificates(new JcaCertStore(certs));
        CMSSignedData signed = gen.generate(new CMSProcessableByteArray(testData), false);
        write(new File(folder, "D:\\Test\\ICCryptoTools\\testSignedCms.p7s"), signed.getEncoded("DER"));
    }

    // ----------------------------------------------------------------------------------------------------

    private static X500Name caName(String cn, String o) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        b.addRDN(BCStyle.CN, cn);
        b.addRDN(BCStyle.O, o);
        return b.build();
    }

    private static X500Name userName(String ident, String cn, String snils) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        b.addRDN(BCStyle.CN, cn);
        b.addRDN(BCStyle.UID, ident);
        b.addRDN(BCStyle.EmailAddress, ident.toLowerCase() + "@example.test"); // BCStyle encodes E as IA5String
        b.addRDN(OID_SNILS, new DERNumericString(snils));
        return b.build();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410", BC);
        kpg.initialize(new ECGenParameterSpec(CURVE), RANDOM);
        return kpg.generateKeyPair();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder(SIG_ALG).setProvider(BC).build(key);
    }

    private static BigInteger newSerial() {
        return new BigInteger(63, RANDOM).add(BigInteger.ONE);
    }

    private static byte[] ski(PublicKey key) throws Exception {
        return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key).getKeyIdentifier();
    }

    private static Issued selfSigned(X500Name name, Date from, Date to) throws Exception {
        KeyPair kp = newKeyPair();
        byte[] ski = ski(kp.getPublic());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, newSerial(), from, to, name, kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
        return new Issued(kp, b.build(signer(kp.getPrivate())), ski);
    }

    /** Issuing CA: its AuthorityKeyIdentifier names the root by issuer (the root's own name) and serial. */
    private static Issued issuingCa(Issued root, X500Name name, Date from, Date to) throws Exception {
        KeyPair kp = newKeyPair();
        byte[] ski = ski(kp.getPublic());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(root.name, newSerial(), from, to, name,
                kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
        b.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(
                new GeneralNames(new GeneralName(root.cert.getIssuer())), root.serial));
        return new Issued(kp, b.build(signer(root.keys.getPrivate())), ski);
    }

    /** User: its AuthorityKeyIdentifier holds the issuing CA's key identifier only. */
    private static Issued user(Issued ca, String ident, String cn, String snils, Date from, Date to)
            throws Exception {
        KeyPair kp = newKeyPair();
        byte[] ski = ski(kp.getPublic());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca.name, newSerial(), from, to,
                userName(ident, cn, snils), kp.getPublic());
        b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
        b.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(ca.ski));
        return new Issued(kp, b.build(signer(ca.keys.getPrivate())), ski);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
