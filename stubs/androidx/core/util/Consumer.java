package androidx.core.util;

/**
 * Stand-in for androidx.core's Consumer, which window layouts are handed to. Maven Central serves
 * androidx.core only as an AAR, whose classes Maven's compilers do not take.
 */
public interface Consumer<T> {
    void accept(T value);
}
