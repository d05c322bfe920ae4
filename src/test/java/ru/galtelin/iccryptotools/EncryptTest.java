/*
 * Tests tools.encrypt and tools.decrypt with the bench certificates: one CMS for two recipients
 * must open with the bench file key and with a key served by a local FPSU server, each paired with
 * its own certificate. Wrong key/certificate pairs, signed rather than enveloped data, a revoked
 * recipient and an untrusted CRL are each refused with a specific error.
 */
package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import standin.FpsuServer;
import standin.TestBench;

class EncryptTest extends BenchFixture {

    private static ArrayList<byte[]> certs(String... names) throws ICException {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        for (String name : names)
            list.add(read(name));
        return list;
    }

    @Test
    void encryptsForEveryRecipientAndEachDecrypts() throws Exception {
        // Encrypted once for two recipients; each must be able to decrypt it with its own key.
        byte[] enveloped = tools.encrypt(data, certs("00CA2CFG.cer", "TrustedPath/00CA2129.cer"), trustedPath, crlPath);
        assertArrayEquals(data, tools.decrypt(enveloped, fileKey(), read("00CA2CFG.cer")));
        // Port 0 lets the server take any free port, which getPort then reports.
        FpsuServer server = FpsuServer.start(0, new File(run, "fpsu"));
        try {
            PrivateKey fpsuKey = tools.getPrivateKeyFPSU("127.0.0.1", server.getPort(), 2000, TestBench.FPSU_KEY_NUMBER);
            assertArrayEquals(data, tools.decrypt(enveloped, fpsuKey, read("TrustedPath/00CA2129.cer")));
        } finally {
            server.close();
        }
        // The file key paired with the other recipient's certificate cannot decrypt.
        refused(ICError.ERR_DECRYPT, () -> tools.decrypt(enveloped, fileKey(), read("TrustedPath/00CA2129.cer")));
    }

    @Test
    void refusesWhatIsNotForTheKeyOrNotTrusted() throws Exception {
        byte[] onlyFpsu = tools.encrypt(data, certs("TrustedPath/00CA2129.cer"), trustedPath, crlPath);
        refused(ICError.ERR_DECRYPT, () -> tools.decrypt(onlyFpsu, fileKey(), read("00CA2CFG.cer")));
        byte[] signed = tools.sign(data, fileKey(), read("00CA2CFG.cer"), trustedPath, crlPath,
                CmsDataOperation.IncludeDataInCms, CmsCertIncludeLength.OnlySigner);
        refused(ICError.ERR_NOT_ENVELOPED_DATA_TYPE, () -> tools.decrypt(signed, fileKey(), read("00CA2CFG.cer")));
        // One revoked recipient, 00CA7777, makes the whole encryption fail.
        refused(ICError.ERR_CERT_IN_CRL,
                () -> tools.encrypt(data, certs("00CA2CFG.cer", "00CA7777.cer"), trustedPath, crlPath));
        refused(ICError.ERR_BAD_CRL_SIGN,
                () -> tools.encrypt(data, certs("00CA2CFG.cer"), run + "/TrustedPath_1", crlPath));
    }
}
