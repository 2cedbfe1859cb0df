/*
 * Stand-in for Samsung's framework class android.util.secutil.Log, which no registry serves:
 * only the member this app calls, writing through android.util.Log.
 */
package android.util.secutil;

public final class Log {
    private Log() {
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
