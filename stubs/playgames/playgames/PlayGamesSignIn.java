// Stand-in for Play Games sign-in, which is not served here (see README: Stand-ins).
package playgames;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for Play Games sign-in, a sign-in service that is not served here. A login fails with
 * a resolution until that resolution's screen, SignInResolutionActivity, reports the player
 * signed in. The player's state is kept in the app's preferences.
 */
public class PlayGamesSignIn {
    static SharedPreferences account(Context context) {
        return context.getSharedPreferences("playgames", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the player is signed in, else the failed login's resolution: the intent
     * of the screen that resolves it.
     */
    public static Intent signIn(Context context) {
        return account(context).getBoolean("signedIn", false) ? null : new Intent(context, SignInResolutionActivity.class);
    }
}
