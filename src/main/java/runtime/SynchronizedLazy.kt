package runtime

/** A value made once, on first use, under a lock: Kotlin's own synchronized lazy. */
class SynchronizedLazy<T>(initializer: () -> T) : Lazy<T> by lazy(initializer)
