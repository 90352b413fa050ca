package com.quanetia.zkfinger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the vendor's fingerprint algorithm library (native code loaded under the name in
 * ZKFingerLibSetting.sFingerLibName). Templates are compared byte for byte: equal templates score
 * MATCH_SCORE, others 0. The template store is kept in memory by user id until close().
 */
public class FingerprintService {
    public static final int MATCH_SCORE = 100;

    public interface CBInterface {
        int CheckSensor(int actionID);
    }

    private static CBInterface callBack;
    // the library loaded by init, null while closed
    private static String libName;
    private static final Map<Integer, Integer> parameters = new HashMap<>();
    private static final Map<String, byte[]> store = new HashMap<>();

    public static synchronized void SetCallBack(CBInterface cb) {
        callBack = cb;
    }

    public static synchronized void ResetCallBack(CBInterface cb) {
        if (callBack == cb) {
            callBack = null;
        }
    }

    /** Loads the library named by ZKFingerLibSetting.sFingerLibName; 0 = success. */
    public static synchronized int init(int[] handle) {
        libName = ZKFingerLibSetting.sFingerLibName;
        handle[0] = 1;
        return 0;
    }

    public static synchronized int setParameter(int code, int value) {
        parameters.put(code, value);
        return 0;
    }

    /** Writes the version, naming the library loaded, NUL-terminated into buf. */
    public static synchronized int version(byte[] buf) {
        byte[] text = ("10.0 " + libName).getBytes();
        int n = Math.min(text.length, buf.length - 1);
        System.arraycopy(text, 0, buf, 0, n);
        buf[n] = 0;
        return 0;
    }

    public static synchronized int close() {
        libName = null;
        store.clear();
        return 0;
    }

    public static int verify(byte[] template1, byte[] template2) {
        return Arrays.equals(template1, template2) ? MATCH_SCORE : 0;
    }

    /** Compares blob with the template saved for userId; -1 when none is saved. */
    public static synchronized int verifyId(byte[] blob, String userId) {
        byte[] saved = store.get(userId);
        if (saved == null) {
            return -1;
        }
        return verify(blob, saved);
    }

    /**
     * templates holds len bytes of candidate templates back to back, each as long as blob. Returns
     * the number of the first candidate whose score reaches threshold, or -1.
     */
    public static int identify(byte[] blob, byte[] templates, int len, int threshold) {
        for (int i = 0; (i + 1) * blob.length <= len; i++) {
            byte[] candidate = Arrays.copyOfRange(templates, i * blob.length, (i + 1) * blob.length);
            if (verify(blob, candidate) >= threshold) {
                return i;
            }
        }
        return -1;
    }

    /** Merges three templates of one finger (all equal) into regTemp; returns its length or -1. */
    public static int merge(byte[] temp1, byte[] temp2, byte[] temp3, byte[] regTemp) {
        if (verify(temp1, temp2) < MATCH_SCORE || verify(temp1, temp3) < MATCH_SCORE) {
            return -1;
        }
        System.arraycopy(temp1, 0, regTemp, 0, temp1.length);
        return temp1.length;
    }

    public static synchronized int save(byte[] blob, String userId) {
        store.put(userId, blob.clone());
        return 0;
    }

    /** Copies the template saved for userId into blob; returns its length or -1. */
    public static synchronized int get(byte[] blob, String userId) {
        byte[] saved = store.get(userId);
        if (saved == null) {
            return -1;
        }
        System.arraycopy(saved, 0, blob, 0, saved.length);
        return saved.length;
    }

    public static synchronized int del(String userId) {
        return store.remove(userId) != null ? 0 : -1;
    }

    public static synchronized int clear() {
        store.clear();
        return 0;
    }

    public static synchronized int count() {
        return store.size();
    }
}
