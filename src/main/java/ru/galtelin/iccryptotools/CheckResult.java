package ru.galtelin.iccryptotools;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Результат проверки подписи
 *
 */
public class CheckResult {

    /**
     * The only constructor assigns every field, so these initial values are always replaced. Nulls
     * passed in are kept as given.
     */
    private String m_SignerName = "";
    private String m_SignerTitle = "";
    private String m_BicryptIdentifier = "";
    private Certificate m_SignerCertificate = null;
    private Calendar m_DateTimeOfSign = Calendar.getInstance();
    private Boolean m_Result = false;
    private Boolean m_ResultForSpecifiedTime = false;
    private ArrayList<String> m_AdditionalInfo = new ArrayList<String>();


    /**
     * Конструктор класса
     *
     * @param signerName            Имя подписанта
     * @param signerTitle           Информация о подписанте
     * @param bcryIdent             Идентификатор бикрипт
     * @param signerCertificate     Сертификат подписанта
     * @param dateTimeOfSign        Время подписи
     * @param result                Результаты проверки подписи
     * @param resultForSpecifiedTime Результаты проверки подписи на указанное время
     * @param additionalInfo        Дополнительная информация об ошибках.
     */
    public CheckResult(String signerName, String signerTitle, String bcryIdent, Certificate signerCertificate,
                       Calendar dateTimeOfSign, Boolean result, Boolean resultForSpecifiedTime, ArrayList<String> additionalInfo) {
        // Arguments are stored by reference, including the Calendar and the list. Later changes
        // the caller makes to them show through the getters.
        m_SignerName = signerName;
        m_SignerTitle = signerTitle;
        m_BicryptIdentifier = bcryIdent;
        m_SignerCertificate = signerCertificate;
        m_DateTimeOfSign = dateTimeOfSign;
        m_Result = result;
        m_ResultForSpecifiedTime = resultForSpecifiedTime;
        m_AdditionalInfo = additionalInfo;
    }

    /**
     * Возвращает имя подписанта
     *
     * @return имя подписанта
     */
    public String getSignerName() {
        return m_SignerName;
    }

    /**
     * Возвращает информацию о подписанте
     *
     * @return информацию о подписанте
     */
    public String getSignerTitle() {
        return m_SignerTitle;
    }

    /**
     * Возвращает идентификатор бикрипт
     *
     * @return идентификатор бикрипт
     */
    public String getBicryptIdentifier() {
        return m_BicryptIdentifier;
    }

    /**
     * Возвращает сертификат подписанта
     *
     * @return сертификат подписанта
     */
    public Certificate getSignerCertificate() {
        return m_SignerCertificate;
    }

    /**
     * Возвращает время подписи
     *
     * @return время подписи
     */
    public Calendar getDateTimeOfSign() {
        return m_DateTimeOfSign;
    }

    /**
     * Возвращает результаты проверки подписи
     *
     * @return результаты проверки подписи
     */
    public Boolean getResult() {
        // The result is a boxed Boolean. It is null if null was passed to the constructor.
        return m_Result;
    }

    /**
     * Возвращает результаты проверки подписи на указанное время
     *
     * @return результаты проверки подписи на указанное время
     */
    public Boolean getResultForSpecifiedTime() {
        return m_ResultForSpecifiedTime;
    }

    /**
     * Возвращает дополнительная информация об ошибках
     *
     * @return дополнительная информация об ошибках
     */
    public ArrayList<String> getAdditionalInfo() {
        // Returns the stored list itself, so changes to it alter this result.
        return m_AdditionalInfo;
    }


}
