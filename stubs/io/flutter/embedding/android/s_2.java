package io.flutter.embedding.android;

/** Stand-in for the consumer that Flutter hands in for window layouts. */
public interface s_2<T> {
    void accept(T value);
}
