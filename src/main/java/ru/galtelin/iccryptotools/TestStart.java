/*
 * Runs a command-line check of ICCryptoTools: it loads private keys, builds detached and attached
 * CMS signatures, adds a second signature to an existing CMS, prepares an unsigned CMS and signs
 * it in a later step, and verifies signatures against a trusted-certificate directory and a CRL.
 * The test data and certificates are read once into shared static arrays. Every step writes to the
 * shared _log stream, which main points at log.txt first and closes last. With a numeric argument
 * only a single sign or check step runs; otherwise main installs the library files and calls the
 * test groups in a fixed order. The *Func wrappers catch and log each exception and return null or
 * their initial value, so later cases still run.
 */
package ru.galtelin.iccryptotools;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.galtelin.crypto.BicryptContext;
import ru.galtelin.crypto.HelperFuncs;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;

public class TestStart {
    private static final int _timeOutTM = 10000; 
    /**
     * new File("").getAbsolutePath() resolves to the process working directory, and every key,
     * certificate, data and log path below is built from it, so the program must be started from
     * the directory that holds those files.
     */
    private static final String _currentDir = new File("").getAbsolutePath();
    
    private static final String _userKeyPath = _currentDir + "/sign.key";    

    /**
     * The address comes from the fpsu.address system property when it is set (for example with
     * -Dfpsu.address=...), otherwise from the literal default.
     */
    private static final String _ipaddress = System.getProperty("fpsu.address", "203.0.113.46");

    /**
     * Integer.getInteger falls back to 1000 when the fpsu.port property is absent or not a
     * parseable integer, so a malformed value silently becomes 1000 instead of failing.
     */
    private static final int _port = Integer.getInteger("fpsu.port", 1000);
    private static final int _timeout = 2000;
    /**
     * Key number 10 is the slot the positive getPrivateKeyFPSU cases ask for; the negative case
     * asks for 456 instead.
     */
    private static final int _keyNumber = 10;
    private static final String _logFile = _currentDir + "/log.txt";

    /**
     * Starts as System.out, so anything printed before createLog runs (including the static
     * initializer below) goes to the console; createLog replaces it with a stream on log.txt.
     */
    public static PrintStream _log = System.out;

    private static final String testDataPath = _currentDir + "/testData.dat";
    /**
     * Stays null if its read fails in the static block, because the exception there is only
     * logged.
     */
    private static byte[] testData;
    private static final String userCertFilePath = _currentDir + "/00CA2CFG.cer";
    private static final String userCertFpsuPath = _currentDir + "/TrustedPath/00CA2129.cer";
    private static final String userCertTmPath = _currentDir + "/00CA8657.cer";
    /**
     * userCertFile is paired with sign.key in the positive cases, while userCertFpsu serves as the
     * certificate that does not match that key in the negative sign and signAddNewToCMS cases.
     */
    private static byte[] userCertFile, userCertFpsu, userCertTm;
    static {
        // Runs once at class load, before main. The first ICException is logged and the reads
        // after it are skipped, so the remaining arrays stay null and later sign or check calls
        // receive null inputs.
        try {
            testData = Helper.readFile(new File(testDataPath));
            userCertFile = Helper.readFile(new File(userCertFilePath));
            userCertFpsu = Helper.readFile(new File(userCertFpsuPath));
            userCertTm = Helper.readFile(new File(userCertTmPath));
        } catch (ICException icEx) { _log.println("Exception in initialize block: " + icEx.getMessage()); }
    }
    /**
     * trustedPath and crlPath are the default trust directory and revocation list for every sign
     * and check call; negative cases replace them with the TrustedPath_1 directory or an empty
     * string.
     */
    private static final String trustedPath = _currentDir +  "\\TrustedPath";
    private static final String crlPath = _currentDir +  "\\00CAx509.crl";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        try {
            // The log is opened first so that all following output, including errors caught below,
            // lands in log.txt when the file can be created.
            createLog();

            // dllPath is both the install target and the directory later handed to ICCryptoTools
            // and BicryptContext; prnd.db3 inside it is passed as BicryptContext's second
            // argument.
            String dllPath = _currentDir + "\\bin";
            String prndPath = dllPath + "\\prnd.db3";

            _log.println("Current OS: " + System.getProperty("os.name"));
            _log.println("Current OS arch: " + System.getProperty("os.arch"));
            _log.println("Current catalog: " + _currentDir);
            _log.println();
            _log.println();
            if (args.length > 0) {
                int firstArg;
                // A non-integer first argument is reported and main returns; the finally block
                // still closes the log.
                try { firstArg = Integer.parseInt(args[0]); } 
                catch (NumberFormatException e) {
                    _log.println("Argument" + args[0] + " must be an integer.");
                    return;
                }
                // Modes 1 and 2 build ICCryptoTools on dllPath without calling installFiles, so
                // they use whatever is already in bin. Mode 2 reads the .p7s file that mode 1
                // writes, so mode 1 has to run first unless that file already exists.
                if(firstArg == 1) {
                    ICCryptoTools cryptoTools = new ICCryptoTools(dllPath);
                    TestStart.petrovichTestSign(cryptoTools);
                    return;
                } else if(firstArg == 2) {
                    ICCryptoTools cryptoTools = new ICCryptoTools(dllPath);
                    TestStart.petrovichTestCheck(cryptoTools);
                    return;
                } else {
                    _log.println("Arguments: 1 - sign test; 2 - check test");
                    return;
                }
            }

            _log.println("Install to " + dllPath + "...");
            // The no-argument instance is used only to install files; a second instance is then
            // built on dllPath, so installation must finish before the path-based constructor
            // runs.
            ICCryptoTools cryptoTools = new ICCryptoTools();

            cryptoTools.installFiles(dllPath);
            _log.println("Installed succesfull!");

            cryptoTools = new ICCryptoTools(dllPath);
            _log.println("ICCryptoTools class deployed");

            // The context is created only to log its version; the last three arguments are passed
            // as they stand.
            BicryptContext cryptoContext = new BicryptContext(dllPath, prndPath, PublicKeyParamSet.B, "", "");
            _log.println("Bicrypt version: " + cryptoContext.getVersion());

            // The order matters because signTest and signAddNewToCMSTest each overwrite
            // testData.dat.p7s. Each group catches its own exceptions, so one failing group does
            // not stop the next.
            privateKeyTest(cryptoTools);
            signTest(cryptoTools);
            signAddNewToCMSTest(cryptoTools);
            prepareCmsTest(cryptoTools);
            cmsTest(cryptoTools);

            _log.println("All tests done!");
        } catch (Exception ex) { 
           _log.println(ex.getMessage()); 
           return;
        } finally {
            _log.close();
        } // end try - catch

    }  // end static void main(..

    /**
     * An existing log.txt is reused, and PrintStream(File) truncates it, so each run starts a
     * fresh log. If createNewFile returns false, _log keeps pointing at System.out.
     */
    private static void createLog() throws Exception {
        File log = new File(_logFile);
        boolean is_created = log.exists();
        if (!is_created) {
            is_created = log.createNewFile();
        }

        if (is_created) {
            _log = new PrintStream(log);
        }
    }
    
    /**
     * Sign-only mode: loads the file key, checks its status, builds a detached signature with
     * signFunc, dumps it as hex and saves it as testData.dat.p7s for the check mode.
     */
    public static void petrovichTestSign(ICCryptoTools cryptoTools) {
        PrivateKey keyFile = null;
        byte[] signedCMS;

        _log.println("---------------------------------------------");
        _log.println("------------create signed data---------------");
        _log.println("---------------------------------------------");

        _log.println();
        
        try {
            _log.println("read key ...... ");            
            keyFile = cryptoTools.getPrivateKeyFile(_userKeyPath, "<key-password>");
            
            // Any status other than BicryptError.ERR_OK.value() is turned into an ICException that
            // carries that status, so the catch below prints it as the error code.
            if (keyFile.getStatus() != BicryptError.ERR_OK.value()) {
                throw new ICException(keyFile.getStatus());
            } // end if

            _log.print("OK");
            _log.println(); 

            // signFunc swallows its own exceptions and returns null, so this null check is the
            // only path by which a signing failure reaches the error branch.
            signedCMS = signFunc(cryptoTools,testData, keyFile, userCertFile, trustedPath, crlPath);
            if (signedCMS == null) {
                throw new ICException(ICError.ERR_BAD_PARAM, "signedCMS == null");
            } // end if            
            
            _log.println("signedCMS != null ----> now write file...");
            _log.println(Convert.bytesToHexString(signedCMS, true, true));

            // The output path is the data path plus ".p7s", giving testData.dat.p7s in the working
            // directory; an IOException from this write is reported by the second catch.
            Helper.writeToFile(testDataPath + ".p7s", signedCMS);            
            _log.println("file OK");
            
            _log.println();
            _log.println("Sign test done! OK!");
        } catch (ICException icEx) {  // catch (ICException icEx)
            _log.println();
            _log.println("!!!!!!!!!-------Error-----!!!!!!!!!!!");
            _log.println("Code: " + icEx.getErrorCode());
            _log.println("Info: " + icEx.getMessage());
            icEx.printStackTrace();
        } catch (IOException ioEx) {
            _log.println();
            _log.println("!!!!!!!!!-------Error-----!!!!!!!!!!!");
            _log.println("Error write file: " + ioEx.getMessage());
            ioEx.printStackTrace();
        } catch (Exception ex) {
            _log.println();
            _log.println("!!!!!!!!!-------Error-----!!!!!!!!!!!");
            ex.printStackTrace();
        } //end try - catch
       
    }

    /**
     * Check mode: reads the saved .p7s and verifies it as a detached signature over testData. A
     * failure in readFile is not caught here and propagates to main's handler.
     */
    public static void petrovichTestCheck(ICCryptoTools cryptoTools) throws ICException {
        byte[] signedCMS;        

        _log.println("---------------------------------------------");
        _log.println("------------check signed data---------------");
        _log.println("---------------------------------------------");

        _log.println();
        
        signedCMS = Helper.readFile(new File(testDataPath + ".p7s"));
        _log.println(testDataPath + ".p7s read ok");

        // The specified date is the current time minus one year, so ResultForSpecifiedTime reports
        // validity as of one year before the run.
        Calendar specDate = Calendar.getInstance();
        specDate.add(Calendar.YEAR, -1);
        try {
            // Check result
            List<CheckResult> resList = cryptoTools.check(testData, signedCMS, trustedPath, crlPath, specDate);
            for (CheckResult checkRes : resList) {

                _log.println("Check result: " + checkRes.getResult());
                _log.println("SignerName: " + checkRes.getSignerName());
                _log.println("BcryIdent: " + checkRes.getBicryptIdentifier());
                _log.println("SignerTitle: " + checkRes.getSignerTitle());
                _log.println("DateTimeOfSign: " + checkRes.getDateTimeOfSign().getTime());
                _log.println("ResultForSpecifiedTime: " + checkRes.getResultForSpecifiedTime());
                
                // The first result whose getResult is false throws, which ends the loop; any
                // results after it are not logged.
                if (!checkRes.getResult()) {
                    throw new ICException(ICError.ERR_BAD_SIGN, "Error. Wrong sign!");
                }
            } // end for(CheckResult checkRes : resList)
        } catch (ICException icEx) {  // catch (ICException icEx)
            _log.println();
            _log.println("!!!!!!!!!-------Error-----!!!!!!!!!!!");
            _log.println("Code: " + icEx.getErrorCode());
            _log.println("Info: " + icEx.getMessage());
        } // end try - catch
        
        _log.println();
        _log.println("check test done! OK!");        
       
    }
    
    /**
     * Each key source sits in its own try block, so an exception in one case is logged and the
     * next case still runs; each case logs the status code and the text getMsgStatus gives for it.
     */
    public static void privateKeyTest(ICCryptoTools cryptoTools) {
        _log.println("---------------------------------------------");
        _log.println("--------------------privateKey---------------");
        _log.println("---------------------------------------------");
        try {
            // getPrivateKeyFile
            _log.println("getPrivateKeyFile: correct data password");
            PrivateKey keyFile = cryptoTools.getPrivateKeyFile(_userKeyPath, "<key-password>");
            _log.println("Key Identifier: " + keyFile.getKeyIdent());
            _log.println("Status: " + keyFile.getStatus());
            _log.println("MSG: " + keyFile.getMsgStatus(keyFile.getStatus()));
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        try {
            // getPrivateKeyFile - incorrect password
            _log.println("getPrivateKeyFile: incorrect password");
            // Same key file with a different password; this case logs whatever status that
            // produces.
            PrivateKey keyFile = cryptoTools.getPrivateKeyFile(_userKeyPath, "199546");
            _log.println("Status: " + keyFile.getStatus());
            _log.println("MSG: " + keyFile.getMsgStatus(keyFile.getStatus()));
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        try {
            // getPrivateKeyTM
            _log.println("getPrivateKeyTM: don't press TM in 1 second");
            // The argument 1000 is the wait in milliseconds that the log line refers to as one
            // second.
            PrivateKey keyTM = cryptoTools.getPrivateKeyTM(1000);
            _log.println("Status: " + keyTM.getStatus());
            _log.println("MSG: " + keyTM.getMsgStatus(keyTM.getStatus()));
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        try {
            // getPrivateKeyFPSU
            _log.println("getPrivateKeyFPSU: correct data");
            _log.println("ipaddress = " + _ipaddress + " port = " + _port + " timeout = " + _timeout + " keyNumber = " + _keyNumber);
            PrivateKey keyFPSU = cryptoTools.getPrivateKeyFPSU(_ipaddress, _port, _timeout, _keyNumber);
            _log.println("Key Identifier: " + keyFPSU.getKeyIdent());
            _log.println("Status: " + keyFPSU.getStatus());
            _log.println("MSG: " + keyFPSU.getMsgStatus(keyFPSU.getStatus()));
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        try {
            // getPrivateKeyFPSU - absent key
            _log.println("getPrivateKeyFPSU: key don't exists");
            _log.println("ipaddress = " + _ipaddress + " port = " + _port + 
                    " timeout = " + _timeout + " keyNumber = " + "456");
            // 456 replaces _keyNumber as the slot number that the log line describes as absent;
            // everything else matches the case above.
            PrivateKey keyFPSU = cryptoTools.getPrivateKeyFPSU(_ipaddress, _port, _timeout, 456);
            _log.println("Status: " + keyFPSU.getStatus());
            _log.println("MSG: " + keyFPSU.getMsgStatus(keyFPSU.getStatus()));
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        try {
            // getPrivateKeyMK_TM
            _log.println("getPrivateKeyMK_TM: tm needed");
            PrivateKey keyMK = cryptoTools.getPrivateKeyMK_TM("D:\\Test\\masterKey.key", "j:\\icpost\\gk.db3", "j:\\icpost\\uz.db3", 5000);
            _log.println("Status: " + keyMK.getStatus());
            _log.println("MSG: " + keyMK.getMsgStatus(keyMK.getStatus()));
              
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        _log.println("privateKey done!");
    }
    
    /**
     * Parses a CMS read from a fixed path and logs each signer identifier that CMS reports; a read
     * or parse failure only logs its message.
     */
    public static void cmsTest(ICCryptoTools cryptoTools) {
        try {
            byte[] cms = Helper.readFile(new File("D:\\Test\\ICCryptoTools\\testSignedCms.p7s"));
            CMS cms2 = new CMS(cms);
            ArrayList<String> bcryIdents = cms2.getSignersBicryptIdentifiers();
            for(String ident : bcryIdents) {
                _log.println(ident);
            }
        } catch (Exception ex) { _log.println(ex.getMessage()); 
        } // end try - catch 
    }

    /**
     * Runs positive and negative sign and check cases. Several of them reuse the same signedCMS
     * array, so the order of steps decides what each check receives.
     */
    public static void signTest(ICCryptoTools cryptoTools) {
        try {
            // test raw parse signature
            ru.galtelin.x509.certificate.Certificate cert = new ru.galtelin.x509.certificate.Certificate(
                    HelperFuncs.readFile("D:\\Test\\ICCryptoTools\\TrustedPath\\00CA2129.cer"));
            byte[] signature = cert.getSignature();
            _log.println("---------------------------------------------");
            _log.println("--------------------sign---------------------");
            _log.println("---------------------------------------------");

            _log.println("getPrivateKeyFile: read private key");
            PrivateKey keyFile = cryptoTools.getPrivateKeyFile(
                    _userKeyPath, "<key-password>");
            _log.println("Key Identifier: " + keyFile.getKeyIdent());

            byte[] signedCMS;
            // sign
            _log.println("sign: correct data");
            signedCMS = signFunc(cryptoTools, testData, keyFile, userCertFile, trustedPath, crlPath);
            // The file is written before a signature byte is altered below, so the copy on disk
            // holds the unaltered signature.
            Helper.writeToFile(testDataPath + ".p7s", signedCMS);
            // check
            _log.println("check: correct data");
            // All three checks verify the same untouched CMS, changing only the trust directory:
            // the real one, TrustedPath_1, then an empty path.
            checkFunc(cryptoTools, testData, signedCMS, trustedPath, crlPath);
            _log.println("check: wrong cert chain");
            checkFunc(cryptoTools, testData, signedCMS, _currentDir + "/TrustedPath_1", crlPath);
            _log.println("check: trusted path absent");
            checkFunc(cryptoTools, testData, signedCMS, "", crlPath);
            // check - wrong digital signature
            _log.println("check: wrong DS. Was = " + signedCMS[signedCMS.length - 2]);
            // The second-to-last byte is overwritten in place. Java prints bytes as signed values,
            // so a byte 0xC8 logs Was = -56, and Now logs 2. The altered array is also what the
            // later null-data check receives, until the attached CMS replaces it.
            signedCMS[signedCMS.length - 2] = 0x02;
            _log.println("check: wrong DS. Now = " + signedCMS[signedCMS.length - 2]);
            checkFunc(cryptoTools, testData, signedCMS, trustedPath, crlPath);
            // sign - private key don't correspond to cert
            _log.println("sign: private key don't correspond to cert");
            // The returned value is discarded; only what signFunc logs shows the outcome.
            signFunc(cryptoTools, testData, keyFile, userCertFpsu, trustedPath, crlPath);
            // sign - test data absent
            _log.println("sign: test data absent - exception");
            checkFunc(cryptoTools, null, signedCMS, trustedPath, crlPath);
            _log.println("sign: check attached cms (with data inside)");
            // IncludeDataInCms embeds the data, so the following check passes null as data and
            // depends on the copy inside the CMS; this attached version also replaces the .p7s
            // file.
            signedCMS = signFunc(cryptoTools, testData, keyFile, userCertFile, trustedPath, crlPath,
                    CmsDataOperation.IncludeDataInCms, CmsCertIncludeLength.AllExceptRoot);
            Helper.writeToFile(testDataPath + ".p7s", signedCMS);
            checkFunc(cryptoTools, null, signedCMS, trustedPath, crlPath);
            // sign - another crl (don't exists)
            _log.println("sign: crl don't exists");
            // Uses the correct key and certificate but an empty CRL path, so the CRL is the only
            // input that changes.
            signFunc(cryptoTools, testData, keyFile, userCertFile, trustedPath, "");
            _log.println("signTest done!");
        } catch (Exception ex) { _log.println(ex.getMessage()); }
    }
    
    /**
     * A fresh detached CMS is written and read back, so signAddNewToCMS works on bytes that came
     * from disk. Each later case starts again from that same cms array, not from the result of the
     * previous addition.
     */
    public static void signAddNewToCMSTest(ICCryptoTools cryptoTools) {
        try {
            _log.println("---------------------------------------------");
            _log.println("---------------signAddNewToCMS---------------");
            _log.println("---------------------------------------------");
            PrivateKey keyFile;

            byte[] signedCMS, cms;
            // create cms for signature test
            _log.println("getPrivateKeyFile: read private key");
            keyFile = cryptoTools.getPrivateKeyFile(_userKeyPath, "<key-password>");
            _log.println("Key Identifier: " + keyFile.getKeyIdent());
            _log.println("sign: create cms for sign");
            signedCMS = signFunc(cryptoTools, testData, keyFile, userCertFile, trustedPath, crlPath);
            Helper.writeToFile(testDataPath + ".p7s", signedCMS); 
            // read cms from file
            cms = Helper.readFile(new File(testDataPath + ".p7s"));
            
            // signAddNewToCMS            
            _log.println("signAddNewToCMS: correct data");
            // On success this adds a second signature to cms, and the result replaces the saved
            // .p7s file.
            signedCMS = signAddNewToCMSFunc(cryptoTools,testData, cms, keyFile, userCertFile, trustedPath, crlPath);
            Helper.writeToFile(testDataPath + ".p7s", signedCMS);
            // signAddNewToCMS - wrong user cert
            _log.println("signAddNewToCMS: wrong user cert");
            // Result values from the failing cases are discarded. Only the correct-data case above
            // is written back to the .p7s file.
            signedCMS = signAddNewToCMSFunc(cryptoTools,testData, cms, keyFile, userCertFpsu, trustedPath, "");
            // signAddNewToCMS - wrong cert chain
            _log.println("signAddNewToCMS: wrong trusted cert chain");
            signedCMS = signAddNewToCMSFunc(cryptoTools,testData, cms, keyFile, userCertFile, _currentDir + "/TrustedPath_1", crlPath);
            // signAddNewToCMS - trusted catalog doesn't exist
            _log.println("signAddNewToCMS: trusted catalog absent");
            signedCMS = signAddNewToCMSFunc(cryptoTools,testData, cms, keyFile, userCertFile, "", crlPath);
            // signAddNewToCMS - test crl absent
            _log.println("signAddNewToCMS: crl absent");
            signedCMS = signAddNewToCMSFunc(cryptoTools,testData, cms, keyFile, userCertFile, trustedPath, "");
            _log.println("signAddNewToCMSTest done!");
        } catch (Exception ex) { _log.println(ex.getMessage()); }
    }
    
    /**
     * Two-step signing: prepareCms returns the unsigned CMS as a String, and signCMSFunc later
     * signs it with a private key. The second signCMS call uses a key the CMS was not prepared
     * for.
     */
    public static void prepareCmsTest(ICCryptoTools cryptoTools) {
        try {
            _log.println("---------------------------------------------");
            _log.println("---------------prepareCms--------------------");
            _log.println("---------------------------------------------");
            PrivateKey keyFile;            
            String unsignedCms;
            // prepareCms
            _log.println("prepareCms: correct data");
            unsignedCms = prepareCmsFunc(cryptoTools, testData, userCertFile, trustedPath, crlPath);
            _log.println("getPrivateKeyFile: read private key");
            keyFile = cryptoTools.getPrivateKeyFile(
                    _userKeyPath, "<key-password>");
            _log.println("Key Identifier: " + keyFile.getKeyIdent());
            _log.println("signCMS: correct data");
            signCMSFunc(cryptoTools, unsignedCms, keyFile);
            _log.println("getPrivateKeyFPSU: read fpsu key");
            // The key from getPrivateKeyFPSU is not the one paired with userCertFile, which is the
            // certificate the CMS was prepared with; this gives the mismatched-key case below.
            PrivateKey keyFPSU = cryptoTools.getPrivateKeyFPSU(
                    _ipaddress, _port, _timeout, _keyNumber);
            _log.println("Key Identifier: " + keyFPSU.getKeyIdent());
            // signCMS - CMS for another privatekey (FPSU)
            _log.println("signCMS: CMS for another privatekey");
            // Both signCMSFunc results are discarded, so this group only checks that signing
            // completes or logs its error.
            signCMSFunc(cryptoTools,unsignedCms, keyFPSU);
            // prepareCms - wrong cert chain
            _log.println("prepareCms: wrong trusted chain");
            unsignedCms = prepareCmsFunc(cryptoTools,testData, userCertFile, _currentDir + "/TrustedPath_1", crlPath);
            // prepareCms - trusted catalog doesn't exist
            _log.println("prepareCms: trusted path absent");
            unsignedCms = prepareCmsFunc(cryptoTools,testData, userCertFile, "", crlPath);
            _log.println("prepareCmsTest done!");
        } catch (Exception ex) { 
            ex.printStackTrace();
        }
    }    
       
    /**
     * Always builds a detached CMS (NotIncludeDataInCms) that includes every chain certificate
     * except the root (AllExceptRoot). It logs the message and stack trace to _log and returns
     * null on failure, which the sign-only mode relies on.
     */
    public static byte[] signFunc(ICCryptoTools cryptoTools, byte[] testData, PrivateKey keyTM, byte[] userCert,
            String trustedPath, String crlPath) {
        try {
            return cryptoTools.sign(testData, keyTM, userCert, trustedPath, crlPath, 
                                    CmsDataOperation.NotIncludeDataInCms, CmsCertIncludeLength.AllExceptRoot);                                    
        } catch (Exception ex) {
            _log.println(ex.getMessage());
            ex.printStackTrace(_log);
            return null;
        } // end try - catch
    }
    
    /**
     * Same null-on-failure contract as the overload above, but the caller chooses whether the data
     * is embedded and how much of the chain is included.
     */
    public static byte[] signFunc(ICCryptoTools cryptoTools, byte[] testData, PrivateKey keyTM, byte[] userCert,
            String trustedPath, String crlPath, CmsDataOperation op, CmsCertIncludeLength cert_length) {
        byte[] signedCMS = null;
        try {
            signedCMS = cryptoTools.sign(testData, keyTM, userCert, trustedPath, crlPath, op, cert_length);                                    
        } catch (Exception ex) {
            _log.println(ex.getMessage());
            ex.printStackTrace(_log);
        } // end try - catch
        return signedCMS;
    }
    
    /**
     * Adds a signature to an existing CMS with the same fixed detached and AllExceptRoot options
     * as signFunc. On failure it logs only the message, without a stack trace, and returns null.
     */
    public static byte[] signAddNewToCMSFunc(ICCryptoTools cryptoTools,
            byte[] testData, byte[] cms, PrivateKey keyTM, byte[] userCert,
            String trustedPath, String crlPath) {
        byte[] signedCMS = null;
        try {
            signedCMS = cryptoTools.signAddNewToCMS(testData, cms, keyTM, userCert, trustedPath, crlPath, 
                                CmsDataOperation.NotIncludeDataInCms, CmsCertIncludeLength.AllExceptRoot);
        } catch (Exception ex) {
            _log.println(ex.getMessage()); 
        } // end try - catch
        return signedCMS;
    }
    
    /**
     * Passes the current time as the first argument and null as the third. If prepareCms throws,
     * the message is logged and the initial value is returned unchanged.
     */
    public static String prepareCmsFunc(ICCryptoTools cryptoTools, byte[] testData, byte[] userCert,
            String trustedPath, String crlPath) {
        String unsignedCms = "";
        try {
          unsignedCms = cryptoTools.prepareCms(Calendar.getInstance(), testData, null, userCert, trustedPath, crlPath); 
        } catch (Exception ex) {
            _log.println(ex.getMessage()); 
        } // end try - catch
        return unsignedCms;
    }
    
    /**
     * The prepared CMS text goes through Base64.decode to get the bytes that signCMS takes. Null
     * is returned when either step throws.
     */
    public static byte[] signCMSFunc(ICCryptoTools cryptoTools, String unsignedCms, PrivateKey keyTM) {
        byte[] sign = null;
        try {
            sign = cryptoTools.signCMS(Base64.decode(unsignedCms), keyTM); 
        } catch (Exception ex) {
            _log.println(ex.getMessage());
        } // end try - catch
        return sign;
    }
    /**
     * Verifies against the current time. Any exception, whether from check or from reading a
     * result's fields, is logged and ends the listing at that point.
     */
    public static void checkFunc(ICCryptoTools cryptoTools, byte[] testData, byte[] signedCMS, String trustedPath, String crlPath) {
            try {
                Calendar specDate = Calendar.getInstance();
                _log.println();
                List<CheckResult> resList = cryptoTools.check(testData, signedCMS, trustedPath, crlPath, specDate);
                _log.println("resList.size() = " + resList.size());
                for (CheckResult checkRes : resList) {

                    _log.println("Check result: " + checkRes.getResult());
                    _log.println("SignerName: " + checkRes.getSignerName());
                    _log.println("BcryIdent: " + checkRes.getBicryptIdentifier());
                    _log.println("Certificate: " + checkRes.getSignerCertificate().getSubject());
                    _log.println("SignerTitle: " + checkRes.getSignerTitle());
                    _log.println("DateTimeOfSign: " + checkRes.getDateTimeOfSign().getTime());
                    _log.println("ResultForSpecifiedTime: " + checkRes.getResultForSpecifiedTime());
                    ArrayList<String> stringList = checkRes.getAdditionalInfo();
                    _log.println("stringList.size() = " + Integer.toString(stringList.size()));
                    // Numbering starts at 1, so two additional-info strings are logged as #1 and
                    // #2.
                    int j = 1;
                    for(String info : stringList) {
                        _log.println("stringList info #" + j + " = " + info);
                        j++;
                    }
                } // end for(CheckResult checkRes : resList)

            } catch (Exception ex) { _log.println(ex.getMessage()); }
    }
    /**
     * Wrapper around encrypt for a list of recipient certificates; it logs the message and returns
     * null on any exception.
     */
    public static byte[] encryptFunc(ICCryptoTools cryptoTools, byte[] testData, ArrayList<byte[]> recCerts, String trustedPath, String crlPath) {
        byte[] envelopedCms = null;
        try {
            envelopedCms = cryptoTools.encrypt(testData, recCerts, trustedPath, crlPath);
        } catch (Exception ex) { _log.println(ex.getMessage()); }
        return envelopedCms;
    }
    
    /**
     * Wrapper around decrypt with a private key and the recipient's certificate; it returns null
     * and logs the message when decrypt throws.
     */
    public static byte[] decryptFunc(ICCryptoTools cryptoTools, byte[] envelopedCms, PrivateKey keyTM, byte[] recipientCert) {
        byte[] decryptedData = null;
            try {
                decryptedData = cryptoTools.decrypt(envelopedCms, keyTM, recipientCert);
            } catch (Exception ex) { _log.println(ex.getMessage()); }
        return decryptedData;
    }
    
}
