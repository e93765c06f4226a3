/*
 * Checks that UnsupportedRecordAccessor answers false to isRecord and throws
 * UnsupportedOperationException from the other three operations, using a real record so the false
 * answer cannot come from the class itself.
 */
package app.reflect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UnsupportedRecordAccessorTest {
    /**
     * A genuine record with one component x, so getDeclaredField("x") resolves and only the
     * accessor's refusal can make those calls throw.
     */
    private record Point(int x) { }

    @Test
    public void nothingIsARecordAndTheOtherCallsThrow() throws Exception {
        UnsupportedRecordAccessor accessor = new UnsupportedRecordAccessor();
        assertFalse(accessor.isRecord(Point.class));
        assertThrows(UnsupportedOperationException.class, () -> accessor.getRecordComponentNames(Point.class));
        assertThrows(UnsupportedOperationException.class,
                () -> accessor.getAccessor(Point.class, Point.class.getDeclaredField("x")));
        assertThrows(UnsupportedOperationException.class, () -> accessor.getCanonicalConstructor(Point.class));
    }
}
