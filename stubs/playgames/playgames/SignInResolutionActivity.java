// Stand-in for Play Games sign-in, which is not served here (see README: Stand-ins).
package playgames;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for Play Games' sign-in screen: its one button signs the player in and answers OK;
 * leaving it any other way answers cancelled.
 */
public class SignInResolutionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayGamesSignIn.account(SignInResolutionActivity.this).edit().putBoolean("signedIn", true).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(signIn);
    }
}
