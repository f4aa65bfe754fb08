/*
 * Runs App in a separate JVM whose system properties point every check at the loopback host, after
 * optionally replacing one property or putting a directory first on PATH. It then compares the
 * combined output with one "name: mark" line per Checks constant, and compares the exit code with
 * the expected one.
 */
package be.jalrovan.g3.TFTConnectionTester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// Runs App as a user does, against the stand-ins that stubs/serve starts
class AppTest
{
    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "all checks pass, '', YYYYYYY, 0",
            "ping prints busybox wording, PATH=stubs/run/busybox, YYYYYYY, 0",
            "no such adapter, ethernet.adapter.name=nosuch0, N------, 1",
            "internet address does not answer ping, test.inet.ip=nosuch.invalid, YN-----, 2",
            "no HTTPS server at the internet address, test.inet.ip=127.0.0.2, YYN----, 4",
            "server name does not resolve, tftp.srv.addr=nosuch.invalid, YYYN---, 8",
            "no TFTP server answers, tftp.srv.addr=127.0.0.2, YYYYYYN, 64"
    })
    void printsEachCheckAndExitsWithFirstFailure(String name, String override, String marks, int exitCode) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dethernet.adapter.name=lo", "-Dtest.inet.ip=127.0.0.1", "-Dtftp.srv.addr=localhost",
                "-Djavax.net.ssl.trustStore=stubs/run/truststore.p12", "-Djavax.net.ssl.trustStorePassword=changeit"));
        // An empty override adds nothing, and a PATH= override changes the environment rather than
        // a property.
        if (!override.isEmpty() && !override.startsWith("PATH="))
            command.add("-D" + override);
        command.add(App.class.getName());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Putting this directory first makes its programs be found before those already on PATH.
        if (override.startsWith("PATH="))
            builder.environment().put("PATH", Path.of(override.substring(5)).toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes());

        StringBuilder expected = new StringBuilder();
        // Marks are indexed by ordinal, so each string needs one character per Checks constant.
        for (Checks check : Checks.values())
            expected.append(String.format("%s: %c%n", check, marks.charAt(check.ordinal())));
        assertEquals(expected.toString(), output);
        assertEquals(exitCode, process.waitFor());
    }
}
