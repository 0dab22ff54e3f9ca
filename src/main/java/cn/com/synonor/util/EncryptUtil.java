/*
 * Hybrid encryption: each encrypt call draws a fresh 16-byte AES key and 16-byte IV and encrypts
 * the data with AES-CBC and PKCS7 padding. It then wraps the key and IV together with the
 * recipient's public key, using SM2 when the key string is 128 hex characters and RSA with PKCS#1
 * padding otherwise. Decryption reverses this: decryptKey parses the PKCS#8 private key as RSA or
 * falls back to EC, unwraps the 32 key-and-IV bytes, and the same AES-CBC setup decrypts the data.
 * The String overloads only add UTF-8 and Base64 conversion around the byte-array methods, and
 * both directions label their map entries with the shared Key enum.
 */
package cn.com.synonor.util;

import cn.com.synonor.bouncycastle.asn1.ASN1Integer;
import cn.com.synonor.bouncycastle.asn1.ASN1Sequence;
import cn.com.synonor.bouncycastle.asn1.DERBitString;
import cn.com.synonor.bouncycastle.asn1.pkcs.RSAPublicKey;
import cn.com.synonor.bouncycastle.crypto.AsymmetricBlockCipher;
import cn.com.synonor.bouncycastle.crypto.BlockCipher;
import cn.com.synonor.bouncycastle.crypto.BufferedBlockCipher;
import cn.com.synonor.bouncycastle.crypto.CipherParameters;
import cn.com.synonor.bouncycastle.crypto.encodings.PKCS1Encoding;
import cn.com.synonor.bouncycastle.crypto.engines.AESEngine;
import cn.com.synonor.bouncycastle.crypto.engines.RSAEngine;
import cn.com.synonor.bouncycastle.crypto.engines.SM2Engine;
import cn.com.synonor.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.synonor.bouncycastle.crypto.paddings.BlockCipherPadding;
import cn.com.synonor.bouncycastle.crypto.paddings.PKCS7Padding;
import cn.com.synonor.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cn.com.synonor.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cn.com.synonor.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.synonor.bouncycastle.crypto.params.KeyParameter;
import cn.com.synonor.bouncycastle.crypto.params.ParametersWithIV;
import cn.com.synonor.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.synonor.bouncycastle.crypto.params.RSAKeyParameters;
import cn.com.synonor.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cn.com.synonor.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cn.com.synonor.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cn.com.synonor.bouncycastle.jce.ECNamedCurveTable;
import cn.com.synonor.bouncycastle.jce.provider.BouncyCastleProvider;
import cn.com.synonor.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import cn.com.synonor.bouncycastle.jce.spec.ECParameterSpec;
import cn.com.synonor.bouncycastle.jce.spec.ECPublicKeySpec;
import cn.com.synonor.bouncycastle.math.ec.ECCurve;
import cn.com.synonor.bouncycastle.math.ec.ECPoint;
import cn.com.synonor.bouncycastle.util.encoders.Base64;
import cn.com.synonor.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sun.security.rsa.RSAPrivateCrtKeyImpl;
import sun.security.rsa.RSAUtil;

public class EncryptUtil {

    /**
     * Aliases for the enum constants so callers can read result maps through EncryptUtil directly.
     */
    public static final Key ENCRYPT_KEY = Key.ENCRYPT_KEY;
    public static final Key ENCRYPT_DATA = Key.ENCRYPT_DATA;

    /**
     * Only value generateBlockCipher accepts; encrypt and decrypt must use the same algorithm for
     * the wrapped key to be usable.
     */
    private static final String DEFAULT_SYMMETRIC_ALGORITHM = "AES";

    /**
     * Labels the two entries of each result map: the wrapped key-and-IV block and the AES
     * ciphertext.
     */
    public enum Key {
        ENCRYPT_KEY,
        ENCRYPT_DATA;
    }

    static {
        // Registers Bouncy Castle so the KeyFactory lookups for provider "BC" in encryptKey and
        // decryptKey resolve; without it they throw NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 加密
     * @param publicKey 公钥
     * @param sourceData 源数据
     * @return 加密后的对称密钥base64编码和数据base64编码的Map
     * @throws Exception
     */
    public static Map<Key, String> encrypt(String publicKey, String sourceData) throws Exception {
        Map<Key, String> result = new HashMap<>(2);

        // sourceData must not be null; text is encoded as UTF-8, which the String decrypt overload
        // assumes when rebuilding the text.
        Map<Key, byte[]> map = encrypt(publicKey, sourceData.getBytes(StandardCharsets.UTF_8));
        byte[] encryptKey = map.get(ENCRYPT_KEY);
        byte[] encryptData = map.get(ENCRYPT_DATA);

        // Base64 lets both parts travel as text; the String decrypt overload decodes them in the
        // same roles.
        result.put(ENCRYPT_KEY, Base64.toBase64String(encryptKey));
        result.put(ENCRYPT_DATA, Base64.toBase64String(encryptData));
        return result;
    }

    /**
     * 加密
     * @param publicKey 公钥
     * @param sourceData 源数据字节数组
     * @return 加密后的对称密钥字节数组和数据字节数组的Map
     * @throws Exception
     */
    public static Map<Key, byte[]> encrypt(String publicKey, byte[] sourceData) throws Exception {
        //生成随机对称密钥
        SecureRandom secureRandom = new SecureRandom();
        // 16 bytes gives an AES-128 key; the IV is also 16 bytes because CBC needs it to match the
        // AES block size.
        byte[] key = new byte[16];
        secureRandom.nextBytes(key);
        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);
        //密钥
        KeyParameter keyParameter = new KeyParameter(key);
        CipherParameters cipherParameters = new ParametersWithIV(keyParameter, iv);

        //CBC和Padding
        BlockCipher blockCipher = new CBCBlockCipher(generateBlockCipher(DEFAULT_SYMMETRIC_ALGORITHM));
        BlockCipherPadding padding = new PKCS7Padding();

        //PaddedBufferedBlockCipher
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(blockCipher, padding);
        //初始化
        cipher.init(true, cipherParameters);

        // getOutputSize rounds up to whole blocks with room for padding: 20 input bytes give 32,
        // and an empty input still gives 16 bytes of pure padding.
        byte[] buffer = new byte[cipher.getOutputSize(sourceData.length)];
        int len = cipher.processBytes(sourceData, 0, sourceData.length, buffer, 0);
        // doFinal writes the padded last block; len is the true ciphertext length, and copyOfRange
        // trims any unused tail of the buffer.
        len += cipher.doFinal(buffer, len);
        byte[] encryptData = Arrays.copyOfRange(buffer, 0, len);

        // Key and IV are not returned in the clear; they leave only inside the
        // public-key-encrypted block.
        return encryptKey(key, iv, encryptData, publicKey);
    }

    /**
     * 解密
     * @param privateKey 私钥
     * @param encryptKey 加密后的对称密钥base64编码
     * @param encryptData 加密后的数据base64编码
     * @return 解密后的数据
     * @throws Exception
     */
    public static String decrypt(String privateKey, String encryptKey, String encryptData) throws Exception {
        // Both arguments must be valid Base64; the plaintext bytes are read back as UTF-8,
        // matching the String encrypt overload.
        byte[] sourceData = decrypt(privateKey, Base64.decode(encryptKey), Base64.decode(encryptData));
        return new String(sourceData, StandardCharsets.UTF_8);
    }

    /**
     * 解密
     * @param privateKey 私钥
     * @param encryptKey 加密后的对称密钥
     * @param encryptData 加密后的数据
     * @return 解密后的数据
     * @throws Exception
     */
    public static byte[] decrypt(String privateKey, byte[] encryptKey, byte[] encryptData) throws Exception {
        //解密对称密钥
        byte[] bytes = decryptKey(Base64.decode(privateKey), encryptKey);

        //提取对称密钥和IV
        byte[] key = new byte[16];
        byte[] iv = new byte[16];

        // The unwrapped block is laid out as key then IV, as encryptKey packs it; a block shorter
        // than 32 bytes makes arraycopy throw.
        System.arraycopy(bytes, 0, key, 0, key.length);
        System.arraycopy(bytes, key.length, iv, 0, iv.length);

        //密钥
        KeyParameter keyParameter = new KeyParameter(key);
        CipherParameters params = new ParametersWithIV(keyParameter, iv);

        //CBC和Padding
        BlockCipher blockCipher = new CBCBlockCipher(generateBlockCipher(DEFAULT_SYMMETRIC_ALGORITHM));
        BlockCipherPadding padding = new PKCS7Padding();
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(blockCipher, padding);

        //初始化
        cipher.reset();
        // false selects decryption; the IV must be the one used when encrypting, or the first
        // block comes out wrong.
        cipher.init(false, params);

        //处理数据
        byte[] buffer = new byte[cipher.getOutputSize(encryptData.length)];
        int len = cipher.processBytes(encryptData, 0, encryptData.length, buffer, 0);
        // getOutputSize only bounds the result; doFinal removes the PKCS7 padding, so len ends
        // shorter than the buffer and copyOfRange trims it. A wrong key or IV usually surfaces
        // here as a padding error.
        len += cipher.doFinal(buffer, len);
        byte[] sourceData = Arrays.copyOfRange(buffer, 0, len);
        return sourceData;
    }



    private static BlockCipher generateBlockCipher(String symmetricAlgorithm) {
        // Any name other than AES throws IllegalArgumentException, so supporting another algorithm
        // means adding a case here.
        switch (symmetricAlgorithm) {
            case "AES":
                return new AESEngine();
            default:
                throw new IllegalArgumentException("unsupported symmetric key algorithm: " + symmetricAlgorithm);
        }
    }

    /**
     * 加密对称密钥
     * @param key 对称密钥
     * @param iv IV
     * @param encryptData 加密后的数据
     * @param publicKey 公钥
     * @return 加密后的密钥和数据的Map
     * @throws Exception
     */
    private static Map<Key, byte[]> encryptKey(byte[] key, byte[] iv, byte[] encryptData, String publicKey) throws Exception {
        Map<Key, byte[]> result = new HashMap<>(2);
        result.put(ENCRYPT_DATA, encryptData);

        //填充密钥和IV到1个数组
        byte[] bytes = new byte[key.length + iv.length];
        // Packs 16 key bytes then 16 IV bytes into one 32-byte block, the layout decrypt relies on
        // when it splits them back.
        System.arraycopy(key, 0, bytes, 0, key.length);
        System.arraycopy(iv, 0, bytes, key.length, iv.length);

        // A 128-character key is read as raw hex coordinates for SM2: 64 hex characters, or 32
        // bytes, for x and 64 for y. Any other length is treated as hex-encoded DER for RSA.
        if (publicKey.length() == 128) {
            //SM2加密
            //公钥十六进制字符串转为BigInteger
            BigInteger x = new BigInteger(publicKey.substring(0, 64), 16);
            BigInteger y = new BigInteger(publicKey.substring(64, 128), 16);

            ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
            ECCurve curve = spec.getCurve();
            // Builds the recipient's point from the given coordinates on the sm2p256v1 curve.
            ECPoint point = curve.createPoint(x, y);
            ECParameterSpec parameterSpec = new ECParameterSpec(curve, spec.getG().normalize(), spec.getN());
            ECPublicKeySpec keySpec = new ECPublicKeySpec(point, parameterSpec);

            //转为ECPublicKeyParameters
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
            PublicKey pk = keyFactory.generatePublic(keySpec);
            ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(pk);

            // C1C2C3 fixes the order of the ciphertext parts; decryptKey must use the same mode.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            engine.init(true, new ParametersWithRandom(ecPublicKeyParameters, new SecureRandom()));
            byte[] encryptBytes = engine.processBlock(bytes, 0, bytes.length);

            //去除头部标志
            byte[] encryptKey = new byte[encryptBytes.length - 1];
            System.arraycopy(encryptBytes, 1, encryptKey, 0, encryptKey.length);
            result.put(ENCRYPT_KEY, encryptKey);
        } else {
            //RSA加密
            ASN1Sequence sequence = ASN1Sequence.getInstance(Hex.decode(publicKey));
            RSAPublicKey pk;
            // A leading INTEGER means a bare PKCS#1 key (modulus, exponent); otherwise the
            // sequence is taken as SubjectPublicKeyInfo, whose second element is a bit string
            // holding that PKCS#1 key.
            if (sequence.getObjectAt(0) instanceof ASN1Integer) {
                pk = RSAPublicKey.getInstance(sequence);
            }else {
                DERBitString derBitString = (DERBitString) sequence.getObjectAt(1);
                pk = RSAPublicKey.getInstance(derBitString.getBytes());
            }

            BigInteger modulus = pk.getModulus();
            BigInteger publicExponent = pk.getPublicExponent();
            //转为RSAKeyParameters
            RSAKeyParameters rsaKeyParameters = new RSAKeyParameters(false, modulus, publicExponent);

            AsymmetricBlockCipher eng = new RSAEngine();
            // PKCS#1 v1.5 padding adds at least 11 bytes, so the modulus must be at least 43 bytes
            // to hold the 32-byte block; a 2048-bit key yields a 256-byte result.
            eng = new PKCS1Encoding(eng);
            eng.init(true, rsaKeyParameters);
            byte[] encryptKey = eng.processBlock(bytes, 0, bytes.length);
            result.put(ENCRYPT_KEY, encryptKey);
        }
        return result;
    }

    /**
     * Accepts PKCS#8 DER bytes only; the parsed key type picks the algorithm, so the caller passes
     * no flag.
     */
    private static byte[] decryptKey(byte[] privateKey, byte[] encryptKey) throws Exception {
        PrivateKey pk = null;
        try {
            // Tries an RSA parse first; an InvalidKeyException leaves pk null and hands the bytes
            // to the EC path below.
            pk = RSAPrivateCrtKeyImpl.newKey(RSAUtil.KeyType.RSA, "PKCS#8", privateKey);
        } catch (InvalidKeyException e1) {
            //忽略
        }
        if (pk == null) {
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
            // If the bytes are not an EC key either, generatePrivate throws and decryption stops
            // here.
            pk = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        }

        byte[] bytes;
        // The RSA parse above returns this implementation type, so this check matches keys from
        // the first attempt.
        if (pk instanceof RSAPrivateCrtKeyImpl) {
            //RSA解密
            RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) pk;
            BigInteger modulus = rsaPrivateCrtKey.getModulus();
            BigInteger publicExponent = rsaPrivateCrtKey.getPublicExponent();
            BigInteger privateExponent = rsaPrivateCrtKey.getPrivateExponent();
            BigInteger p = rsaPrivateCrtKey.getPrimeP();
            BigInteger q = rsaPrivateCrtKey.getPrimeQ();
            BigInteger dP = rsaPrivateCrtKey.getPrimeExponentP();
            BigInteger dQ = rsaPrivateCrtKey.getPrimeExponentQ();
            BigInteger crtCoefficient = rsaPrivateCrtKey.getCrtCoefficient();

            // All CRT components are passed so the engine can use the faster CRT form of the
            // private operation.
            RSAKeyParameters rsaKeyParameters = new RSAPrivateCrtKeyParameters(modulus, publicExponent, privateExponent, p, q, dP, dQ, crtCoefficient);

            AsymmetricBlockCipher eng = new RSAEngine();
            eng = new PKCS1Encoding(eng);
            eng.init(false, rsaKeyParameters);

            bytes = eng.processBlock(encryptKey, 0, encryptKey.length);
        } else if (pk instanceof BCECPrivateKey) {
            //SM2解密
            ECPrivateKeyParameters ecPrivateKeyParameters = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(pk);
            // The mode must match the C1C2C3 used in encryptKey, or the parts are misread and the
            // integrity check fails.
            SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            sm2Engine.init(false, ecPrivateKeyParameters);

            // Restores the prefix byte removed by encryptKey, so the array is one byte longer than
            // the stored key.
            byte[] encryptBytes = new byte[encryptKey.length + 1];
            encryptBytes[0] = 0x04;
            System.arraycopy(encryptKey, 0, encryptBytes, 1, encryptKey.length);

            bytes = sm2Engine.processBlock(encryptBytes, 0, encryptBytes.length);
        } else {
            // Reached for a key object that is neither of the two handled classes.
            throw new InvalidKeySpecException("encoded key spec not recognised");
        }

        return bytes;
    }

}
