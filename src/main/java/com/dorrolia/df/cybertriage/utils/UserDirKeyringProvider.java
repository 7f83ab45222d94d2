/*
 * Implements the NetBeans KeyringProvider contract. enabled() loads or creates the AES key and
 * keeps it in secretKey. read and save then work on byte arrays in a preferences node, each array
 * holding a random IV followed by the GCM ciphertext and its tag. enabled() has to succeed before
 * read or save, because both use secretKey as it stands; delete only touches the preferences. A
 * decryption or save failure is logged, and the entry then reads as missing or stays unsaved.
 */
package com.dorrolia.df.cybertriage.utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.netbeans.spi.keyring.KeyringProvider;
import org.openide.modules.Places;
import org.openide.util.NbPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The keyring of the last resort, registered after the platform's providers
 * (META-INF/services/org.netbeans.spi.keyring.KeyringProvider): where no system keyring answers and
 * the platform's fallback keyring is off (netbeans.keyring.no.master in etc/cybertriage.conf, so
 * that no master-password prompt stops a start), the secrets are kept across restarts in the
 * module's preferences, encrypted with AES-GCM under a random key that lives in the user directory
 * (config/keyring.key), readable by its owner alone. Without a user directory it stays off and the
 * platform keeps the secrets for the session.
 */
public class UserDirKeyringProvider implements KeyringProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDirKeyringProvider.class);
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the usual GCM IV size. read expects exactly this many bytes at the front of
     * every stored value.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Set only by a successful enabled(); null until then.
     */
    private SecretKey secretKey;

    @Override
    public boolean enabled() {
        File userDir = Places.getUserDirectory();
        if (userDir == null) {
            return false;
        }
        try {
            // The key file belongs to this user directory, so entries written under one user
            // directory decrypt only with that directory's key.
            secretKey = loadOrCreateKey(userDir.toPath().resolve("config").resolve("keyring.key"));
            return true;
        } catch (IOException | GeneralSecurityException ex) {
            LOGGER.error("Keyring key in the user directory cannot be used", ex);
            return false;
        }
    }

    @Override
    public char[] read(String key) {
        // A key that was never saved gives null, which the keyring treats as no stored secret.
        byte[] stored = prefs().getByteArray(key, null);
        if (stored == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The stored value's first IV_LENGTH bytes are the IV. The 128-bit tag length must
            // match the one save uses.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, stored, 0, IV_LENGTH));
            // doFinal checks the tag over the rest of the array, so a changed value or a different
            // key file throws, and the entry reads as missing. Example: a 5-byte password is
            // stored as 12 + 5 + 16 = 33 bytes, and bytes 12 to 32 are decrypted here.
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            // The plaintext bytes are zeroed once decoded. The returned chars are a copy cut to
            // limit(), because the CharBuffer's array can be longer than its content.
            Arrays.fill(plain, (byte) 0);
            return Arrays.copyOf(chars.array(), chars.limit());
        } catch (GeneralSecurityException ex) {
            LOGGER.error("Keyring entry {} cannot be decrypted", key, ex);
            return null;
        }
    }

    @Override
    public void save(String key, char[] password, String description) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for every save, because GCM must never use one IV twice under the
            // same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            // The encoder's buffer can have spare capacity, so only the bytes up to limit() are
            // encrypted.
            ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
            byte[] encrypted = cipher.doFinal(plain.array(), 0, plain.limit());
            // Zeroes the UTF-8 copy of the password; the caller's char array is left unchanged.
            Arrays.fill(plain.array(), (byte) 0);
            ByteBuffer stored = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted);
            prefs().putByteArray(key, stored.array());
            // written at once: the program restarts right after some of its saves
            prefs().flush();
        } catch (GeneralSecurityException | BackingStoreException ex) {
            LOGGER.error("Keyring entry {} cannot be saved", key, ex);
        }
    }

    @Override
    public void delete(String key) {
        // Unlike save, delete does not flush here.
        prefs().remove(key);
    }

    private static Preferences prefs() {
        // A child node of this module's preferences keeps keyring entries apart from the module's
        // other settings.
        return NbPreferences.forModule(UserDirKeyringProvider.class).node("keyring");
    }

    private static SecretKey loadOrCreateKey(Path keyFile) throws IOException, GeneralSecurityException {
        // A new key is made only when the file is missing. An existing file is used as it is, so
        // replacing or deleting it makes every stored entry undecryptable.
        if (!Files.exists(keyFile)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, generator.generateKey().getEncoded());
            try {
                // File systems without POSIX attributes throw UnsupportedOperationException, which
                // is caught below.
                Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException notPosix) {
                // the user directory's own protection applies
            }
        }
        // A new key file holds 32 bytes, for AES-256. SecretKeySpec does not check the length, so
        // a file of an invalid length fails only at cipher init in read or save.
        return new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
    }
}
