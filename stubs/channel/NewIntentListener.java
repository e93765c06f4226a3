package channel;

import android.content.Intent;

/** Stand-in for Flutter's NewIntentListener: hears the intents that the activity gets anew. */
public interface NewIntentListener {
    boolean onNewIntent(Intent intent);
}
