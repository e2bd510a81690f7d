// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): what support 28 calls on the app's paths.
package android.arch.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<T>, LifecycleOwner> observers = new LinkedHashMap<>();
    private T value;

    public void observe(final LifecycleOwner owner, final Observer<T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        boolean wasActive = hasActiveObservers();
        observers.put(observer, owner);
        owner.getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeObserver(observer);
                }
            }
        });
        if (!wasActive) {
            onActive();
        }
        if (value != null) {
            observer.onChanged(value);
        }
    }

    public void removeObserver(Observer<T> observer) {
        if (observers.remove(observer) != null && observers.isEmpty()) {
            onInactive();
        }
    }

    /**
     * Calls every registered observer whatever its owner's lifecycle state. LiveData delivers only
     * to owners at least STARTED, and it throws when called off the main thread.
     */
    protected void setValue(T value) {
        this.value = value;
        for (Observer<T> observer : new java.util.ArrayList<>(observers.keySet())) {
            observer.onChanged(value);
        }
    }

    public T getValue() {
        return value;
    }

    public boolean hasActiveObservers() {
        return !observers.isEmpty();
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
