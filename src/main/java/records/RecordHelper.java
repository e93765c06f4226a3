/*
 * Declares the reflective record operations: whether a class is a record, its component names, a
 * field's accessor and the canonical constructor; implementations decide how.
 */
package records;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reads records by reflection, where the runtime has them. */
public abstract class RecordHelper {
    public abstract boolean isRecord(Class type);

    public abstract String[] getRecordComponentNames(Class type);

    public abstract Method getAccessor(Class cls, Field field);

    public abstract Constructor getCanonicalConstructor(Class type);
}
