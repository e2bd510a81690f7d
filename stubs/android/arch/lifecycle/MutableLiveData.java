// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): what support 28 calls on the app's paths.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
