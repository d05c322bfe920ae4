package ru.galtelin.iccryptotools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class TestStartTest extends BenchFixture {
    private static String start(String arg) throws Exception {
        // Console output is merged into out.txt, so the assertions read only log.txt.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dfpsu.address=127.0.0.1", TestStart.class.getName(), arg)
                .directory(new File(run)).redirectErrorStream(true).redirectOutput(new File(run, "out.txt")).start();
        assertEquals(0, p.waitFor());
        return new String(read("log.txt"), "UTF-8");
    }

    @Test
    void signThenCheck() throws Exception {
        assertTrue(start("1").contains("Sign test done! OK!"));
        assertTrue(new File(run, "testData.dat.p7s").isFile());
        // Checks the .p7s file that the argument 1 run produced.
        assertTrue(start("2").contains("Check result: true"));
    }

    @Test
    void usage() throws Exception {
        assertTrue(start("x").contains("Argumentx must be an integer."));
        assertTrue(start("3").contains("Arguments: 1 - sign test; 2 - check test"));
    }
}
