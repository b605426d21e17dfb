package s5;

/**
 * Names the method that calls callSite, for log and error texts.
 */
public final class ByteUtils {
    public static String callSite() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 is the method asking.
        if (trace.length < 3) {
            return "";
        }
        StackTraceElement element = trace[2];
        return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}
