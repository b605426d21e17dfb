package android.support.v4.media;

/**
 * Base of app.dispatch.SharedDispatcher, which adds no members.
 */
public class MiscUtils {
}
