/*
 * Command-line wrapper: "encrypt" encrypts text with a public key and prints the key part, then
 * the data part, on separate lines.
 */
import cn.com.synonor.util.EncryptUtil;

import java.util.Map;

/**
 * 示例
 * encrypt PUBLIC_KEY TEXT
 * decrypt PRIVATE_KEY ENCRYPT_KEY ENCRYPT_DATA
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if ("encrypt".equals(args[0])) {
            Map<EncryptUtil.Key, String> result = EncryptUtil.encrypt(args[1], args[2]);
            System.out.println(result.get(EncryptUtil.ENCRYPT_KEY));
            System.out.println(result.get(EncryptUtil.ENCRYPT_DATA));
        } else {
            // Any other first word decrypts, with args[1] to args[3] taken as private key, key
            // part and data part.
            System.out.println(EncryptUtil.decrypt(args[1], args[2], args[3]));
        }
    }
}
