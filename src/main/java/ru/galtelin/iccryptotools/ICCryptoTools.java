package ru.galtelin.iccryptotools;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.BicryptPrivateKey;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.Cms.CertificateChoice;
import ru.galtelin.x509.Cms.CertificateType;
import ru.galtelin.x509.Cms.CertificateTypeInfoCollection;
import ru.galtelin.x509.Cms.CmsContentInfo;
import ru.galtelin.x509.Cms.CmsEnvelopedData;
import ru.galtelin.x509.Cms.CmsSignedData;
import ru.galtelin.x509.Cms.ContentType;
import ru.galtelin.x509.Cms.ContentTypeInfoCollection;
import ru.galtelin.x509.Cms.KeyTransRecipientInfo;
import ru.galtelin.x509.Cms.SignerIdentifier;
import ru.galtelin.x509.Cms.SignerInfo;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.rsaattributes.RsaAttribute;
import ru.galtelin.x509.rsaattributes.RsaAttributeType;
import ru.galtelin.x509.rsaattributes.RsaAttributeValue;

/**
 * Основной класс библиотеки: установка файлов криптобиблиотеки, загрузка закрытых ключей,
 * подпись, проверка подписи, зашифрование и расшифрование сообщений CMS.
 */
public class ICCryptoTools {

    /**
     * Рабочий каталог криптобиблиотеки (каталог установки), общий для всех классов библиотеки.
     */
    private static String _targetPath = "";

    /**
     * Конструктор класса для установки файлов криптобиблиотеки ({@link #installFiles(String)}).
     */
    public ICCryptoTools() {
    }

    /**
     * Конструктор класса с указанием рабочего каталога криптобиблиотеки.
     * @param dllPath каталог, в который установлены файлы криптобиблиотеки
     */
    public ICCryptoTools(String dllPath) {
        _targetPath = dllPath;
    }

    /**
     * Возвращает рабочий каталог криптобиблиотеки.
     * @return путь к рабочему каталогу
     */
    public static String get_TargetPath() {
        return _targetPath;
    }

    /**
     * Устанавливает в каталог файлы, необходимые для работы криптобиблиотеки:
     * начальное заполнение программного датчика случайных чисел.
     * @param dllPath каталог установки
     * @throws ICException ошибка записи файлов
     */
    public void installFiles(String dllPath) throws ICException {
        File dir = new File(dllPath);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new ICException(ICError.ERR_WRITE_FILE, "Не удалось создать каталог: " + dllPath);
        byte[] seed = new byte[64];
        new SecureRandom().nextBytes(seed);
        try {
            Helper.writeToFile(dllPath + "/prnd.db3", seed);
        } catch (IOException ioEx) {
            throw new ICException(ICError.ERR_WRITE_FILE, "Ошибка при записи файла: " + ioEx.getMessage(), ioEx);
        }
    }

    /**
     * Создает контекст криптобиблиотеки над рабочим каталогом.
     */
    private BicryptContext createContext(String gkPath, String uzPath) {
        return createContext(PublicKeyParamSet.B, gkPath, uzPath);
    }

    /**
     * Создает контекст криптобиблиотеки над рабочим каталогом для набора параметров открытого ключа.
     */
    private BicryptContext createContext(PublicKeyParamSet paramSet, String gkPath, String uzPath) {
        return new BicryptContext(_targetPath, _targetPath + "/prnd.db3", paramSet, gkPath, uzPath);
    }

    /**
     * Загружает закрытый ключ из файла (бумажный носитель), защищенный паролем.
     * @param path путь к файлу ключа
     * @param password пароль
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException файл не найден, пустой пароль или ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyFile(String path, String password) throws ICException {
        PrivateKey key = new PrivateKey(createContext("", ""), path, password);
        try {
            key.loadPrivateKeyFile(path, password);
        } catch (BicryptException bEx) {
            throw new ICException(bEx.getError());
        }
        return key;
    }

    /**
     * Загружает закрытый ключ с криптографического жетона (TM).
     * @param timeout максимальное время (мс.) ожидания жетона
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyTM(int timeout) throws ICException {
        PrivateKey key = new PrivateKey(createContext("", ""));
        key.loadPrivateKeyTm(timeout);
        return key;
    }

    /**
     * Загружает закрытый ключ сервера электронной подписи (ФПСУ).
     * @param address адрес сервера
     * @param port порт сервера
     * @param timeout время ожидания ответа (мс.)
     * @param keyNumber номер ключа на сервере
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyFPSU(String address, int port, int timeout, int keyNumber) throws ICException {
        BicryptContext context = createContext("", "");
        context.setFpsu(address, port, timeout);
        PrivateKey key = new PrivateKey(context);
        key.loadPrivateKeyFpsu(keyNumber);
        return key;
    }

    /**
     * Загружает с криптографического жетона закрытый ключ, защищенный мастер-ключом.
     * @param masterKeyPath путь к файлу мастер-ключа
     * @param gkPath путь к файлу главного ключа
     * @param uzPath путь к файлу узлов замены
     * @param timeout максимальное время (мс.) ожидания жетона
     * @return закрытый ключ; статус загрузки - {@link PrivateKey#getStatus()}
     * @throws ICException файл мастер-ключа не найден или ошибка криптобиблиотеки
     */
    public PrivateKey getPrivateKeyMK_TM(String masterKeyPath, String gkPath, String uzPath, int timeout) throws ICException {
        PrivateKey key = new PrivateKey(createContext(gkPath, uzPath), masterKeyPath, true, "");
        key.loadPrivateKeyMK_TM(Helper.readFile(new File(masterKeyPath)), timeout);
        return key;
    }

    /**
     * Подписывает данные и формирует подписанное сообщение CMS (SignedData).
     * @param data подписываемые данные
     * @param key закрытый ключ подписанта
     * @param userCert сертификат подписанта (DER или PEM)
     * @param trustedPath каталог доверенных сертификатов
     * @param crlPath файл списка отозванных сертификатов
     * @param op включать ли данные в сообщение
     * @param len какие сертификаты цепочки включать в сообщение
     * @return подписанное сообщение CMS в кодировке DER
     * @throws ICException сообщение описывает причину неудачи
     */
    public byte[] sign(byte[] data, PrivateKey key, byte[] userCert, String trustedPath, String crlPath,
                       CmsDataOperation op, CmsCertIncludeLength len) throws ICException {
        return signAddNewToCMS(data, null, key, userCert, trustedPath, crlPath, op, len);
    }

    /**
     * Добавляет подпись нового подписанта в подписанное сообщение CMS.
     * Подписи и сертификаты сообщения сохраняются, новые сертификаты добавляются без повторов.
     * @param data подписываемые данные
     * @param cms подписанное сообщение CMS (null - новое сообщение)
     * @param key закрытый ключ подписанта
     * @param userCert сертификат подписанта (DER или PEM)
     * @param trustedPath каталог доверенных сертификатов
     * @param crlPath файл списка отозванных сертификатов
     * @param op включать ли данные в сообщение
     * @param len какие сертификаты цепочки включать в сообщение
     * @return подписанное сообщение CMS в кодировке DER
     * @throws ICException сообщение описывает причину неудачи
     */
    public byte[] signAddNewToCMS(byte[] data, byte[] cms, PrivateKey key, byte[] userCert, String trustedPath,
                                  String crlPath, CmsDataOperation op, CmsCertIncludeLength len) throws ICException {
        CertificateStore store = new CertificateStore(trustedPath);
        SignContext context = new SignContext(key, userCert, store, loadCrl(crlPath, store), len);
        try {
            CmsSignedData signedData = context.getSampleCms();
            if (cms != null)
                signedData = mergeCertificates(Helper.getCms(cms), signedData.getCertificates());
            SignerInfo signerInfo = createSignerInfo(context.getSignerCertificate(), data,
                    Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            signerInfo.setSignature(Convert.bicryptSignatureToX509(key.signBuffer(signerInfo.getSignedAttributesEncoded())));
            signedData.getSignerInfos().add(signerInfo);
            if (op == CmsDataOperation.IncludeDataInCms)
                signedData.setContent(data);
            return encodeSignedData(signedData);
        } catch (ICException icEx) {
            throw icEx;
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Ошибка при формировании подписи: " + ex.getMessage(), ex);
        }
    }

    /**
     * Готовит сообщение CMS к подписи: добавляет подписанта с подписываемыми атрибутами без подписи.
     * Сертификат, цепочка и список отозванных проверяются так же, как при подписи.
     * @param signingTime время подписи
     * @param data подписываемые данные
     * @param cms подписанное сообщение CMS (null - новое сообщение)
     * @param userCert сертификат подписанта (DER или PEM)
     * @param trustedPath каталог доверенных сертификатов
     * @param crlPath файл списка отозванных сертификатов
     * @return сообщение CMS в кодировке Base64
     * @throws ICException сообщение описывает причину неудачи
     */
    public String prepareCms(Calendar signingTime, byte[] data, byte[] cms, byte[] userCert, String trustedPath,
                             String crlPath) throws ICException {
        CertificateStore store = new CertificateStore(trustedPath);
        IC_Crl crl = loadCrl(crlPath, store);
        Certificate certificate = new Certificate(userCert);
        ArrayList<ru.galtelin.x509.certificate.Certificate> chain = checkChain(certificate, store, crl);
        try {
            ArrayList<CertificateChoice> certs = new ArrayList<CertificateChoice>();
            for (ru.galtelin.x509.certificate.Certificate cert : chain.subList(0, Math.max(1, chain.size() - 1)))
                certs.add(new CertificateChoice(CertificateTypeInfoCollection.findInfo(CertificateType.Certificate), cert));
            CmsSignedData signedData = new CmsSignedData();
            signedData.setVersion((byte) 1);
            signedData.setContentType(ContentTypeInfoCollection.findInfo(ContentType.Data));
            signedData = mergeCertificates(cms == null ? signedData : Helper.getCms(cms), certs);
            signedData.getSignerInfos().add(createSignerInfo(certificate, data, signingTime));
            return Base64.encode(encodeSignedData(signedData));
        } catch (ICException icEx) {
            throw icEx;
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Ошибка при подготовке CMS: " + ex.getMessage(), ex);
        }
    }

    /**
     * Подписывает подготовленное сообщение CMS ({@link #prepareCms}): подпись ставится подписанту,
     * сертификат которого в сообщении соответствует закрытому ключу.
     * @param cms подготовленное сообщение CMS
     * @param key закрытый ключ подписанта
     * @return подписанное сообщение CMS в кодировке DER
     * @throws ICException сообщение описывает причину неудачи
     */
    public byte[] signCMS(byte[] cms, PrivateKey key) throws ICException {
        Certificate certificate = new CertificateStore().findCertificate(new CMS(cms).getCertificates(), key);
        if (certificate == null)
            throw new ICException(ICError.ERR_CERT_NOT_FOUND, "В CMS нет сертификата, соответствующего закрытому ключу.");
        try {
            CmsSignedData signedData = Helper.getCms(cms);
            for (SignerInfo signerInfo : signedData.getSignerInfos()) {
                SignerIdentifier sid = signerInfo.getSignerIdentifier();
                boolean unsigned = signerInfo.getSignature() == null || signerInfo.getSignature().length == 0;
                if (unsigned && certificate.getX509Certificate().getIssuer().equals(sid.getIssuer())
                        && Helper.isArraysEquals(certificate.getSerialNumber(), sid.getSerialNumber())) {
                    signerInfo.setSignature(Convert.bicryptSignatureToX509(key.signBuffer(signerInfo.getSignedAttributesEncoded())));
                    return encodeSignedData(signedData);
                }
            }
        } catch (ICException icEx) {
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Ошибка при подписи CMS: " + ex.getMessage(), ex);
        }
        throw new ICException(ICError.ERR_CMS_NO_SIGNER_INFO, "В CMS нет неподписанного подписанта с сертификатом ключа.");
    }

    /**
     * Проверяет подписи всех подписантов сообщения CMS.
     * @param data исходные данные (null - данные берутся из сообщения)
     * @param cms подписанное сообщение CMS (DER или PEM)
     * @param trustedPath каталог доверенных сертификатов
     * @param crlPath файл списка отозванных сертификатов
     * @param specifiedTime время, на которое дополнительно проверяется цепочка сертификатов
     * @return результаты проверки, по одному на подписанта
     * @throws ICException сообщение не читается, нет данных, каталога или файла СОС
     */
    public List<CheckResult> check(byte[] data, byte[] cms, String trustedPath, String crlPath,
                                   Calendar specifiedTime) throws ICException {
        CmsSignedData signedData;
        try {
            signedData = Helper.getCms(cms);
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Ошибка при чтении CMS: " + ex.getMessage(), ex);
        }
        byte[] content = data != null ? data : signedData.getContent();
        if (content == null)
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указаны данные, подпись которых проверяется.");
        CertificateStore trustedStore = new CertificateStore(trustedPath);
        byte[] crlData = readCrl(crlPath);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String crlError = null;
        IC_Crl crl = null;
        try {
            crl = new IC_Crl(crlData, trustedStore, now);
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        } catch (ICException icEx) {
            crlError = "Список отозванных сертификатов не принят: " + icEx.getAdditionalMessage();
        }
        try {
            CertificateStore chainStore = new CertificateStore(trustedPath);
            chainStore.add(signedData.getCertificates());
            ArrayList<ru.galtelin.x509.certificate.Certificate> candidates =
                    new ArrayList<ru.galtelin.x509.certificate.Certificate>();
            for (Certificate cert : chainStore.getFullStore())
                candidates.add(cert.getX509Certificate());
            byte[] digest = hash(content);
            List<CheckResult> results = new ArrayList<CheckResult>();
            for (SignerInfo signerInfo : signedData.getSignerInfos()) {
                ArrayList<String> info = new ArrayList<String>();
                ru.galtelin.x509.certificate.Certificate cert =
                        findSignerCertificate(signerInfo.getSignerIdentifier(), candidates);
                if (cert == null) {
                    info.add("Сертификат подписанта не найден ни в CMS, ни в доверенном каталоге.");
                    results.add(new CheckResult("", "", "", null, null, false, false, info));
                    continue;
                }
                Calendar signingTime = null;
                byte[] messageDigest = null;
                for (RsaAttribute attribute : signerInfo.getSignedAttributes()) {
                    Object value = attribute.getValues().isEmpty() ? null
                            : ((RsaAttributeValue) attribute.getValues().get(0)).getValue();
                    if (attribute.getAttributeType() == RsaAttributeType.SigningTime)
                        signingTime = (Calendar) value;
                    else if (attribute.getAttributeType() == RsaAttributeType.MessageDigest)
                        messageDigest = (byte[]) value;
                }
                boolean valid = true;
                if (!Helper.isArraysEquals(digest, messageDigest)) {
                    valid = false;
                    info.add("Хэш данных не совпадает с хэшем в подписи.");
                }
                byte[] signature = signerInfo.getSignature();
                CryptoPublicKey publicKey = createContext(Helper.getPublicKeyParamSet(cert), "", "")
                        .loadPublicKey(cert.getPublicKey(), "check_sign");
                if (signature == null || signature.length == 0 || !publicKey.checkBuffer(
                        signerInfo.getSignedAttributesEncoded(), Convert.x509SignatureToBicrypt(signature))) {
                    valid = false;
                    info.add("Подпись неверна.");
                }
                if (crlError != null) {
                    valid = false;
                    info.add(crlError);
                }
                boolean chainNow = isChainTrusted(cert, chainStore, trustedStore, crl, now, info, "");
                boolean chainSpecified = isChainTrusted(cert, chainStore, trustedStore, crl, specifiedTime, info,
                        " на указанное время");
                results.add(new CheckResult(cert.getSubject().getCommonName(), cert.getSubject().toString(),
                        cert.getBicryptKeyIdentifier(), new Certificate(cert), signingTime, valid && chainNow,
                        valid && chainSpecified, info));
            }
            return results;
        } catch (ICException icEx) {
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Ошибка при проверке подписи: " + ex.getMessage(), ex);
        }
    }

    /**
     * Зашифровывает данные для получателей.
     * @param data данные
     * @param recipientCerts сертификаты получателей (DER или PEM)
     * @param trustedPath каталог доверенных сертификатов
     * @param crlPath файл списка отозванных сертификатов
     * @return сообщение CMS EnvelopedData в кодировке DER
     * @throws ICException сообщение описывает причину неудачи
     */
    public byte[] encrypt(byte[] data, ArrayList<byte[]> recipientCerts, String trustedPath, String crlPath)
            throws ICException {
        if (data == null || recipientCerts == null || recipientCerts.isEmpty())
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указаны данные или сертификаты получателей.");
        CertificateStore store = new CertificateStore(trustedPath);
        IC_Crl crl = loadCrl(crlPath, store);
        ArrayList<Certificate> recipients = new ArrayList<Certificate>();
        for (byte[] recipientCert : recipientCerts) {
            recipients.add(new Certificate(recipientCert));
            checkChain(recipients.get(recipients.size() - 1), store, crl);
        }
        try {
            SecureRandom random = new SecureRandom();
            byte[] contentKey = new byte[32];
            byte[] iv = new byte[8];
            random.nextBytes(contentKey);
            random.nextBytes(iv);
            BicryptContext context = createContext("", "");
            CmsEnvelopedData envelopedData = new CmsEnvelopedData(iv, context.cipherCfb(true, contentKey, iv, data));
            for (Certificate recipient : recipients) {
                ru.galtelin.x509.certificate.Certificate cert = recipient.getX509Certificate();
                byte[] ukm = new byte[8];
                random.nextBytes(ukm);
                BicryptPrivateKey ephemeralKey = createContext(Helper.getPublicKeyParamSet(cert), "", "")
                        .generatePrivateKey();
                byte[] kek = ephemeralKey.agreeKey(cert.getPublicKey(), ukm);
                envelopedData.getRecipientInfos().add(new KeyTransRecipientInfo(cert, context.wrapKey(kek, ukm, contentKey),
                        ephemeralKey.createPublicKey().getKeyValue(), ukm));
            }
            return new CmsContentInfo(ContentTypeInfoCollection.findInfo(ContentType.EnvelopedData),
                    envelopedData.asn1Encode()).asn1Encode();
        } catch (ICException icEx) {
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_ENCRYPT, "Ошибка при зашифровании данных: " + ex.getMessage(), ex);
        }
    }

    /**
     * Расшифровывает сообщение CMS EnvelopedData.
     * @param envelopedCms сообщение CMS EnvelopedData
     * @param key закрытый ключ получателя
     * @param recipientCert сертификат получателя (DER или PEM)
     * @return расшифрованные данные
     * @throws ICException сообщение описывает причину неудачи
     */
    public byte[] decrypt(byte[] envelopedCms, PrivateKey key, byte[] recipientCert) throws ICException {
        CmsContentInfo contentInfo;
        try {
            contentInfo = new CmsContentInfo(envelopedCms);
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
        if (contentInfo.getContentType() != ContentType.EnvelopedData)
            throw new ICException(ICError.ERR_NOT_ENVELOPED_DATA_TYPE, "Содержимое CMS не является EnvelopedData.");
        ru.galtelin.x509.certificate.Certificate cert = new Certificate(recipientCert).getX509Certificate();
        if (key == null || key.getKey() == null)
            throw new ICException(ICError.ERR_DECRYPT, "Закрытый ключ не загружен.");
        try {
            CmsEnvelopedData envelopedData = new CmsEnvelopedData(contentInfo.getEncodedContent());
            for (KeyTransRecipientInfo recipient : envelopedData.getRecipientInfos()) {
                if (recipient.isFor(cert)) {
                    BicryptContext context = createContext("", "");
                    byte[] kek = key.getKey().agreeKey(recipient.getEphemeralPublicKey(), recipient.getUkm());
                    byte[] contentKey = context.unwrapKey(kek, recipient.getUkm(), recipient.getWrappedKey());
                    return context.cipherCfb(false, contentKey, envelopedData.getIv(), envelopedData.getEncryptedContent());
                }
            }
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_DECRYPT, "Ошибка при расшифровании данных: " + ex.getMessage(), ex);
        }
        throw new ICException(ICError.ERR_DECRYPT, "В CMS нет получателя с указанным сертификатом.");
    }

    /**
     * Ищет сертификат подписанта по издателю и серийному номеру или по идентификатору ключа субъекта.
     */
    private ru.galtelin.x509.certificate.Certificate findSignerCertificate(SignerIdentifier sid,
            ArrayList<ru.galtelin.x509.certificate.Certificate> candidates) {
        for (ru.galtelin.x509.certificate.Certificate cert : candidates) {
            if (sid.getIssuer() != null && sid.getSerialNumber() != null) {
                if (sid.getIssuer().equals(cert.getIssuer())
                        && Helper.isArraysEquals(sid.getSerialNumber(), cert.getSerialNumber()))
                    return cert;
            } else if (Helper.isArraysEquals(sid.getSubjectKeyIdentifier(), cert.getSubjectKeyIdentifier())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Проверяет, что цепочка сертификата на момент времени доходит до корневого сертификата из
     * доверенного каталога и что ни один ее сертификат не отозван; причины отказа пишутся в info.
     */
    private boolean isChainTrusted(ru.galtelin.x509.certificate.Certificate cert, CertificateStore chainStore,
                                   CertificateStore trustedStore, IC_Crl crl, Calendar time,
                                   ArrayList<String> info, String suffix) throws Exception {
        ArrayList<ru.galtelin.x509.certificate.Certificate> chain = chainStore.makeChain(cert, time);
        ru.galtelin.x509.certificate.Certificate root = chain.get(chain.size() - 1);
        if (!root.getSelfSigned() || !trustedStore.findRoot(root, time)) {
            info.add("Не удалось построить цепочку до доверенного корневого сертификата" + suffix + ".");
            return false;
        }
        for (ru.galtelin.x509.certificate.Certificate chainCert : chain) {
            if (crl != null && crl.getX509Crl().findCertificate(chainCert) > -1) {
                info.add("Сертификат " + chainCert.getSubject().getCommonName() + " содержится в списке отозванных" +
                        suffix + ".");
                return false;
            }
        }
        return true;
    }

    /**
     * Читает список отозванных сертификатов и проверяет его на текущий момент.
     */
    private IC_Crl loadCrl(String crlPath, CertificateStore store) throws ICException {
        try {
            return new IC_Crl(readCrl(crlPath), store, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
    }

    /**
     * Читает файл списка отозванных сертификатов.
     */
    private byte[] readCrl(String crlPath) throws ICException {
        File crlFile = new File(crlPath);
        if (!crlFile.isFile())
            throw new ICException(ICError.ERR_OPEN_FILE, "Не удалось обнаружить файл СОС: " + crlPath);
        return Helper.readFile(crlFile);
    }

    /**
     * Строит цепочку сертификата до доверенного корневого и проверяет, что ни один сертификат
     * цепочки не отозван.
     * @return цепочка: сертификат, издатели, корневой сертификат
     */
    private ArrayList<ru.galtelin.x509.certificate.Certificate> checkChain(Certificate certificate,
            CertificateStore store, IC_Crl crl) throws ICException {
        ArrayList<ru.galtelin.x509.certificate.Certificate> chain = store.makeChain(certificate.getX509Certificate(),
                Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        if (!chain.get(chain.size() - 1).getSelfSigned())
            throw new ICException(ICError.ERR_NOT_ISSUER_CERTIFICATE, "Не удалось построить цепочку сертификата " +
                    certificate.getSubject() + " до корневого сертификата.");
        for (ru.galtelin.x509.certificate.Certificate cert : chain) {
            if (crl.getX509Crl().findCertificate(cert) > -1)
                throw new ICException(ICError.ERR_CERT_IN_CRL, "Сертификат " + cert.getSubject().getCommonName() +
                        " содержится в списке отозванных.");
        }
        return chain;
    }

    /**
     * Добавляет в сообщение сертификаты, которых в нем еще нет.
     */
    private CmsSignedData mergeCertificates(CmsSignedData signedData, ArrayList<CertificateChoice> certs) throws Exception {
        for (CertificateChoice choice : certs) {
            byte[] der = ((ru.galtelin.x509.certificate.Certificate) choice.getCertificate()).asn1Encode();
            boolean present = false;
            for (CertificateChoice existing : signedData.getCertificates()) {
                if (existing.getCertificateType() == CertificateType.Certificate && Helper.isArraysEquals(der,
                        ((ru.galtelin.x509.certificate.Certificate) existing.getCertificate()).asn1Encode()))
                    present = true;
            }
            if (!present)
                signedData.getCertificates().add(choice);
        }
        return signedData;
    }

    /**
     * Создает подписанта с подписываемыми атрибутами: тип содержимого, время подписи, хэш данных.
     */
    private SignerInfo createSignerInfo(Certificate certificate, byte[] data, Calendar signingTime) throws ICException {
        ru.galtelin.x509.certificate.Certificate cert = certificate.getX509Certificate();
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(cert.getIssuer(), cert.getSerialNumber()));
        signerInfo.getSignedAttributes().add(new RsaAttribute(RsaAttributeType.ContentType, ContentType.Data));
        signerInfo.getSignedAttributes().add(new RsaAttribute(RsaAttributeType.SigningTime, signingTime));
        signerInfo.getSignedAttributes().add(new RsaAttribute(RsaAttributeType.MessageDigest, hash(data)));
        return signerInfo;
    }

    /**
     * Хэш ГОСТ Р 34.11-94 данных.
     */
    private byte[] hash(byte[] data) throws ICException {
        if (data == null)
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указаны подписываемые данные.");
        return createContext("", "").getHash(data);
    }

    /**
     * Кодирует подписанное сообщение в ContentInfo (DER).
     */
    private byte[] encodeSignedData(CmsSignedData signedData) throws Asn1Exception {
        return new CmsContentInfo(ContentTypeInfoCollection.findInfo(ContentType.SignedData),
                signedData.asn1Encode()).asn1Encode();
    }
}
