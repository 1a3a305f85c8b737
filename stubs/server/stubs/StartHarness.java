/*
 * The start command's harness (not a test of the app): it plays the host — starts the API
 * stand-in, registers the key-store stand-in, gives the package its signing certificate — then
 * starts the app under Robolectric from its launcher activity and prints each screen it reaches.
 * After the login screen it registers an account through the app and signs in to the home screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelin.app.ui.RegisterActivity;
import com.dalmelin.app.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartHarness {
    @Test public void start() throws Exception {
        ApiStandIn api = Host.setUp(RuntimeEnvironment.getApplication());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(splash);
        Activity login = next(splash);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        print(register);
        String email = "demo" + System.currentTimeMillis() % 100000 + "@mail.example.com";
        register.emailInput.setText(email);
        click(register, "获取验证码");
        Host.await(() -> api.emailCode(email, true) != null);
        register.emailCodeHelper.codeField.setText(api.emailCode(email, true));
        register.passwordInput.setText("harness2025");
        register.confirmPasswordInput.setText("harness2025");
        register.termsCheckBox.setChecked(true);
        click(register, "注册并登录");
        next(register);
    }

    static Activity next(Activity from) throws Exception {
        Host.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.await(() -> true);
        print(activity);
        return activity;
    }

    static void click(Activity activity, String label) throws Exception {
        find(activity.getWindow().getDecorView(), label).performClick();
        Host.await(() -> true);
    }

    static View find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void print(Activity activity) {
        System.out.println("==== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        walk(activity.getWindow().getDecorView());
    }

    static void walk(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
        else if (view instanceof EditText) System.out.println("  <" + ((EditText) view).getHint() + ">");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i));
    }
}
