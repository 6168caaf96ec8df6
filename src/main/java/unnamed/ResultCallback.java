/*
 * Base for callbacks tied to a ListenerHost; subclasses receive results through onResult, starting
 * pending and not done.
 */
package unnamed;

public abstract class ResultCallback {
    public Boolean pending = Boolean.TRUE;
    public final ListenerHost host;
    public boolean done = false;

    public ResultCallback(ListenerHost listenerHost) {
        this.host = listenerHost;
    }

    public abstract void onResult(
            Object result);
}
