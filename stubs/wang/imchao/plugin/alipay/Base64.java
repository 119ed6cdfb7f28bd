// Stand-in for another plugin's Base64 helper, which no registry serves: the one member
// that EntryActivity calls, handing on to android.util.Base64, on one line for an HTTP body.
package wang.imchao.plugin.alipay;

public final class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
