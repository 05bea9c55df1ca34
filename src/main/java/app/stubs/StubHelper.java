/*
 * Two static helpers: one has an empty body, one always returns false.
 */
package app.stubs;

public class StubHelper {

    public static void doNothing() {
    }

    public static boolean alwaysFalse() {
        return false;
    }
}
