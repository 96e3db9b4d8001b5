/*
 * Has two roles. The static parse reads OpenSSH public key text line by line and hands each key's
 * type, blob and comment to a callback. Instances hold, per username, the keys decoded from that
 * user's key files and answer the server's public-key login checks; addUser must run for a user
 * before that user can log in by key, and removeUserByName drops the user again. All instance
 * methods share one lock, so loading and checking never interleave.
 */
package app.ssh;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.User;
import app.util.FileUtils;

import org.apache.sshd.common.util.Buffer;
import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;

/**
 * Public-key logins against each user's imported keys, and the reader of OpenSSH public key text.
 */
public class KeyParser implements PublickeyAuthenticator {

    /**
     * The key types the server can verify.
     */
    private static final List<String> SUPPORTED_TYPES = Arrays.asList("ssh-rsa", "ssh-dss",
            "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521");

    public interface KeyParseCallback {
        /**
         * keyBytes is the key blob, decoded from base64; it is null for an unsupported type.
         */
        void onParsed(boolean supported, String type, byte[] keyBytes, String comment);

        void onFinish();
    }

    /**
     * Username to decoded keys; a user absent from the map, or with an empty list, cannot log in
     * by key.
     */
    private final Map<String, List<PublicKey>> keys = new HashMap<>();

    /**
     * Reads every key of OpenSSH public key text, one per line ("type base64 comment", options
     * before the type allowed); throws when no key can be read.
     */
    public static void parse(String text, KeyParseCallback callback) {
        // Counts the keys read, so text holding only comments or blank lines fails.
        int found = 0;
        // Splits on \n alone; the trim below removes the \r of CRLF lines.
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Options may come before the type, so tokens are skipped until one starts like a key
            // type, keeping at least one token after it for the data.
            String[] tokens = line.split("\\s+");
            int index = 0;
            while (index < tokens.length - 1 && !looksLikeType(tokens[index])) {
                index++;
            }
            // A line with no type token followed by data is skipped without counting; "ssh-rsa"
            // alone is one token, so it is skipped.
            if (index >= tokens.length - 1) {
                continue;
            }
            String type = tokens[index];
            // Base64.decode throws IllegalArgumentException on bad input, which ends the whole
            // parse.
            byte[] blob = Base64.decode(tokens[index + 1], Base64.DEFAULT);
            // Everything after the data is joined again with single spaces, so "ssh-rsa AAAA me
            // at home" gives the comment "me at home".
            String comment = index + 2 < tokens.length
                    ? String.join(" ", Arrays.asList(tokens).subList(index + 2, tokens.length)) : "";
            // The blob begins with its own type string; on a mismatch it throws, so earlier keys
            // have already reached the callback but onFinish is never called.
            Buffer buffer = new Buffer(blob);
            if (!type.equals(buffer.getString())) {
                throw new IllegalArgumentException("Key type does not match its data: " + type);
            }
            found++;
            boolean supported = SUPPORTED_TYPES.contains(type);
            // Unsupported types, such as sk- keys, are still reported with a null blob and still
            // count toward found.
            callback.onParsed(supported, type, supported ? blob : null, comment);
        }
        if (found == 0) {
            throw new IllegalArgumentException("No public key found");
        }
        // Reached only when at least one key was read and nothing threw.
        callback.onFinish();
    }

    private static boolean looksLikeType(String token) {
        return token.startsWith("ssh-") || token.startsWith("ecdsa-") || token.startsWith("sk-");
    }

    /**
     * Loads the key files of the user; files that cannot be read are skipped.
     */
    public synchronized void addUser(User user) {
        // Built fresh, so adding a user again replaces the old keys instead of merging with them.
        List<PublicKey> userKeys = new ArrayList<>();
        for (app.model.PublicKey key : user.getPublicKeys()) {
            try (InputStream is = new FileInputStream(new File(key.getPath()))) {
                // The whole file is read into a buffer of its length, which Buffer then decodes as
                // an SSH key blob.
                byte[] blob = new byte[(int) new File(key.getPath()).length()];
                FileUtils.read(is, blob);
                // A file that cannot be opened, read or decoded is skipped, and the user's other
                // keys still load.
                userKeys.add(new Buffer(blob).getRawPublicKey());
            } catch (Exception e) {
                // an unreadable key file gives no login
            }
        }
        // Keyed by username, so after a rename the old name must be removed and the user added
        // again.
        keys.put(user.getUsername(), userKeys);
    }

    public synchronized void removeUserByName(String username) {
        keys.remove(username);
    }

    @Override
    public synchronized boolean authenticate(String username, PublicKey key, ServerSession session) {
        List<PublicKey> userKeys = keys.get(username);
        if (userKeys != null) {
            for (PublicKey userKey : userKeys) {
                // Keys match by their encoded bytes, so the same key read from a file and received
                // from a client compares equal.
                if (Arrays.equals(userKey.getEncoded(), key.getEncoded())) {
                    return true;
                }
            }
        }
        // Unknown users and users with no matching key both fail.
        return false;
    }
}
