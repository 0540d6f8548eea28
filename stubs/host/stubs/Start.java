package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.norvatix.app.HomeActivity;

/**
 * The start under Robolectric, the app's host here: the host's part (Host), then the launcher
 * screen opens, the daily update job the app scheduled runs once, and what the screen shows (the
 * texts and controls of its view tree) is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.runJob(1);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("Енот VPN — экран приложения:\n");
        print(home.getWindow().getDecorView(), 0, out);
        System.out.println(out);
    }

    private static void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String label = view instanceof EditText edit ? "[поле: " + edit.getHint() + "] " + edit.getText()
                : view instanceof TextView text ? text.getText().toString() : "";
        if (label.isEmpty() && view.getContentDescription() != null) label = view.getContentDescription().toString();
        if (!label.isEmpty()) out.append("  ".repeat(depth)).append(view.getClass().getSimpleName())
                .append(view.isClickable() ? " (нажимается)" : "").append(": ").append(label).append('\n');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1, out);
    }
}
