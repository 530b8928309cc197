/*
 * Stand-in for the bus server (not the real server): the decryption service. It checks the PKCS7
 * signature of the request, opens the signed cypher (a Base64 PKCS7 envelope addressed to the
 * stand-in's certificate) with the stand-in's key, and envelopes the plain text for the signer.
 * Its key and certificate are keys/standin.key (PKCS8) and keys/standin.crt beside the data file.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Decryptor {

    private static final String START = "-----BEGIN PKCS7-----";
    private static final String FINISH = "-----END PKCS7-----";

    private final PrivateKey key;

    public Decryptor(Path keys) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        key = readKey(keys.resolve("standin.key"));
    }

    /** Reads a PKCS8 PEM private key, as openssl writes it. */
    public static PrivateKey readKey(Path file) throws Exception {
        String pem = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
    }

    public static X509Certificate readCertificate(Path file) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file)));
    }

    public String decrypt(String signedRequest) throws Exception {
        String body = signedRequest.replace(START, "").replace(FINISH, "");
        CMSSignedData signed = new CMSSignedData(Base64.getMimeDecoder().decode(body));
        CertStore certificates = signed.getCertificatesAndCRLs("Collection", "BC");
        X509Certificate signer = null;
        for (Object o : signed.getSignerInfos().getSigners()) {
            SignerInformation info = (SignerInformation) o;
            Collection<?> matching = certificates.getCertificates(info.getSID());
            X509Certificate certificate = (X509Certificate) matching.iterator().next();
            if (!info.verify(certificate, "BC")) {
                throw new SecurityException("The signature of the request does not verify");
            }
            signer = certificate;
        }
        if (signer == null) {
            throw new SecurityException("The request is not signed");
        }
        String cypher = new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8);
        CMSEnvelopedData envelope = new CMSEnvelopedData(Base64.getMimeDecoder().decode(cypher));
        RecipientInformation recipient = (RecipientInformation) envelope.getRecipientInfos().getRecipients().iterator().next();
        byte[] plain = recipient.getContent(key, "BC");

        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addKeyTransRecipient(signer);
        CMSEnvelopedData reply = generator.generate(new CMSProcessableByteArray(plain), CMSEnvelopedDataGenerator.AES128_CBC, "BC");
        return START + "\n" + Base64.getMimeEncoder().encodeToString(reply.getEncoded()) + "\n" + FINISH;
    }
}
