/*
 * Keeps an in-memory list of X.509 certificates, loaded from a directory of .cer files or from a
 * CMS signed-data file, or added later, and uses it to link certificates to their issuers and to
 * their subjects. findIssuer is the core step: it scans the list for a candidate that is valid at
 * the check time, matches by names or key identifiers, and has a public key that verifies the
 * certificate's signature. makeChain repeats findIssuer upward until a self-signed certificate
 * ends the chain. findChildren walks the other way, checking stored certificates against one
 * parent key, and findRoot tests whether a self-signed certificate is held in the store and
 * verifies itself. Each signature check builds a BicryptContext under the path from
 * ICCryptoTools.get_TargetPath(), using the parameter set of the key in use.
 */
package ru.galtelin.iccryptotools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.Cms.CertificateChoice;
import ru.galtelin.x509.Cms.CmsSignedData;
import ru.galtelin.x509.asn1pars.Asn1pars;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.GeneralNames;
import ru.galtelin.x509.certificate.X509Name;
import ru.galtelin.x509.extensions.AuthorityKeyIdentifier;

/**
 * Хранилище сертификатов.
 * Используется для поиска сертификатов и построения цепочек.
 */
public class CertificateStore {
    /**
     * Сертификаты в хранилище.
     */
    private final ArrayList<ru.galtelin.x509.certificate.Certificate> _certificates = new ArrayList<>();

    /**
     * Конструктор хранилища по-умолчанию - создаёт пустое хранилище.
     *
     */
    public CertificateStore() {
    }

    /**
     * Конструктор хранилища сертификатов. Создаёт хранилище на основе сертификатов,
     * находящихся в переданной в качестве параметра базе данных.
     * Или на основе данных с переданного каталога.
     * Используемое расширение файлов в каталоге - cer.
     *
     * @param path путь к базе данных или директории, в которой находятся сертификаты.
     * @throws ru.galtelin.iccryptotools.errorhandling.ICException Ошибка
     *                                                              {@link ICError#ERR_BAD_PARAM ERR_BAD_PARAM} - неверный параметр.
     */
    public CertificateStore(String path) throws ICException {
        // The kind of path decides the source: a directory is read as a set of .cer files and a
        // regular file as one CMS signed-data container. A path that does not exist, or is neither
        // a file nor a directory, fails with ERR_BAD_PARAM.
        File test = new File(path);
        if (!test.exists())
            throw new ICException(ICError.ERR_BAD_PARAM, path + " не существует.");
        if (test.isDirectory()) {
            proceedDirectory(path);
        } else if (test.isFile()) {
            proceedCertificateBase(path);
        } else {
            throw new ICException(ICError.ERR_BAD_PARAM,
                    path + " не является файлом или каталогом.");
        }
    }


    /**
     * Сравнение сертификатов.
     *
     * @param certificate1 certificate1
     * @param certificate2 certificate2
     * @return равны?
     * @throws Asn1Exception Ошибка.
     */
    private boolean compareCertificates(ru.galtelin.x509.certificate.Certificate certificate1,
                                        ru.galtelin.x509.certificate.Certificate certificate2)
            throws Asn1Exception {
        // Equality is by DER encoding, byte for byte, so two distinct objects parsed from the same
        // certificate bytes compare equal. An encoding failure reaches the caller as
        // Asn1Exception.
        return Helper.isArraysEquals(certificate1.asn1Encode(),
                certificate2.asn1Encode());
    }

    /**
     * Создание хранилища на основе файла, который содержит сертификаты.
     *
     * @throws ru.galtelin.iccryptotools.errorhandling.ICException Неизвестная ошибка.
     *                                                              {@link ICError#ERR_BAD_PARAM ERR_BAD_PARAM} - неверный параметр.

     */
    private void proceedCertificateBase(String path) throws ICException {
        try {
            // The whole file is read and parsed as CMS signed data. Only its certificates set is
            // used, so signer infos and content play no part in the store.
            CmsSignedData signedData = Helper.getCms(Helper.readFile(new
                    File(path)));
            ArrayList<CertificateChoice> certificates = signedData.getCertificates();
            for (CertificateChoice certChoice : certificates) {
                // Each choice is cast to an X.509 certificate; a choice of another kind raises
                // ClassCastException, which the generic handler below turns into ERR_BAD_PARAM.
                _certificates.add((ru.galtelin.x509.certificate.Certificate) certChoice.getCertificate());
            }
        } catch (Asn1Exception asnEx) {
            // ASN.1 parsing errors keep their own error code, while every other failure, including
            // a failed file read, becomes ERR_BAD_PARAM with the cause's message appended.
            throw new ICException(asnEx.errorCode(), asnEx.getMessage());
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM,
                    "Неизвестная ошибка при формировании хранилища сертификатов на основании базы сертификатов: " +
                            ex.getMessage());
        }
    }

    /**
     * Создание хранилища на основе каталога, который содержит сертификаты.
     *
     * @throws ru.galtelin.iccryptotools.errorhandling.ICException Неизвестная ошибка.
     *                                                              {@link ICError#ERR_BAD_PARAM ERR_BAD_PARAM} - неверный параметр.

     */
    private void proceedDirectory(String path)
            throws ICException {
        // Only files with the "cer" extension are picked up; Helper.getFilesListFromCatalog does
        // the matching.
        ArrayList<String> extensions = new ArrayList<>(Arrays.asList(new
                String[]{"cer"}));
        ArrayList<File> files = new ArrayList<>();
        files.addAll(Arrays.asList(Helper.getFilesListFromCatalog(path, extensions)));

        for (File f : files) {
            try {
                byte[] rawValue = Helper.readFile(f);
                byte[] certContent;
                try {
                    // A file may hold PEM or raw DER. PEM decoding is tried first, and if it
                    // throws, the bytes are used unchanged as DER.
                    certContent = Asn1pars.decodePem(rawValue);
                } catch (Exception ignored) {
                    certContent = rawValue;
                }
                _certificates.add(new ru.galtelin.x509.certificate.Certificate(certContent));
            } catch (Exception ex) {
                // One unreadable or unparsable file aborts the whole load with ERR_BAD_PARAM, so
                // the constructor fails instead of returning a partial store.
                throw new ICException(ICError.ERR_BAD_PARAM,
                        "Неизвестная ошибка при формировании хранилища сертификатов на основании доверенного каталога: " + ex.getMessage());
            }
        }
    }

    /**
     * Поиск детей сертификата в хранилище.
     *
     * @param certificate Сертификат.
     * @param checkTime   Проверяемое время.
     * @return Список сертификатов - детей.
     */
    public ArrayList<ru.galtelin.x509.certificate.Certificate> findChildren(
            final ru.galtelin.x509.certificate.Certificate certificate,
            final Calendar checkTime) throws ICException {
        ArrayList<ru.galtelin.x509.certificate.Certificate> retList = new ArrayList<>();
        // The validity test is inclusive: with notBefore at day 10 and notAfter at day 20, a check
        // time of day 20 passes because notAfter is not before it, while day 21 fails and gives an
        // empty list. The same test screens every candidate below and in findIssuer.
        if (certificate.getValidNotBefore().after(checkTime) ||
                certificate.getValidNotAfter().before(checkTime))
            return retList;
        try {
            // A self-signed certificate is handled on its own: the result holds just that
            // certificate when an identical encoding is in the store and its signature verifies
            // with its own public key.
            if (certificate.getSelfSigned()) {
                boolean present = false;
                for (ru.galtelin.x509.certificate.Certificate possiblyIssuer : _certificates) {
                    if (compareCertificates(possiblyIssuer, certificate)) {
                        present = true;
                        break;
                    }
                }
                if (!present) return null;
                // The parameter set comes from the certificate's own key, since that one key both
                // signed the certificate and verifies it.
                PublicKeyParamSet cryptoParamSet =
                        Helper.getPublicKeyParamSet(certificate);
                BicryptContext cntxt;
                try {
                    String targetPath = ICCryptoTools.get_TargetPath();
                    cntxt = new BicryptContext(targetPath,
                            targetPath + "/prnd.db3", cryptoParamSet);
                } catch (Exception bcryEx) {
                    throw new ICException(ICError.ERR_INIT,
                            "Ошибка при инициализации криптобиблиотеки: " +
                                    bcryEx.getMessage(), bcryEx);
                }
                CryptoPublicKey issuerPublicKey =
                        cntxt.loadPublicKey(certificate.getPublicKey(), "check_sign");
                boolean checkResult =
                        issuerPublicKey.checkBuffer(certificate.getToBeSignedPart(),
                                Convert.x509SignatureToBicrypt(certificate.getSignature()));
                if (checkResult) retList.add(certificate);
                return retList;
            } else {
                // The parent's key is loaded once, before the loop, because every candidate child
                // is verified against that same key.
                PublicKeyParamSet cryptoParamSet =
                        Helper.getPublicKeyParamSet(certificate);
                BicryptContext cntxt;
                try {
                    String targetPath = ICCryptoTools.get_TargetPath();
                    cntxt = new BicryptContext(targetPath,
                            targetPath + "/prnd.db3", cryptoParamSet);
                } catch (Exception bcryEx) {
                    throw new ICException(ICError.ERR_INIT,
                            "Ошибка при инициализации криптобиблиотеки: " +
                                    bcryEx.getMessage(), bcryEx);
                }
                CryptoPublicKey issuerPublicKey = cntxt.loadPublicKey(certificate.getPublicKey(), "check_sign");
                for (ru.galtelin.x509.certificate.Certificate possiblyChild : _certificates) {
                    byte[] keyIdentifier = null;
                    GeneralNames issuer = null;
                    byte[] serialNumber = null;
                    // Children are found through their own AuthorityKeyIdentifier, which must
                    // point back at this certificate.
                    AuthorityKeyIdentifier authorityKeyIdentifier =
                            possiblyChild.getAuthorityKeyIdentifier();
                    if (authorityKeyIdentifier != null) {
                        keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();
                        issuer = authorityKeyIdentifier.getAuthorityCertIssuer();
                        serialNumber =
                                authorityKeyIdentifier.getAuthorityCertSerialNumber();
                    } else {
                        // Без AuthorityKeyIdentifier сертификат не может быть сопоставлен с издателем.
                        continue;
                    }
                    if (issuer == null && serialNumber == null && keyIdentifier == null)
                        return retList;
                    if (possiblyChild.getValidNotBefore().after(checkTime) ||
                            possiblyChild.getValidNotAfter().before(checkTime))
                        continue;
                    // When the extension names the authority by issuer name and serial number, the
                    // parent matches if its own issuer and serial equal those values. This pair
                    // identifies the parent certificate itself rather than only its subject.
                    if (issuer != null && serialNumber != null) {
                        X509Name issuerName;
                        try {
                            // Only the first general name is used. If it cannot be read as an
                            // X509Name, the whole search fails with ERR_BAD_PARAM instead of
                            // skipping that child.
                            issuerName = (X509Name) issuer.get(0).getValue();
                        } catch (Exception ignored) {
                            throw new ICException(ICError.ERR_BAD_PARAM,
                                    "Необрабатываемый тип издателя в расширении AuthorityKeyIdentifier!");
                        }

                        if (Helper.isArraysEquals(certificate.getIssuer().asn1Encode(),
                                issuerName.asn1Encode()) &&
                                Helper.isArraysEquals(certificate.getSerialNumber(),
                                        serialNumber)) {
                            // A match by identifiers alone is not enough: the child joins the
                            // result only if its to-be-signed bytes verify against the parent key,
                            // after its X.509 signature is converted to the form the crypto
                            // library expects.
                            boolean checkResult = issuerPublicKey.checkBuffer(possiblyChild.getToBeSignedPart(),
                                    Convert.x509SignatureToBicrypt(possiblyChild.getSignature()));
                            if (checkResult) retList.add(possiblyChild);
                        }
                    } else {
                        // Otherwise both conditions are required: the child's key identifier must
                        // equal the parent's SubjectKeyIdentifier, and the parent's subject DER
                        // must equal the child's issuer DER. Only then is the signature checked.
                        if (Helper.isArraysEquals(keyIdentifier,
                                certificate.getSubjectKeyIdentifier()) &&
                                Helper.isArraysEquals(certificate.getSubject().asn1Encode(),
                                        possiblyChild.getIssuer().asn1Encode())) {
                            boolean checkResult = issuerPublicKey.checkBuffer(possiblyChild.getToBeSignedPart(),
                                    Convert.x509SignatureToBicrypt(possiblyChild.getSignature()));
                            if (checkResult) retList.add(possiblyChild);
                        }
                    }
                }
            }
        } catch (ICException icEx) {
            // ICExceptions raised inside, such as ERR_INIT from context creation, are rethrown as
            // they are, so the generic handler below does not rewrap them as ERR_BAD_PARAM.
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM,
                    "Произошла неизвестная ошибка: " + ex.getMessage(), ex);
        }
        return retList;
    }

    /**
     * Поиск ближайшего родителя для сертификата.
     *
     * @param certificate Сертификат, для которого производится поиск.
     * @param checkTime   Проверяемый момент времени.
     * @return Ближайший родитель.
     * @throws ru.galtelin.iccryptotools.errorhandling.ICException В случае неизвестной ошибки.
     */
    private ru.galtelin.x509.certificate.Certificate findIssuer(
            final ru.galtelin.x509.certificate.Certificate certificate,
            final Calendar checkTime) throws ICException {
        // Returns the first stored candidate that fits and verifies. It returns null when the
        // certificate is outside its validity window or when no candidate fits.
        if (certificate.getValidNotBefore().after(checkTime) ||
                certificate.getValidNotAfter().before(checkTime)) return null;
        try {
            // A self-signed certificate is its own issuer. It is returned only when an identical
            // encoding is in the store and its signature verifies with its own key, and findRoot
            // and makeChain depend on this.
            if (certificate.getSelfSigned()) {
                boolean present = false;
                for (ru.galtelin.x509.certificate.Certificate possiblyIssuer : _certificates) {
                    if (compareCertificates(possiblyIssuer, certificate)) {
                        present = true;
                        break;
                    }
                }
                if (!present) return null;
                PublicKeyParamSet cryptoParamSet =
                        Helper.getPublicKeyParamSet(certificate);
                BicryptContext cntxt;
                try {
                    String targetPath = ICCryptoTools.get_TargetPath();
                    cntxt = new BicryptContext(targetPath,
                            targetPath + "/prnd.db3", cryptoParamSet);
                } catch (Exception bcryEx) {
                    throw new ICException(ICError.ERR_INIT,
                            "Ошибка при инициализации криптобиблиотеки: " +
                                    bcryEx.getMessage(), bcryEx);
                }
                CryptoPublicKey issuerPublicKey =
                        cntxt.loadPublicKey(certificate.getPublicKey(), "check_sign");
                boolean checkResult =
                        issuerPublicKey.checkBuffer(certificate.getToBeSignedPart(),
                                Convert.x509SignatureToBicrypt(certificate.getSignature()));
                return checkResult ? certificate : null;
            } else {
                byte[] keyIdentifier = null;
                GeneralNames issuer = null;
                byte[] serialNumber = null;
                AuthorityKeyIdentifier authorityKeyIdentifier =
                        certificate.getAuthorityKeyIdentifier();
                // Without an AuthorityKeyIdentifier all three values stay null, so only the
                // subject-name rule at the end of the loop can match.
                if (authorityKeyIdentifier != null) {
                    keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();
                    issuer = authorityKeyIdentifier.getAuthorityCertIssuer();
                    serialNumber =
                            authorityKeyIdentifier.getAuthorityCertSerialNumber();
                }
                // Candidates are tried in store order and the first one that verifies wins, so
                // when several stored certificates share a subject, the earliest loaded one that
                // verifies is returned.
                for (ru.galtelin.x509.certificate.Certificate possiblyIssuer : _certificates) {
                    if (possiblyIssuer.getValidNotBefore().after(checkTime) ||
                            possiblyIssuer.getValidNotAfter().before(checkTime))
                        continue;
                    // Поиск нужного сертификата.
                    PublicKeyParamSet cryptoParamSet;
                    // A context is built for each candidate because the parameter set comes from
                    // that candidate's key, which may differ between stored certificates. A failed
                    // build aborts the search with ERR_INIT.
                    cryptoParamSet = Helper.getPublicKeyParamSet(possiblyIssuer);
                    BicryptContext cntxt;
                    try {
                        String targetPath = ICCryptoTools.get_TargetPath();
                        cntxt = new BicryptContext(targetPath,
                                targetPath + "/prnd.db3", cryptoParamSet);
                    } catch (Exception bcryEx) {
                        throw new ICException(ICError.ERR_INIT,
                                "Ошибка при инициализации криптобиблиотеки: " +
                                        bcryEx.getMessage(), bcryEx);
                    }
                    CryptoPublicKey issuerPublicKey =
                            cntxt.loadPublicKey(possiblyIssuer.getPublicKey(),
                                    "check_sign");
                    // First rule: the certificate's key identifier equals the candidate's
                    // SubjectKeyIdentifier, and the candidate's subject equals the certificate's
                    // issuer.
                    if (keyIdentifier != null && Helper.isArraysEquals(keyIdentifier,
                            possiblyIssuer.getSubjectKeyIdentifier()) &&
                            Helper.isArraysEquals(possiblyIssuer.getSubject().asn1Encode(),
                                    certificate.getIssuer().asn1Encode())) {
                        if (issuerPublicKey.checkBuffer(certificate.getToBeSignedPart(),
                                Convert.x509SignatureToBicrypt(certificate.getSignature())))
                            return possiblyIssuer;
                    }
                    // Second rule: the extension gives the issuer name and serial number of the
                    // authority's certificate. The candidate must carry exactly that issuer and
                    // serial, and its subject must equal the certificate's issuer.
                    if (issuer != null && serialNumber != null) {
                        X509Name issuerName;
                        try {
                            issuerName = (X509Name) issuer.get(0).getValue();
                        } catch (Exception ignored) {
                            throw new ICException(ICError.ERR_BAD_PARAM,
                                    "Необрабатываемый тип издателя в расширении AuthorityKeyIdentifier!");
                        }
                        if (Helper.isArraysEquals(possiblyIssuer.getIssuer().asn1Encode(),
                                issuerName.asn1Encode()) &&
                                Helper.isArraysEquals(possiblyIssuer.getSerialNumber(),
                                        serialNumber) &&
                                Helper.isArraysEquals(possiblyIssuer.getSubject().asn1Encode(),
                                        certificate.getIssuer().asn1Encode())) {
                            if (issuerPublicKey.checkBuffer(certificate.getToBeSignedPart(),
                                    Convert.x509SignatureToBicrypt(certificate.getSignature())))
                                return possiblyIssuer;
                        }
                    }
                    // Third rule, used as a fallback: equal subject and issuer DER is enough on
                    // its own. For example, a certificate whose key identifier is K and a
                    // candidate whose SubjectKeyIdentifier is L fail the first rule, yet the
                    // candidate is still returned here if the names match and the signature
                    // verifies.
                    if (Helper.isArraysEquals(possiblyIssuer.getSubject().asn1Encode(),
                            certificate.getIssuer().asn1Encode())) {
                        if (issuerPublicKey.checkBuffer(certificate.getToBeSignedPart(),
                                Convert.x509SignatureToBicrypt(certificate.getSignature())))
                            return possiblyIssuer;
                    }
                }
            }
        } catch (ICException icEx) {
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM,
                    "Произошла неизвестная ошибка: " + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Проверка расположения корневого сертификата в хранилище, в том числе, проверка
     * его самоподписанности.
     *
     * @param rootCertificate Сертификат, для которого делается проверка.
     * @param checkTime       Время для проверки.
     * @return true - корень.
     * @throws ru.galtelin.iccryptotools.errorhandling.ICException В случае неизвестной ошибки.
     */
    public boolean findRoot(ru.galtelin.x509.certificate.Certificate rootCertificate,
                            final Calendar checkTime) throws Exception {
        // True only when the certificate is self-signed and findIssuer returned a result, which
        // means it is stored by encoding, valid at checkTime, and verifies with its own key.
        // findIssuer runs first, so its errors propagate even for a certificate that is not
        // self-signed.
        if (findIssuer(rootCertificate, checkTime) != null && rootCertificate.getSelfSigned())
            return true;
        return false;
    }

    /**
     * Обработка сертификатов для постороения цепочки сертификатов.
     *
     * @param certificate Сертификат, для которого строится цепочка.
     * @param checkTime   Момент проверки.
     * @return Список сертификатов в цепочке.
     * @throws ru.galtelin.iccryptotools.errorhandling.ICException Ошибка при неизвестной ошибке.
     */
    public ArrayList<ru.galtelin.x509.certificate.Certificate> makeChain(
            final ru.galtelin.x509.certificate.Certificate certificate,
            final Calendar checkTime) throws ICException {
        ArrayList<ru.galtelin.x509.certificate.Certificate> chain = new ArrayList<>();
        try {
            // The chain is built upward from the direct issuer, with each step calling findIssuer
            // on the certificate added last.
            ru.galtelin.x509.certificate.Certificate issuer = findIssuer(certificate, checkTime);
            // A certificate already in the chain ends it, so certificates that issue each other
            // give a chain without a root instead of an endless one.
            while (issuer != null && !chain.contains(issuer)) {
                chain.add(issuer);
                // A self-signed issuer is the root and ends the chain.
                if (issuer.getSelfSigned())
                    break;
                // A null result ends the loop and leaves a chain without a root, for example when
                // an intermediate certificate is outside its validity window at checkTime.
                issuer = findIssuer(issuer, checkTime);
            }
        } catch (ICException icEx) {
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM,
                    "Произошла неизвестная ошибка: " + ex.getMessage(), ex);
        }
        // The starting certificate goes first after the loop, so the result runs leaf, issuer, and
        // so on up to the root. For a leaf with no stored issuer, the result is a one-element
        // list.
        chain.add(0, certificate);
        return chain;
    }

    /**
     * Получение всего списка сертификатов, находящихся в хранилище.
     *
     * @return Список сертификатов, обёрнутых классом {@link Certificate
     * Certificate}.
     */
    public synchronized ArrayList<Certificate> getFullStore() {
        // A new list is built on each call, so adding to or removing from the returned list leaves
        // the store unchanged. Each element is wrapped in this package's Certificate class.
        ArrayList<Certificate> certs = new ArrayList<>();
        for (ru.galtelin.x509.certificate.Certificate cert : _certificates) {
            certs.add(new Certificate(cert));
        }
        return certs;
    }

    /**
     * Добавление сертификата для хранения в хранилище при работе.
     *
     * @param certificate Сертификат.
     */
    protected synchronized void add(ru.galtelin.x509.certificate.Certificate certificate) {
        // There is no duplicate check, so adding the same certificate twice stores it twice and
        // later searches see both entries.
        _certificates.add(certificate);
    }

    /**
     * Добавление сертификатов для хранения в хранилище при работе.
     *
     * @param certificates Список сертификатов.
     * @throws Asn1Exception Ошибка при разборе сертификата.
     */
    protected synchronized void add(ArrayList<CertificateChoice> certificates)
            throws Asn1Exception {
        for (CertificateChoice certItem : certificates) {
            // As in proceedCertificateBase, each choice is cast to an X.509 certificate. Here a
            // choice of another kind throws ClassCastException straight to the caller, after the
            // earlier entries have already been added.
            _certificates.add((ru.galtelin.x509.certificate.Certificate) certItem.getCertificate());
        }
    }

    /**
     * Поиск сертификатов в хранилище сертификатов на основании различных данных.
     * Любой из параметров может быть опциональным.
     *
     * @param bicryptKeyIdent Идентификатор ключа биткрипта, указанный в сертификате
     *                        (сертификаты без идентификатора при этом не находятся).
     * @param email           e-mail.
     * @param snils           СНИЛС.
     * @return Найденный список сертификатов.
     * @throws ICException Неизвестная ошибка.
     */
    public ArrayList<Certificate> findCertificate(String bicryptKeyIdent, String email, String snils) throws ICException {
        ArrayList<Certificate> findedCerts = new ArrayList<>();
        for (ru.galtelin.x509.certificate.Certificate certInStore : _certificates) {
            try {
                boolean ok_bcryIdent = false;
                boolean ok_email = false;
                boolean ok_snils = false;

                String fBicrIdent = certInStore.getBicryptKeyIdentifier();
                String fEmail = certInStore.getSubject().getEmail();
                String fSnils = certInStore.getSubject().getSNILS();

                // An empty or null criterion accepts every certificate. A non-empty criterion
                // needs the certificate's field to be present, non-empty and exactly equal under
                // String.equals. For example, a search with only snils "X" returns certificates
                // whose SNILS is "X", while a certificate without a SNILS is left out because
                // ok_snils stays false. With all three criteria empty, every certificate is
                // returned.
                if (bicryptKeyIdent == null || "".equals(bicryptKeyIdent)) {
                    ok_bcryIdent = true;
                } else if (fBicrIdent != null && !"".equals(fBicrIdent)) {
                    ok_bcryIdent = bicryptKeyIdent.equals(fBicrIdent);
                }
                if (email == null || "".equals(email)) {
                    ok_email = true;
                } else if (fEmail != null && !"".equals(fEmail)) {
                    ok_email = email.equals(fEmail);
                }
                if (snils == null || "".equals(snils)) {
                    ok_snils = true;
                } else if (fSnils != null && !"".equals(fSnils)) {
                    ok_snils = snils.equals(fSnils);
                }
                if (ok_bcryIdent && ok_email && ok_snils) {
                    findedCerts.add(new Certificate(certInStore));
                }
            } catch (Throwable ex) {
                // Asn1Exception keeps its error code, and any other throwable becomes code -1 with
                // the original as its cause. The first certificate that fails ends the whole
                // search.
                if (ex instanceof Asn1Exception) {
                    Asn1Exception asnEx = (Asn1Exception) ex;
                    throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
                } else
                    throw new ICException(-1,
                            "Произошла неизвестная ошибка: " + ex.getMessage(), (Exception) ex);
            }
        }
        return findedCerts;
    }

    /**
     * Поиск в списке сертификата, открытый ключ которого соответствует закрытому ключу.
     */
    public Certificate findCertificate(ArrayList<Certificate> certificates, PrivateKey privateKey) throws ICException {
        try {
            // The public key is derived from the private key and compared as raw bytes with each
            // certificate's public key. The first equal one is returned, and null is returned when
            // none matches or the list is empty.
            byte[] pubKey = privateKey.getKey().createPublicKey().getKeyValue();
            for (Certificate cert : certificates) {
                if (Arrays.equals(pubKey, cert.getPublicKey())) {
                    return cert;
                }
            }
        } catch (BicryptException bEx) {
            // The crypto library's error code is carried over into the ICException.
            throw new ICException(bEx.getError());
        }
        return null;
    }

    private ArrayList<Certificate> findCertificateLDAP(String filter) {
        //--todo: ТРЕБУЕТСЯ РЕАЛИЗАЦИЯ
        return new ArrayList<>();
    }
}
