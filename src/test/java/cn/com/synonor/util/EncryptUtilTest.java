/*
 * Round-trip tests for EncryptUtil: an RSA 2048 pair and an SM2 pair on sm2p256v1 are generated
 * once and shared by every test. Each round trip encrypts TEXT with a hex public key and decrypts
 * both returned parts with a Base64 PKCS#8 private key. Public keys are tried as RSA X.509, RSA
 * PKCS#1 and raw SM2 x and y. Two tests expect refusal: one for a wrong SM2 private key and one
 * for an RSA key without CRT fields.
 */
package cn.com.synonor.util;

import cn.com.synonor.bouncycastle.asn1.pkcs.RSAPublicKey;
import cn.com.synonor.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.synonor.bouncycastle.util.encoders.Base64;
import cn.com.synonor.bouncycastle.util.encoders.Hex;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EncryptUtilTest {

    /**
     * Chinese and accented Latin characters make the round trip check multi-byte text, not only
     * ASCII.
     */
    private static final String TEXT = "明文 héllo";

    private static KeyPair rsa;
    private static KeyPair sm2;

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
        rsaGenerator.initialize(2048);
        rsa = rsaGenerator.generateKeyPair();
        sm2 = generateSm2();
    }

    private static KeyPair generateSm2() throws Exception {
        //EncryptUtil注册BC
        Class.forName(EncryptUtil.class.getName());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    //SM2公钥: X.509编码的最后64字节, x和y
    private static String sm2PublicKey(KeyPair keyPair) {
        byte[] encoded = keyPair.getPublic().getEncoded();
        // An uncompressed point is encoded as 04 followed by x and y, so taking the last 64 bytes
        // drops the 04 prefix.
        return Hex.toHexString(Arrays.copyOfRange(encoded, encoded.length - 64, encoded.length));
    }

    private static String privateKey(KeyPair keyPair) {
        return Base64.toBase64String(keyPair.getPrivate().getEncoded());
    }

    private static String roundTrip(String publicKey, String privateKey) throws Exception {
        Map<EncryptUtil.Key, String> map = EncryptUtil.encrypt(publicKey, TEXT);
        return EncryptUtil.decrypt(privateKey, map.get(EncryptUtil.ENCRYPT_KEY), map.get(EncryptUtil.ENCRYPT_DATA));
    }

    @Test
    public void rsaX509RoundTrip() throws Exception {
        assertEquals(TEXT, roundTrip(Hex.toHexString(rsa.getPublic().getEncoded()), privateKey(rsa)));
    }

    @Test
    public void sm2RoundTrip() throws Exception {
        assertEquals(TEXT, roundTrip(sm2PublicKey(sm2), privateKey(sm2)));
    }

    @Test
    public void rsaPkcs1RoundTrip() throws Exception {
        java.security.interfaces.RSAPublicKey pk = (java.security.interfaces.RSAPublicKey) rsa.getPublic();
        // DER of the bare modulus and exponent, the PKCS#1 form, as opposed to the X.509 wrapper
        // used in rsaX509RoundTrip.
        byte[] pkcs1 = new RSAPublicKey(pk.getModulus(), pk.getPublicExponent()).getEncoded();
        assertEquals(TEXT, roundTrip(Hex.toHexString(pkcs1), privateKey(rsa)));
    }

    @Test(expected = InvalidCipherTextException.class)
    public void otherPrivateKeyIsRefused() throws Exception {
        // Encrypts for the shared SM2 key and decrypts with a fresh pair on the same curve.
        roundTrip(sm2PublicKey(sm2), privateKey(generateSm2()));
    }

    @Test(expected = InvalidKeySpecException.class)
    public void rsaKeyWithoutCrtIsRefused() throws Exception {
        RSAPrivateKey pk = (RSAPrivateKey) rsa.getPrivate();
        // Rebuilding the key from only the modulus and private exponent drops the CRT fields, and
        // decrypt is expected to refuse such a key.
        byte[] encoded = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(pk.getModulus(), pk.getPrivateExponent())).getEncoded();
        EncryptUtil.decrypt(Base64.toBase64String(encoded), new byte[256], new byte[16]);
    }
}
