/*
 * A Runnable carrying a public tag object that callers may set and read.
 */
package cloud.fenrelia.android.entity;

public abstract class BaseRunnable implements Runnable {

    public Object tag;
}
