package ru.galtelin.iccryptotools;

import java.util.ArrayList;
import java.util.Calendar;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.interfaces.CryptoPublicKey;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.crl.Crl;

/**
 * Сохраняет в себе список отозванных сертификатов и производит его простейшую проверку при создании
 */
public class IC_Crl {

    private Crl m_Crl;
    /**
     * Read once, when the object is created. Later changes to the target path do not affect this
     * instance.
     */
    private String m_TargetPath = ICCryptoTools.get_TargetPath();
    /**
     * Derived from the target path. For example, "/opt/ic" gives "/opt/ic/prnd.db3".
     */
    private String m_PrndPath = m_TargetPath + "/prnd.db3";

    /**
     * Возвращает соответствующий объект класа Crl, представленного
     * в виде ASN1-регистратора.
     *
     * @return соответствущий объект класа Crl
     */
    public Crl getX509Crl() {
        return m_Crl;
    }

    /**
     * Конструктор класса. Сохраняет список отозванных сертификатов из параметра:
     * ASN1-объект.
     *
     * @param b_crl     ASN1-объект
     * @param store     список сертификатов для проверки подписи списка отозванных.
     * @param timeToCheck Время для проверки работоспособности списка отозванных.
     * @throws Asn1Exception при невозможности интерпретации объеккта в качестве ASN1-объекта
     * @throws ICException   при ошибках проверки подписи списка отозванных.
     */
    public IC_Crl(byte[] b_crl, CertificateStore store, Calendar timeToCheck) throws Asn1Exception, ICException {
        // Parsing errors surface as Asn1Exception before any checks run.
        m_Crl = new Crl(b_crl);
        checkCrl(store, timeToCheck);
    }

    /**
     * Проверяет CRLи его подпись
     *
     * @param certStore   Коллекция сертификаов
     * @param timeToCheck Время указываемо для проверки.
     * @throws ICException при ошибках подписи списка отозванных.
     */
    private void checkCrl(CertificateStore certStore, Calendar timeToCheck) throws ICException {
        // The check time must lie within [thisUpdate, nextUpdate]. Both boundary instants are
        // accepted.
        if ((timeToCheck.after(m_Crl.getNextUpdate())) || (timeToCheck.before(m_Crl.getThisUpdate()))) {
            throw new ICException(ICError.ERR_CRL_TIME, "Срок действия СОС еще не наступил или уже истек.");
        }

        boolean checkResult = false;
        try {
            byte[] signature = this.m_Crl.getSignature();
            byte[] toBeSignedPart = this.m_Crl.getToBeSignedPart();
            //проверить подпись списка отзыва по всем сертификатам
            for (Certificate ic_cert : certStore.getFullStore()) {
                ru.galtelin.x509.certificate.Certificate cert = ic_cert.getX509Certificate();
                PublicKeyParamSet cryptoParamSet = Helper.getPublicKeyParamSet(cert);

                BicryptContext cntxt = null;
                try {
                    // A new context is created for each certificate, because the parameter set
                    // depends on that certificate's key.
                    cntxt = new BicryptContext(m_TargetPath, m_PrndPath, cryptoParamSet);
                } catch (Exception bcryEx) {
                    throw new ICException(ICError.ERR_INIT, "Ошибка при инициализации криптобиблиотеки: " + bcryEx.getMessage(), bcryEx);
                }

                CryptoPublicKey issuerPublicKey = cntxt.loadPublicKey(cert.getPublicKey(), "check_sign");
                //проверка подписи
                checkResult = issuerPublicKey.checkBuffer(toBeSignedPart, Convert.x509SignatureToBicrypt(signature));

                // The first certificate whose key verifies the signature must chain to a
                // self-signed root. Otherwise the check fails rather than trying the next
                // certificate.
                if (checkResult) {
                    //check certificate for Issuer certificate
                    ArrayList<ru.galtelin.x509.certificate.Certificate> crlChain = certStore.makeChain(cert, timeToCheck);
                    if (!crlChain.get(crlChain.size() - 1).getSelfSigned()) {
                        throw new ICException(ICError.ERR_NOT_ISSUER_CERTIFICATE, "При проверке сертификата подписи для СОС не удалось построить цепочку до корневого сертификата.");
                    }
                    break;
                }
            }
        } catch (ICException icEx) {
            throw icEx;
        } catch (Asn1Exception asnEx) {
            // ICException and Asn1Exception keep their own codes. Any other Exception thrown in
            // the loop is rewrapped with ERR_BAD_PARAM.
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        } catch (Exception ex) {
            throw new ICException(ICError.ERR_BAD_PARAM, "Произошла неизвестная ошибка: " + ex.getMessage(), ex);
        }

        // Reached only when no certificate verified the signature.
        if (!checkResult) {
            throw new ICException(ICError.ERR_BAD_CRL_SIGN, "В доверенном каталоге не удалось найти издателя СОС.");
        }
    }
}
