package ru.galtelin.iccryptotools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.Cms.CertificateChoice;
import ru.galtelin.x509.Cms.CertificateType;
import ru.galtelin.x509.Cms.CertificateTypeInfoCollection;
import ru.galtelin.x509.Cms.CmsSignedData;
import ru.galtelin.x509.Cms.ContentType;
import ru.galtelin.x509.Cms.ContentTypeInfoCollection;
import ru.galtelin.x509.crl.Crl;

/**
 * Класс с управляющими параметрами цифровой подписи.
 * Также в классе содержится образец подписанного сообщения.
 */
public class SignContext
{
    private PrivateKey m_Key;									// закрытый ключ
    private Certificate m_Certificate;							// сертификат подписанта
    private CertificateStore m_TrustedStore;					// каталог корневых сертификатов
    private Crl m_Crl;											// интерфейс списка отозванных сертификатов
    private CmsCertIncludeLength m_IncludeCertsLen;						// какие сертификаты цепочки включать в сообщение
    private CmsSignedData m_SampleCms;							// образец подписанного сообщения
    private String m_TargetPath;                                // путь к рабочему каталогу
    private String m_PrndPath;                                  // путь к генератору случайных чисел

    /**
     * Создает контекст подписи.
     * Результат создания - образец подписанного сообщения и соответствующие заполненные таблицы его характеристик.
     * @param key - объект с закрытым ключом подписи, соответствующим открытому ключу из сертификата. не null.
     * @param userCertificate - сертификат подписанта ASN.1 массивом байт.
     * @param trustedStore - объект каталога с доверенными корневыми сертификатами.
     * @param crl - объект списка отозванных сертификатов.
     * @param includeCertsLen - какие сертификаты цепочки включать в сообщение.
     * @throws ICException - от других модулей IC. сообщение описывает причины неудачи.
     */
    public SignContext(PrivateKey key, byte[] userCertificate,
                       CertificateStore trustedStore, IC_Crl crl,
                       CmsCertIncludeLength includeCertsLen) throws ICException {
        /* Входные параметры */
        if (key == null)
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указан закрытый ключ.");

        if (userCertificate == null)
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указан сертификат подписанта.");

        if (trustedStore == null)
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указан каталог с доверенными " +
                    "сертификатами.");

        if (crl == null)
            throw new ICException(ICError.ERR_BAD_PARAM, "Не указан каталог список отозванных " +
                    "сертификатов.");

		/* Исходные данные */
        m_Key = key;
        m_Certificate = new Certificate(userCertificate);
        m_TrustedStore = trustedStore;
        m_Crl = crl.getX509Crl();
        m_IncludeCertsLen = includeCertsLen;
        m_TargetPath = ICCryptoTools.get_TargetPath();
        // For example, a target path of /data gives /data/prnd.db3.
        m_PrndPath = m_TargetPath + "/prnd.db3";
				
				/* Образец подписанного сообщения */
        m_SampleCms = new CmsSignedData();
        // This must run last, because it reads every field assigned above, including both paths
        // used for the trial signature.
        createSampleCms();
    }

    /**
     * Возвращает закрытый ключ подписанта.
     * @return - объект закрытого ключа
     */
    public PrivateKey getPrivateKey() {
        return m_Key;
    }

    /**
     * Возвращает сертификат подписанта.
     * @return - объект сертификата.
     */
    public Certificate getSignerCertificate() {
        return m_Certificate;
    }

    /**
     * Возвращает копию образца сообщения (версия, сертификаты и тип содержимого).
     * @return объект подписанного сообщения
     */
    public CmsSignedData getSampleCms() throws Exception {
        // Each call returns a new object, so callers can add to it without changing the sample.
        // The certificate entries themselves are the same objects as in the sample.
        CmsSignedData cms = new CmsSignedData();
        cms.setVersion(m_SampleCms.getVersion());
        cms.getCertificates().addAll(m_SampleCms.getCertificates());
        cms.setContentType(m_SampleCms.getContentType());
        return cms;
    }

    /**
     * Сравнивает корректность предоставленного сертификата с закрытым ключом:
     * проверяет сопряженность открытого ключа, зашитого в сертификате, с закрытым.
     * @param key - закрытый ключ объект PrivateKey
     * @param certificate - сертификат объектом x.509 ASN1
     * @return - булев результат проверки соответствия ключей; true если закрытый ключ соответствует сертификату
     * @throws ICException - сообщение описывает причины неудачи.
     */
    private boolean isPrivateKeyMatchesCertificate(PrivateKey key,
                                                   ru.galtelin.x509.certificate.Certificate certificate) throws ICException {
        // A missing key or one whose status is not OK counts as a mismatch, so the caller reports
        // ERR_DIFFERENT rather than an exception.
        if (key == null || key.getStatus() != ICError.ERR_OK.getValue())
            return false;

				/* Тестовые данные для пробной подписи */
        byte[] testData = {
                0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00,
                0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00,
                0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x01,
                0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00
        };

        // Identifiers are compared only when both the certificate and the key have a non-empty
        // one. A mismatch rejects the key without a trial signature; otherwise the trial signature
        // alone decides.
        try {
						/* Согласованность ключевой пары по идентификатору (если есть в сертификате) */
            if (certificate.getBicryptKeyIdentifier() != null && !certificate.getBicryptKeyIdentifier().isEmpty() &&
                !key.getKeyIdent().isEmpty() && key.getKeyIdent().compareTo(certificate.getBicryptKeyIdentifier()) != 0)
                return false;

            // The key is proven by signing fixed data and verifying the result with the public key
            // taken from the certificate.
            byte[] signature = key.signBuffer(testData);
            PublicKeyParamSet cryptoParamSet = Helper.getPublicKeyParamSet(certificate);
            // This verification context uses the parameter set from the certificate, so it does
            // not depend on the key's own context.
            BicryptContext cntxtCheck = new BicryptContext(m_TargetPath, m_PrndPath, cryptoParamSet);
            CryptoPublicKey signerPublicKey = cntxtCheck.loadPublicKey(certificate.getPublicKey(),"check_sign");
            return signerPublicKey.checkBuffer(testData,signature);
        } catch (Exception ex) {
            // Any failure while signing, loading or verifying becomes ERR_BAD_KEY. A signature
            // that simply does not verify returns false instead.
            throw new ICException(ICError.ERR_BAD_KEY, "Произошла ошибка при проверке " +
                    "соответствия ключа и сертификата: " + ex.getMessage());
        }
    }

    /**
     * Создает объект подписанного сообщения.
     * @throws ICException - от разных модулей IC - сообщение описывает причины неудачи.
     */
    private void createSampleCms() throws ICException {
        try {
            if (m_TrustedStore == null)
                throw new ICException(ICError.ERR_BAD_PARAM, "Не указан каталог " +
                        "с доверенными сертификатами.");

            ru.galtelin.x509.certificate.Certificate signerCertificate = m_Certificate.getX509Certificate();

            if (!(isPrivateKeyMatchesCertificate(m_Key, signerCertificate)))
                throw new ICException(ICError.ERR_DIFFERENT, "Закрытый ключ не соответствует " +
                        "предоставленному сертификату.");

            // The chain is built for the current moment in GMT.
            ArrayList<ru.galtelin.x509.certificate.Certificate> chain = m_TrustedStore.makeChain(signerCertificate,
                    Calendar.getInstance(TimeZone.getTimeZone("GMT")));

            // The chain is accepted only when its last element is self-signed, so a chain that
            // stops before a root is rejected here, before any revocation check.
            if (!(chain.get(chain.size() - 1)).getSelfSigned())
                throw new ICException(ICError.ERR_NOT_ISSUER_CERTIFICATE, "При проверке сертификата " +
                        "подписи не удалось построить цепочку до корневого сертификата.");

            if (chain.size() < 1)
                chain.add(signerCertificate);

            // Every certificate in the chain, including the root, is looked up in the revocation
            // list. The first one found aborts creation.
            for (ru.galtelin.x509.certificate.Certificate cert : chain) {
                int index = m_Crl.findCertificate(cert);
                if (index > -1)
                    throw new ICException(ICError.ERR_CERT_IN_CRL, "Сертификат " + cert.getSubject().getCommonName() +
                            " содержится в списке отозванных.");
            }

						/* 1 - версия 
						 * ContentType - id_cms_Data - Data(1.2.840.113549.1.7.1)*/
            m_SampleCms.setVersion((byte) 1);
            m_SampleCms.setContentType(ContentTypeInfoCollection.findInfo(ContentType.Data));

						/* сертификаты */
            ArrayList<CertificateChoice> certs = new ArrayList<CertificateChoice>();
            // A null includeCertsLen is not checked in the constructor, so it fails here and is
            // reported by the general handler below as ERR_BAD_PARAM.
            switch(m_IncludeCertsLen) {
                case All:
                    for (ru.galtelin.x509.certificate.Certificate cert : chain)
                        certs.add(new CertificateChoice(CertificateTypeInfoCollection.findInfo(CertificateType.Certificate), cert));
                    break;
                case AllExceptRoot:
                    for (ru.galtelin.x509.certificate.Certificate cert : chain)
                        certs.add(new CertificateChoice(CertificateTypeInfoCollection.findInfo(CertificateType.Certificate), cert));
                    // The root is dropped only when more than one certificate was collected, so a
                    // lone self-signed signer certificate stays in the message.
                    if (certs.size() > 1)
                        certs.remove(certs.size() - 1);
                    break;
                case OnlySigner:
                    certs.add(new CertificateChoice(CertificateTypeInfoCollection.findInfo(CertificateType.Certificate), chain.get(0)));
                    break;
            }						
            m_SampleCms.getCertificates().addAll(certs);
        } catch (ICException icEx) {
            // This is rethrown unchanged, so specific codes such as ERR_DIFFERENT or
            // ERR_CERT_IN_CRL are not replaced by ERR_BAD_PARAM.
            throw icEx;
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Произошла ошибка: " + ex.getMessage(), ex);
        }
    }
}
