/*
 * Supplies the server's host key through the generator base class, which creates a key when the
 * file is absent and otherwise reads it back. This class chooses the curve from the file name and
 * converts key pairs to and from PEM text with Bouncy Castle.
 */
package app.ssh;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.spec.ECGenParameterSpec;

import org.apache.sshd.server.keyprovider.AbstractGeneratorHostKeyProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * An ECDSA host key, generated on first use and kept as PEM in the given file. A file name with
 * "384" in it holds a P-384 key, any other a P-256 key.
 */
public class BouncyCastleHostKeyProvider extends AbstractGeneratorHostKeyProvider {

    public BouncyCastleHostKeyProvider(String path) {
        super(path);
        // The whole path is searched, directories included; for example "host_384.pem" gets
        // secp384r1, while "host.pem" gets secp256r1.
        setKeySpec(new ECGenParameterSpec(path.contains("384") ? "secp384r1" : "secp256r1"));
    }

    /**
     * The key generator knows elliptic curve keys as "EC".
     */
    @Override
    public void setAlgorithm(String algorithm) {
        // Any other name passes through unchanged, so "RSA" stays "RSA".
        super.setAlgorithm("ECDSA".equals(algorithm) ? "EC" : algorithm);
    }

    @Override
    protected KeyPair doReadKeyPair(InputStream is) throws Exception {
        // Closing the parser also closes the reader and the stream it wraps.
        try (PEMParser parser = new PEMParser(new InputStreamReader(is, StandardCharsets.US_ASCII))) {
            // The file must hold a key pair object; anything else fails the cast and is thrown to
            // the caller.
            return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parser.readObject());
        }
    }

    @Override
    protected void doWriteKeyPair(KeyPair keyPair, OutputStream os) throws Exception {
        try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(os, StandardCharsets.US_ASCII))) {
            // Closing the writer flushes the PEM text and also closes os.
            writer.writeObject(keyPair);
        }
    }
}
