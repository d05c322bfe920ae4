/*
 * Wraps one parsed X.509 certificate and exposes its subject, issuer, serial number, public key,
 * email, SNILS and Bicrypt identifier. It can re-encode the certificate as DER, Base64 or PEM. It
 * is built either from PEM or DER bytes, or around an already parsed certificate, which is how
 * CMS.getCertificates hands certificates out. Most accessors delegate to the wrapped object and
 * translate failures: an Asn1Exception keeps its error code, and anything else becomes code -1
 * with the cause attached.
 */
package ru.galtelin.iccryptotools;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.asn1pars.Asn1pars;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;

public class Certificate
{
    private ru.galtelin.x509.certificate.Certificate _certificate;

    public Certificate(byte[] certificateData) throws ICException
    {
        // Попытаемся раскодировать сертификат в PEM формате
        byte[] derCertificate;
        // PEM decoding is tried first, and any failure makes the input be taken as DER unchanged.
        // Malformed PEM therefore surfaces as a DER parse error from the certificate parser below.
        try
        {
            derCertificate = Asn1pars.decodePem(certificateData);
        }
        catch (Exception ignored)
        {
            derCertificate = certificateData;
        }

        try
        {
            _certificate = new ru.galtelin.x509.certificate.Certificate(derCertificate);
        }
        catch(Asn1Exception asnEx)
        {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
    }

    /**
     * The given object is stored by reference without parsing or checks, so a null argument is
     * accepted and makes the encode methods return null.
     */
    public Certificate(ru.galtelin.x509.certificate.Certificate certificate)
    {
        _certificate = certificate;
    }


    public ru.galtelin.x509.certificate.Certificate getX509Certificate()
    {
        return _certificate;
    }

    public String getSubject()
    {
        // Neither this method nor getIssuer translates exceptions; whatever the subject or issuer
        // accessor throws reaches the caller unchanged.
        return _certificate.getSubject().toString();
    }

    public String getIssuer()
    {
        return _certificate.getIssuer().toString();
    }

    public String getBicryptIdentifier() throws ICException
    {
        String bcryKeyIdent = "";
        try
        {
            bcryKeyIdent = _certificate.getBicryptKeyIdentifier();
        }
        catch (Throwable ex)
        {
            // Throwable is caught so that any failure is reported as ICException. Asn1Exception
            // keeps its own code, and other failures get -1.
            if (ex instanceof Asn1Exception)
            {
                Asn1Exception asnEx = (Asn1Exception)ex;
                throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
            }
            else
            {
            	throw new ICException(-1,
                        "Произошла неизвестная ошибка: " + ex.getMessage(), (Exception)ex);
            }
        }

        return bcryKeyIdent;
    }

    public byte[] getSerialNumber()
    {
        return _certificate.getSerialNumber();
    }

    public byte[] getPublicKey() throws ICException
    {
        byte[] publicKey = null;

        try
        {
            publicKey = _certificate.getPublicKey();
        }
        catch (Throwable ex)
        {
            if (ex instanceof Asn1Exception)
            {
                Asn1Exception asnEx = (Asn1Exception)ex;
                throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
            }
            else
            {
            	throw new ICException(-1,
                        "Произошла неизвестная ошибка: " + ex.getMessage(), (Exception)ex);
            }
        }

        return publicKey;
    }

    public String getEmail() throws ICException
    {
        String eMail = "";

        try
        {
            eMail = _certificate.getSubject().getEmail();
        }
        catch (Throwable ex)
        {
            if (ex instanceof Asn1Exception)
            {
                Asn1Exception asnEx = (Asn1Exception) ex;
                throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
            }
            else
            {
            	throw new ICException(-1,
                        "Произошла неизвестная ошибка: " + ex.getMessage(), (Exception) ex);
            }
        }

        return eMail;
    }

    public String getSnils() throws ICException
    {
        String snils = "";

        try
        {
            snils = _certificate.getSubject().getSNILS();
        }
        catch (Throwable ex)
        {
            if (ex instanceof Asn1Exception)
            {
                Asn1Exception asnEx = (Asn1Exception) ex;
                throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
            }
            else
            {
            	throw new ICException(-1,
                        "Произошла неизвестная ошибка: " + ex.getMessage(), (Exception) ex);
            }
        }
        
        return snils;
    }
    
    public byte[] derEncode() throws ICException
    {
    	// A null wrapped certificate gives null rather than an error. On an ASN.1 failure only the
    	// error code is kept, with no message.
    	if(_certificate != null)
    	{
    		try
	        {
	    		return _certificate.asn1Encode();
	        }
	        catch(Asn1Exception asnEx)
	        {
	        	throw new ICException(asnEx.errorCode());
	        }	    	
    	}
    	
    	return null;
    }
    
    public byte[] base64Encode() throws ICException
    {
    	if(_certificate != null)
    	{
	    	try
	        {
	    		// The Base64 text of the DER bytes is turned into bytes with the platform default
	    		// charset.
	    		return Base64.encode(_certificate.asn1Encode()).getBytes();
	        }
	        catch(Asn1Exception asnEx)
	        {
	        	throw new ICException(asnEx.errorCode());
	        }
    	}
    	
    	return null;
    }
    
    public byte[] pemEncode() throws ICException
    {
    	if(_certificate != null)
    	{
    		try
	        {
	    		// The DER bytes are wrapped as PEM under the CERTIFICATE label. Any failure is
	    		// reported as ERR_BAD_PARAM with the message prefixed.
	    		return Asn1pars.encodePem(_certificate.asn1Encode(), "CERTIFICATE");
	        }
	        catch(Exception ex)
	        {
	        	throw new ICException(ICError.ERR_BAD_PARAM,
                        "Ошибка при кодировании в PEM: " +  ex.getMessage());
	        }
    	}
    	
    	return null;
    }    
}
