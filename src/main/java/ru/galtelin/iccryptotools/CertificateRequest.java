package ru.galtelin.iccryptotools;

import java.util.Arrays;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.asn1pars.Asn1pars;
import ru.galtelin.x509.certificate.ExtensionType;
import ru.galtelin.x509.certificate.X509Extension;
import ru.galtelin.x509.certificate.X509Extensions;
import ru.galtelin.x509.certificaterequest.PKCS10CertReq;

/**
 * Запрос на сертификат в формате PKCS#10
 * (Certificate Request Syntax Specification).
 */
public class CertificateRequest
{
	/**
	 * То, что содержится в PKCS10CertReq.
	 */
    private PKCS10CertReq m_PKCS10CertReq = null;
    
    
    /**
     * Конструктор класса.
     */
	private CertificateRequest()
	{
	
	}
	
	/**
	 * Конструктор класса.
	 * 
	 * @param content данные в формате DER или PEM.
	 * @throws ICException 
	 */
	public CertificateRequest(byte [] content) throws ICException
	{
		try
		{
			// DER is tried first. Any failure, not only a format error, triggers the PEM attempt.
			try
			{
				// Если в кодировке DER
				m_PKCS10CertReq = new PKCS10CertReq(content);
			}
			catch (Exception ex)
			{
				// Попытаемся раскодировать из PEM
				m_PKCS10CertReq = new PKCS10CertReq(Asn1pars.decodePem(content));
			}
		}
		catch (Exception ex)
		{
			// When both attempts fail, the error reported is the one from the PEM attempt.
			throw  new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
		}
	}

	/**
	 * Открытый ключ.
	 * 
	 * @return открытый ключ.
	 * @throws ICException 
	 */
	public byte[] getPublicKey() throws ICException
	{
	    byte[] publicKey = null;
	    
	    try
        {
	    	publicKey = m_PKCS10CertReq.getPublicKey();
        }
        catch (Exception ex)
        {
            throw new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
        }
	    
		return publicKey;
	}
	
	/**
	 * Подпись.
	 * 
	 * @return подпись.
	 */
	public byte[] getSignature()
	{
		return m_PKCS10CertReq.getSignature();
	}
		
	/**
	 * Возвращается подписываемая часть запроса.
	 * 
	 * @return Подписанная часть.
	 * @throws ru.galtelin.iccryptotools.errorhandling.ICException 
	 */
	public byte[] getSignedPart() throws ICException
	{
        try
        {
        	// These are the bytes covered by getSignature(); verifying the signature with
        	// getPublicKey() uses this part as its input.
        	return m_PKCS10CertReq.getToBeSignedPart();
        }
        catch (Exception ex)
        {
            throw new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
        }
	}
		
	/**
	 * Вычисление идентификатора ключа Бикрипт.
	 * 
	 * @return идентификатор ключа Бикрипт.
	 * @throws ICException 
	 */
	public String getBicryptKeyIdentifier() throws ICException
	{
	    try
        {
	    	return m_PKCS10CertReq.getBicryptKeyIdentifier();
        }
        catch (Exception ex)
        {
            throw new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
        }
	}
	
	/**
	 * Возвращается серийный номер ключа VpnKey/TLS.
	 * 
	 * @return серийный номер ключа VpnKey/TLS
	 * @throws ru.galtelin.iccryptotools.errorhandling.ICException 
	 */
	public String getVpnKeyTlsSerialNumber() throws ICException
	{
		try
        {
			X509Extensions extensions = m_PKCS10CertReq.getExtensions();
	    	
	    	// A request without extensions and a request without this extension both return "".
	    	if(extensions == null)
	    		return "";	    	
	    	
	    	Object value = extensions.getExtensionValue(ExtensionType.VpnKeyTlsSerialNumber);
	    	
	    	if(value == null)
	    		return "";
	    	
	    	// The cast assumes the parser yields a String for this extension type. Any other type
	    	// leads to a ClassCastException, which is reported as ERR_BAD_PARAM.
	    	return (String)value;
        }
        catch (Exception ex)
        {
            throw new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
        }
	}
	
	/**
	 * Возвращается СНИЛС.
	 * 
	 * @return СНИЛС.
	 * @throws ru.galtelin.iccryptotools.errorhandling.ICException 
	 */
	public String getSnils() throws ICException
	{
		try
        {
			X509Extensions extensions = m_PKCS10CertReq.getExtensions();
	    	
	    	if(extensions == null)
	    	{
	    		return "";
	    	}
	    	
	    	Object value = extensions.getExtensionValue(ExtensionType.Snils);
	    	
	    	if(value == null)
	    	{
	    		return "";
	    	}
	    	
	    	return (String)value;
        }
        catch (Exception ex)
        {
            throw new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
        }
	}
	
	/**
	 * Возвращается владелец сертификата.
	 * 
	 * @return владелец сертификата.
	 */
	public String getSubject()
	{        
		return m_PKCS10CertReq.getSubject().toString();
	}
	
	/**
	 * Вернуть значение расширения по OID.
	 * 
	 * @param oid номер расширения.
	 * 
	 * @return значение расширения.
	 * @throws ICException 
	 */
	public Object getExtensionValueByOid(byte[] oid) throws ICException
	{
		try
		{	    
			// OIDs are compared byte for byte, so the argument must be encoded the same way as
			// extension.getOid(). The first matching extension wins, and no match returns null, as
			// does a request without extensions.
			if(m_PKCS10CertReq.getExtensions() == null)
				return null;
			for(X509Extension extension : m_PKCS10CertReq.getExtensions())
			{
				if(Arrays.equals(oid, extension.getOid()))
					return extension.getValue();
			}
		}
		catch (Exception ex)
		{
			throw new ICException(ICError.ERR_BAD_PARAM, ex.getMessage(), ex);
		}
		
		return null;
	}
}
