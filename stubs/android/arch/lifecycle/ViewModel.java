// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): what support 28 calls on the app's paths.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
