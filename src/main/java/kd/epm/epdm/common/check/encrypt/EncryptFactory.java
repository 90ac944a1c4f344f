/*
 * Maps a name to a shared character-shift Encrypt instance. Names starting with "Encrypt_" pick a
 * shift from a word suffix, and any other name gets shift 0. Instances are cached per name.
 */
package kd.epm.epdm.common.check.encrypt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按名称取加密方式。"Encrypt_N"：字符按位移 N 加密
 */
public class EncryptFactory {

    private static final String SHIFT_PREFIX = "Encrypt_";
    /**
     * One instance per distinct name string. A failed create stores nothing, so a bad name throws
     * again on each call.
     */
    private static final Map<String, Encrypt> INSTANCES = new ConcurrentHashMap<>(4);

    private EncryptFactory() {
    }

    public static Encrypt getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, EncryptFactory::create);
    }

    private static Encrypt create(String name) {
        int shift = 0;
        // Names without the prefix keep shift 0, so text passes through unchanged.
        if (name != null && name.startsWith(SHIFT_PREFIX)) {
            // The suffix is lower-cased, so "Encrypt_Three" and "Encrypt_three" both give shift 3.
            switch (name.substring(SHIFT_PREFIX.length()).toLowerCase()) {
                case "one":
                    shift = 1;
                    break;
                case "three":
                    shift = 3;
                    break;
                case "five":
                    shift = 5;
                    break;
                case "seven":
                    shift = 7;
                    break;
                default:
                    throw new IllegalArgumentException("unknown encrypt: " + name);
            }
        }
        return new ShiftEncrypt(shift);
    }

    /**
     * Stateless apart from the shift, so one instance can be shared across threads.
     */
    private static class ShiftEncrypt implements Encrypt {

        private final int shift;

        ShiftEncrypt(int shift) {
            this.shift = shift;
        }

        @Override
        public String encrypt(String text) {
            return move(text, shift);
        }

        @Override
        public String decrypt(String text) {
            return move(text, -shift);
        }

        private static String move(String text, int by) {
            if (text == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                // Each UTF-16 unit is shifted, e.g. 'a' with shift 3 becomes 'd'. The char cast
                // wraps modulo 65536, so decrypt subtracting the same shift restores the text.
                sb.append((char) (text.charAt(i) + by));
            }
            return sb.toString();
        }
    }
}
