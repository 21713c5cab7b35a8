/*
 * Lets a client in the same process take the service object straight from the IBinder it is given,
 * with no calls across processes.
 */
package did.chicapps.tercercielo;

import android.os.Binder;

// Hands a caller bound in the same process the service itself
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
