package ru.galtelin.iccryptotools;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ru.galtelin.crypto.enums.BicryptPublicKeyParamSet;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import ru.galtelin.x509.Cms.CmsContentInfo;
import ru.galtelin.x509.Cms.CmsSignedData;
import ru.galtelin.x509.asn1pars.Asn1pars;
import ru.galtelin.x509.asn1pars.GostR34102001Parameters;
import ru.galtelin.x509.asn1pars.GostR34102001PublicKeyParamSet;
import ru.galtelin.x509.asn1pars.ParametersPresence;
import ru.galtelin.x509.asn1pars.errorhandling.Asn1Exception;
import ru.galtelin.x509.certificate.AlgorithmIdentifier;
import ru.galtelin.x509.certificate.CryptoAlgorithm;
import ru.galtelin.x509.crl.Crl;

/**
 * Вспомогательные методы, используемые в тех или иных классах библиотеки.
 *
 */
public final class Helper {

    private Helper() {
    }

    /**
     * Сохраняет массив байт в файл.
     *
     * @param filePath путь к файлу
     * @param buffer   массив байт для записи
     */
    public static void writeToFile(String filePath, byte[] buffer) throws IOException {
        // Overwrites an existing file. It does not append.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(buffer);
        }
    }

    /**
     * Принимает в качестве парамета список отозванных сертфикаьов
     * либо в формате der, либо pem, и возвращает объект ru.galtelin.x509.crl.Crl
     *
     * @param crlBinaryData бинарные данные, представляющие список отозванных сертфикаьов
     * @return объект класса ru.galtelin.x509.crl.Crl
     * @throws ICException при некорректном входном параметре
     */
    public static Crl getCrl(byte[] crlBinaryData) throws ICException {
        byte[] derEncodedCrl;
        try {
            // PEM is tried first. Any exception from the decoder means the input is used as DER
            // unchanged.
            derEncodedCrl = Asn1pars.decodePem(crlBinaryData);
        } catch (Exception e) {
            derEncodedCrl = crlBinaryData;
        }

        try {
            return new Crl(derEncodedCrl);
        } catch (Asn1Exception asnEx) {
            // Keeps the ASN.1 error code and wraps it as ICException.
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
    }

    /**
     * Принимает в качестве парамета бинарные данные сертфиката (в der или pem)
     * и возвращает соответствующий объект ru.galtelin.x509.certificate.Certificate
     *
     * @param certBinaryData бинарные данные сертификата
     * @return объект класса ru.galtelin.x509.certificate.Certificate
     * @throws ICException при некорректном входном параметре
     */
    public static ru.galtelin.x509.certificate.Certificate getX509Certificate(byte[] certBinaryData) throws ICException {
        byte[] derCertData;
        try {
            // Same PEM-then-DER fallback as getCrl.
            derCertData = Asn1pars.decodePem(certBinaryData);
        } catch (Exception e) {
            derCertData = certBinaryData;
        }

        try {
            return new ru.galtelin.x509.certificate.Certificate(derCertData);
        } catch (Asn1Exception asnEx) {
            throw new ICException(asnEx.errorCode(), asnEx.getMessage(), asnEx);
        }
    }

    /**
     * Принимает в качестве парамета бинарные данные подписанного сообщения (в der или pem)
     * и возвращает соответствующий объект ru.galtelin.x509.Cms.CmsSignedData
     *
     * @param cmsRequestValue бинарные данные подписанного сообщения
     * @return объект класса ru.galtelin.x509.Cms.CmsSignedData
     * @throws Exception при некорректном входном параметре
     */
    public static CmsSignedData getCms(byte[] cmsRequestValue) throws Exception {
        byte[] derCms;
        try {
            derCms = Asn1pars.decodePem(cmsRequestValue);
        } catch (Exception e) {
            derCms = cmsRequestValue;
        }
        // The input is a ContentInfo. Its encoded content is parsed again as SignedData.
        return new CmsSignedData(new CmsContentInfo(derCms).getEncodedContent());
    }

    /**
     * Возвращает список файлов соответствующих расширению в полученном каталоге.
     *
     * @param filePath    Полный путь к каталогу
     * @param extensionPool Коллекция расширений файлов
     * @return Массив файлов
     */
    public static File[] getFilesListFromCatalog(String filePath, final ArrayList<String> extensionPool) {
        File f = new File(filePath);
        if (!f.isDirectory()) {
            return new File[0];
        }
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String extension = "";
                // The extension is the text after the last dot, without the dot. For example,
                // "a.tar.gz" gives "gz".
                int i = name.lastIndexOf('.');

                // Names with no dot, or with the only dot at position 0 such as ".p7s", get an
                // empty extension.
                if (i > 0) extension = name.substring(i + 1);

                // Exact, case-sensitive match against the pool. "CER" does not match "cer".
                return extensionPool.contains(extension);
            }
        };

        // File.listFiles returns null when the directory cannot be read.
        return f.listFiles(filter);
    }

    /**
     * Возвращает список файлов в полученном каталоге.
     *
     * @param filePath    Полный путь к каталогу
     * @return Массив файлов
     */
    public static File[] getAllFilesListFromCatalog(String filePath) {
        File f = new File(filePath);
        if (!f.isDirectory()) {
            return new File[0];
        }
        return f.listFiles();
    }

    /**
     * Считывает массив байтов из файла.
     *
     * @param file объект класса File, представляющий файл
     * @return Массив байт в файле
     * @throws ICException Ошибка доступа к файлу
     */
    public static byte[] readFile(File file) throws ICException {
        // The buffer is sized once, from the file length at this moment.
        byte[] result = new byte[(int) file.length()];
        try {
            InputStream input = null;
            try {
                int totalBytesRead = 0;
                input = new BufferedInputStream(new FileInputStream(file));
                // A single read may return fewer bytes than asked for. The loop repeats until the
                // buffer is full; an end of file before that is a read error.
                while (totalBytesRead < result.length) {
                    int bytesRemaining = result.length - totalBytesRead;
                    int bytesRead = input.read(result, totalBytesRead, bytesRemaining);
                    if (bytesRead > 0) {
                        totalBytesRead = totalBytesRead + bytesRead;
                    } else if (bytesRead < 0) {
                        throw new EOFException("файл стал короче, чем при начале чтения");
                    }
                }
            } finally {
                if (input != null)
                    input.close();
            }
        } catch (IOException ioEx) {
            throw new ICException(ICError.ERR_READ_FILE, "Ошибка при чтении файла: " + ioEx.getMessage());
        }
        return result;
    }

    /**
     * Проверяет два массива байтов на эквивалентность.
     *
     * @param arr1 первый массив
     * @param arr2 второй массив
     * @return true, если оба массива не null и эквивалентны
     */
    public static boolean isArraysEquals(byte[] arr1, byte[] arr2) {
        // Two null arrays are reported as not equal.
        if ((arr1 == null) || (arr2 == null)) {
            return false;
        }
        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Возвращает идентификатор параметров открытого ключа сертификата.
     *
     * @param certificate сертификат
     * @return идентификатор параметров открытого ключа
     * @throws ICException при неизвестном алгоритме открытого ключа
     */
    public static PublicKeyParamSet getPublicKeyParamSet(ru.galtelin.x509.certificate.Certificate certificate) throws ICException {
        // Certificates without explicit key parameters are treated as parameter set B.
        GostR34102001PublicKeyParamSet asnParamSet = GostR34102001PublicKeyParamSet.B;
        if (certificate.getPublicKeyAlgorithm().getParametersPresence() == ParametersPresence.Present) {
            //проверить правильность алгоритма
            AlgorithmIdentifier algId = certificate.getPublicKeyAlgorithm();
            // The algorithm is checked only when parameters are present. Only GOST R 34.10-2001
            // keys are accepted.
            if (algId.getAlgorithm() != CryptoAlgorithm.GostR34102001) {
                throw new ICException(ICError.ERR_BAD_PARAM,
                        "Неизвестный алгоритм открытого ключа: " + Convert.bytesToHexString(algId.getOid(), true, false));
            }
            asnParamSet = ((GostR34102001Parameters) algId.getParameters()).PublicKeyParamSet;
        }
        return Convert.asnParamSetToCrypto(asnParamSet);
    }

    /**
     * Возвращает идентификатор параметров открытого ключа сертификата в формате
     * <code>ru.galtelin.crypto.enums.BicryptPublicKeyParamSet</code>.
     *
     * @param certificate сертификат
     * @return идентификатор параметров открытого ключа
     */
    public static BicryptPublicKeyParamSet getBicryptPublicKeyParamSet(ru.galtelin.x509.certificate.Certificate certificate) {
        // Same default as getPublicKeyParamSet, but no algorithm check is done before the cast.
        GostR34102001PublicKeyParamSet asnParamSet = GostR34102001PublicKeyParamSet.B;
        if (certificate.getPublicKeyAlgorithm().getParametersPresence() == ParametersPresence.Present) {
            asnParamSet = ((GostR34102001Parameters) certificate.getPublicKeyAlgorithm().getParameters()).PublicKeyParamSet;
        }
        return Convert.asnParamSetToBicrypt(asnParamSet);
    }
}
