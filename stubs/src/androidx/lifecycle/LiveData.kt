// Stand-in for androidx.lifecycle.LiveData (lifecycle-livedata-core, not served here): the current value only.
package androidx.lifecycle

open class LiveData<T>(value: T? = null) {
    @Volatile open var value: T? = value
        protected set
}

open class MutableLiveData<T>(value: T? = null) : LiveData<T>(value) {
    public override var value: T?
        get() = super.value
        set(value) {
            super.value = value
        }
}
