package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import ru.galtelin.iccryptotools.errorhandling.ICError;
import ru.galtelin.iccryptotools.errorhandling.ICException;
import standin.TestBench;

/**
 * Fixture of every test class: the bench's working folder in a temporary folder, made once per
 * class, with the library installed into its "\bin" sibling and opened there, as TestStart does.
 */
abstract class BenchFixture {
    @TempDir
    static Path temp;
    static String run;
    static String trustedPath;
    static String crlPath;
    static ICCryptoTools tools;
    static byte[] data;

    @BeforeAll
    static void layOutBench() throws Exception {
        run = temp.toFile().getCanonicalPath() + "/run";
        TestBench.layOut(new File(run));
        new ICCryptoTools().installFiles(run + "\\bin");
        tools = new ICCryptoTools(run + "\\bin");
        trustedPath = run + "\\TrustedPath";
        crlPath = run + "\\00CAx509.crl";
        data = read("testData.dat");
    }

    static byte[] read(String name) throws ICException {
        return Helper.readFile(new File(run, name));
    }

    static PrivateKey fileKey() throws ICException {
        return tools.getPrivateKeyFile(run + "/sign.key", TestBench.PASSWORD);
    }

    /** Asserts that the call is refused with an ICException carrying the error's code. */
    static void refused(ICError error, Executable call) {
        ICException ex = assertThrows(ICException.class, call);
        assertEquals(error.getValue(), ex.getErrorCode(), ex.getMessage());
    }
}
