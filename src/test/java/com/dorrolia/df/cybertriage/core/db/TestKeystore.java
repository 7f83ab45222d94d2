/*
 * Makes a JKS keystore and exports its certificate by running the JDK's keytool twice in a child
 * process, failing the test if either run exits non-zero. The key pair sits under alias
 * cybertriage and is protected by PASSPHRASE, which clientSocket in TestIngest also uses to open
 * the store.
 */
package com.dorrolia.df.cybertriage.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The TLS keystore of the install tree, made with the JDK's keytool as the build makes it: a key pair
 * for localhost under the alias and passphrase that the ingest server and the REST API open it with.
 */
public final class TestKeystore {

    // the passphrase JSONIngestService and settings.yml open the keystore with
    public static final String PASSPHRASE = "<keystore-password>";

    private TestKeystore() {
    }

    /**
     * Writes cybertriage.jks and its certificate cybertriage.cer into the folder.
     */
    public static Path make(Path certDir) throws Exception {
        Files.createDirectories(certDir);
        // Uses the keytool of the running JDK, found through java.home.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String jks = certDir.resolve("cybertriage.jks").toString();
        // A 2048-bit RSA key valid for 30 days. The SAN entry lets hostname checks pass for both
        // localhost and 127.0.0.1. The store and the key share one passphrase.
        run(keytool, "-genkeypair", "-alias", "cybertriage", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-storetype", "JKS", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", jks, "-storepass", PASSPHRASE, "-keypass", PASSPHRASE);
        // -rfc writes the certificate as PEM text.
        run(keytool, "-exportcert", "-rfc", "-alias", "cybertriage", "-keystore", jks, "-storepass", PASSPHRASE,
                "-file", certDir.resolve("cybertriage.cer").toString());
        return certDir.resolve("cybertriage.jks");
    }

    private static void run(String... command) throws Exception {
        // Errors are merged into the output, which is discarded so the child never blocks on a
        // full pipe. A non-zero exit fails with the command line as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
