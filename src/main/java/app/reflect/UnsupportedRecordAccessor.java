/*
 * Implements RecordHelper for runtimes without record support. isRecord always answers false, and
 * the other three methods always throw UnsupportedOperationException. Callers must therefore check
 * isRecord before asking for component names, accessors or a canonical constructor.
 */
package app.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import records.RecordHelper;

public final class UnsupportedRecordAccessor extends RecordHelper {
    @Override // RecordHelper
    public final String[] getRecordComponentNames(Class type) {
        throw new UnsupportedOperationException("Records are not supported on this JVM, this method should not be called");
    }

    @Override // RecordHelper
    public final boolean isRecord(Class type) {
        return false;
    }

    @Override // RecordHelper
    public final Method getAccessor(Class cls, Field field) {
        throw new UnsupportedOperationException("Records are not supported on this JVM, this method should not be called");
    }

    @Override // RecordHelper
    public final Constructor getCanonicalConstructor(Class type) {
        throw new UnsupportedOperationException("Records are not supported on this JVM, this method should not be called");
    }
}
