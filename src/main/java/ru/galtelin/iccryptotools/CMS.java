/*
 * Wraps one parsed CMS signed-data structure, built from raw bytes by the public constructor, and
 * answers queries about it: the embedded content, the certificates it carries, the signing times
 * from signed attributes, and the Bicrypt key identifier of each signer. To find a signer's
 * identifier, its signer info is matched against the certificate set. The match uses issuer and
 * serial number when both are present, and the subject key identifier otherwise. ASN.1 errors
 * become ICException with their own error code kept. Every query reads the single m_CMS field and
 * never changes it.
 */
package ru.galtelin.iccryptotools;

import java.util.ArrayList;
import java.util.Calendar;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.Cms.CertificateChoice;
import ru.galtelin.x509.Cms.CertificateType;
import ru.galtelin.x509.Cms.CmsSignedData;
import ru.galtelin.x509.Cms.SignerIdentifier;
import ru.galtelin.x509.Cms.SignerInfo;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.X509Name;
import ru.galtelin.x509.rsaattributes.RsaAttribute;
import ru.galtelin.x509.rsaattributes.RsaAttributeType;
import ru.galtelin.x509.rsaattributes.RsaAttributeValue;

/**
 * Класс CMS
 * 
 * <p>
 * Message Syntax описан в RFC 3369.
 */
public class CMS
{
    /**
     * Объект CMS.
     */
    private CmsSignedData m_CMS = null;
        
    /**
      * Конструктор класса.
      */
    private CMS()
    {
    }
    
    /**
     * Конструктор класса.
     * 
     * @param content данные.
     * 
     * @throws ICException 
     */
    public CMS(byte [] content) throws ICException
    {
        // Asn1Exception is caught before the general handler so its own error code survives. Any
        // other failure is reported as ERR_BAD_PARAM, with the cause attached.
        try
        {
            m_CMS = Helper.getCms(content);
        }
        catch(Asn1Exception asnEx)
        {
        	throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
        catch (Exception ex)
        {
        	throw new ICException(ICError.ERR_BAD_PARAM,
                    "Произошла неизвестная ошибка: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Получить исходные данные.
     * 
     * @return исходные данные или null, если их нет.
     */
    public byte[] getInnerData()
    {
        byte[] content;
        
        content = m_CMS.getContent();
        
        // A zero-length content array is treated the same as absent content, so callers only need
        // a null check.
        if (content == null || content.length <= 0)
        {
            return null;
        }
        
        return content;
    }
    
    /**
     * Возвращает список БИКРИПТ идентификаторов подписантов.
     * 
     * @return Список БИКРИПТ идентификаторов подписантов.
     */
    public ArrayList<String> getSignersBicryptIdentifiers() throws ICException
    {
        // The result holds one entry per signer info, in signer info order. Two signer infos
        // naming the same certificate therefore give a repeated identifier.
        ArrayList<String> bicryptIdentifiers = new ArrayList<String>();
        ru.galtelin.x509.certificate.Certificate signerCertificate = null;
        X509Name issuer;
        byte[] serialNumber;
        byte[] keyIdentifier;
        
        try
        {
            //Проверяем наличие объекта CMS
            if (m_CMS == null)
            {
                throw new ICException(ICError.ERR_BAD_PARAM,
                        "Не инициализирован объект CMS");
            }

            //Проверяем наличие сертификатов в CMS
            ArrayList<CertificateChoice> certificates = m_CMS.getCertificates();
            
            // A CMS with no certificates, or with no signer infos, fails with
            // ERR_CMS_NO_SIGNER_INFO rather than returning an empty list.
            if (certificates.size() < 1)
            {
                throw new ICException(ICError.ERR_CMS_NO_SIGNER_INFO,
                        "Отсутствуют сертификаты в CMS.");
            }
            
            //Проверяем наличие информации о подписантах
            ArrayList<SignerInfo> signerInfos = m_CMS.getSignerInfos();
            
            if (signerInfos.size() < 1)
            {
                throw new ICException(ICError.ERR_CMS_NO_SIGNER_INFO,
                        "Отсутствует информация о подписантах.");
            }
        
            //Получаем информацию о подписантах
            for (SignerInfo signerInfo : signerInfos)
            {                
                //Сертификат ищется заново для каждого подписанта
                signerCertificate = null;
                
                //Получаем информацию об издателе и серийном номере сертификата
                SignerIdentifier signer = signerInfo.getSignerIdentifier();
                keyIdentifier = signer.getSubjectKeyIdentifier();
                issuer = signer.getIssuer();
                serialNumber = signer.getSerialNumber();
                
                // A signer identifier with issuer, serial number and key identifier all null
                // cannot be matched, so the call fails before scanning the certificates.
                if (issuer == null && serialNumber == null && 
                        keyIdentifier == null)
                {
                    throw new ICException(ICError.ERR_UNKNOWN_SIGNER,
                        "Отсутствует информация, идентифицирующая подписанта.");
                }
                
                //Пытаемся найти сертификат, которым была произведена подпись
                for (CertificateChoice certChoice : certificates)
                {
                    ru.galtelin.x509.certificate.Certificate nextCert = 
                            (ru.galtelin.x509.certificate.Certificate)certChoice.getCertificate();
                    
                    //Если сертификат найден, то прекращаем поиск
                    if (signerCertificate != null)
                    {
                        // Once a certificate has matched, the remaining iterations do nothing, so
                        // the first matching certificate in the set wins.
                        continue;
                    }
                    
                    //В зависимости от формы подписи ищем сертификат по данным 
                    //издателя и серийному номеру сертификата либо по 
                    //идентификатору ключа субъекта
                    if (issuer != null && serialNumber != null)
                    {
                       // This branch is taken only when the signer identifier has both issuer and
                       // serial number. If either is missing, the subject key identifier
                       // comparison below is used instead.
                       if (issuer.equals(nextCert.getIssuer()) && 
                               Helper.isArraysEquals(serialNumber, 
                               nextCert.getSerialNumber()))
                       {
                           signerCertificate = nextCert;                           
                       }
                    }
                    else
                    {
                        try
                        {
                            // The signer's key identifier is compared with each certificate's
                            // subject key identifier. Any failure while reading it aborts the
                            // whole call with ERR_UNKNOWN_SIGNER, carrying only the message.
                            if (Helper.isArraysEquals(keyIdentifier,
                                    nextCert.getSubjectKeyIdentifier()))
                            {
                                
                                signerCertificate = nextCert;
                            }
                        }
                        catch (Exception ex)
                        {
                            throw new ICException(ICError.ERR_UNKNOWN_SIGNER,
                                "Ошибка при получении идентификатора Бикрипт: " + 
                                ex.getMessage());
                        }
                    }
                } 
                
                //Если не удалось обнаружить сертификат данного пользователя
                if (signerCertificate == null)
                {
                    // A single signer without a matching certificate fails the whole call, and
                    // identifiers already collected for earlier signers are discarded.
                    throw new ICException(ICError.ERR_CERT_NOT_FOUND,
                        "Сертификат, которым была произведена подпись не содержится в CMS.");
                }
                else
                {
                    try
                    {
                    	bicryptIdentifiers.add(signerCertificate.getBicryptKeyIdentifier());
                    }
                    catch (Exception ex)
                    {
                        //Сообщаем об ошибке и выходим
                        throw new ICException(ICError.ERR_UNKNOWN_SIGNER,
                            "Ошибка при получении идентификатора Бикрипт: " + 
                            ex.getMessage());
                    }                    
                }
            }
            
            //Возвращаем список Бикрипт идентификаторов сертификатов
            return bicryptIdentifiers;
        }
        catch(Asn1Exception asnEx)
        {
        	// Catches ASN.1 errors raised by the certificate and signer accessors anywhere in the
        	// try block and keeps their error code.
        	throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
    }
    
    /**
     * Метод возвращает список сертификатов, содержащихся в объекте CMS.
     * 
     * @return список сертификатов, содержащихся в объекте CMS.
     */
    public ArrayList<Certificate> getCertificates() throws ICException
    {
    	// Unlike getInnerData, this method checks for an uninitialised object before use.
    	if(m_CMS == null)
    		throw new ICException(ICError.ERR_BAD_PARAM, "Ошибка использования метода.");
    	
    	ArrayList<Certificate> list = new ArrayList<Certificate>();

    	try
    	{	    
	    	for(CertificateChoice c_choice : m_CMS.getCertificates())
	    	{		    
	    		// Only plain and extended certificate choices are wrapped; other choice types are
	    		// skipped. The returned list can therefore be shorter than the CMS certificate
	    		// set.
	    		if(c_choice.getCertificateType() != CertificateType.Certificate &&
	    				c_choice.getCertificateType() != CertificateType.ExtendedCertificate)
	    			continue;
	    		
	    		list.add(new Certificate((ru.galtelin.x509.certificate.Certificate)c_choice.getCertificate()));
	    	}
    	}
        catch(Asn1Exception asn_ex)
        {
        	// Only the code and message are kept here; the cause is not attached, unlike in the
        	// constructor.
        	throw new ICException(asn_ex.errorCode(), asn_ex.getMessage());
        }
    	
    	return list;
    }
    
    /**
     * Время подписания сообщения, извлекается из сообщения.
     * Если сообщение подписано несколькими подписантами, то выдается список
     * времен по всем подписантам.
     * 
     * @return время подписания сообщения.
     * @throws ICException 
     */
    public ArrayList<Calendar> getSigningTime() throws ICException
    {
        ArrayList<Calendar> timeList = new ArrayList<Calendar>();
        
        try
        {
            // Each SigningTime attribute contributes only its first value, and signers without
            // that attribute contribute nothing. List positions therefore need not line up with
            // signer infos: with three signers of which only the second has the attribute, the
            // list has one element.
            for (SignerInfo signerInfo : m_CMS.getSignerInfos())
            {
                for (RsaAttribute attribute : signerInfo.getSignedAttributes())
                {
                    if (attribute.getAttributeType()  == 
                            RsaAttributeType.SigningTime)
                    {
                        if (attribute.getValues().size() > 0)
                        {
                            timeList.add((Calendar)((RsaAttributeValue)attribute.getValues().
                                    get(0)).getValue());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a first value that is not a Calendar, is reported as
            // ERR_BAD_PARAM with the message prefixed.
            throw new ICException(ICError.ERR_BAD_PARAM,
                "Ошибка при получении атрибута SigningTime: " +  ex.getMessage());
        }
        
        return timeList;
    }
}
