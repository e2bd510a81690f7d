// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): what support 28 calls.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
