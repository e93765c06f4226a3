/*
 * Runs a MainActivity initializer chosen by id when invoked; id 1 returns the bridge that
 * MainActivity.createSmartPosBridge builds for the activity.
 */
package lambdas;

import com.example.nilamo_staff.MainActivity;

import kotlin.jvm.functions.Function0;

/** MainActivity's initializers: 1 makes its SmartPOS bridge. */
public final class IndexedFunction implements Function0<Object> {
    private final int id;
    private final MainActivity activity;

    public IndexedFunction(int id, MainActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        // Any other id throws only when invoked, so a wrong id goes unnoticed while the function
        // is merely built.
        switch (id) {
            case 1:
                return MainActivity.createSmartPosBridge(activity);
            default:
                throw new IllegalArgumentException("No initializer " + id);
        }
    }
}
