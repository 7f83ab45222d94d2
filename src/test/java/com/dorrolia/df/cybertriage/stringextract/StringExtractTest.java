package com.dorrolia.df.cybertriage.stringextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The strings and entropy that the Strings tab shows for a file's content.
 */
class StringExtractTest {

    @Test
    void printableRunsOfFourOrMoreAreListedInFileOrder(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(new byte[]{0x4d, 0x5a, (byte) 0x90, 0x00});
        content.write("This program cannot be run in DOS mode.".getBytes(StandardCharsets.US_ASCII));
        content.write(new byte[]{0x00, 0x01});
        content.write("abc".getBytes(StandardCharsets.US_ASCII));
        content.write((byte) 0xff);
        content.write("kernel32.dll\tLoadLibraryA".getBytes(StandardCharsets.US_ASCII));
        Path file = dir.resolve("sample.exe");
        Files.write(file, content.toByteArray());

        byte[] bytes = Files.readAllBytes(file);
        StringsAndEntropy result = StringExtract.extractASCII(bytes, bytes.length, 0);

        // StringsAndEntropy puts a line break in front of the text.
        assertEquals("\nThis program cannot be run in DOS mode.\nkernel32.dll\tLoadLibraryA\n", result.getString());
    }

    @Test
    void randomDataRatesAsHighEntropyAndRepeatedBytesAsNone() {
        byte[] random = new byte[65536];
        new Random(7).nextBytes(random);
        byte[] zeros = new byte[4096];

        assertTrue(StringExtract.extractASCII(random, random.length, 0).getEntropy() > 7.0);
        assertEquals(0.0, StringExtract.extractASCII(zeros, zeros.length, 0).getEntropy());
    }

    @Test
    void scanStartsAtTheOffset() {
        byte[] bytes = "skipme\u0000keepthis".getBytes(StandardCharsets.US_ASCII);

        assertEquals("\nkeepthis\n", StringExtract.extractASCII(bytes, bytes.length, 7).getString());
    }
}
