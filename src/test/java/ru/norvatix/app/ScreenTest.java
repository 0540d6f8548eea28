/*
 * Holds the view-tree search helpers the screen tests use, plus smoke tests for the home screen,
 * the update screen and the mascot drawable. Each helper walks the view hierarchy depth first and
 * returns the first match: `find` by type and text, `findDescribed` by content description, and
 * `findHinted` by an input's hint. Each returns null when nothing matches.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** The first view of the type whose text contains the label. */
    static <T extends View> T find(View view, Class<T> type, String label) {
        // A view of the requested type that is not a `TextView` matches whatever the label. An
        // empty label matches any `TextView`, because every string contains "".
        if (type.isInstance(view) && (!(view instanceof TextView)
                || ((TextView) view).getText().toString().contains(label))) return type.cast(view);
        // Children are searched in index order, and a view is checked before its children, so the
        // outermost and earliest match wins.
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        return null;
    }

    static View findDescribed(View view, String description) {
        // Content descriptions must match exactly, not as a substring like `find`.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDescribed(group.getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    static android.widget.EditText findHinted(View view, String hint) {
        // `contentEquals` needs the hint to match exactly.
        if (view instanceof android.widget.EditText edit && hint.contentEquals(String.valueOf(edit.getHint()))) return edit;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findHinted(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void homeScreenOpens() throws Exception {
        stubs.Host.start();
        // As in a new process: a test before may have left the service's last stop message.
        NorvaTixService.status = "VPN выключен";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        // An empty label finds the first view of each type, whatever its text.
        assertNotNull(find(root, MascotView.class, "").getDrawable());
        assertNotNull(find(root, RoundHome.PowerButton.class, ""));
        assertNotNull(find(root, TextView.class, "VPN выключен"));
        assertNotNull(find(root, RoundHome.AccessButton.class, "Войти и получить доступ"));
        // Every tab must be reachable by its description, because the other screen tests navigate
        // only through these descriptions.
        for (String tab : new String[]{"Главная", "Доступ", "Аккаунт", "Устройства", "Друзья", "Ещё"})
            assertNotNull(findDescribed(root, tab + ", вкладка"));
    }

    @Test
    public void updateScreenOpens() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertNotNull(find(activity.getWindow().getDecorView(), TextView.class, "Обновление Енот VPN"));
    }

    @Test
    public void mascotDrawsFromCommittedIds() {
        var context = RuntimeEnvironment.getApplication();
        assertEquals(0x7f010002, R.drawable.enot_mascot_frames);
        assertEquals("enot_mascot_frames", context.getResources().getResourceEntryName(R.drawable.enot_mascot_frames));
        assertEquals("enot_mascot_vpn_ticket", context.getResources().getResourceEntryName(R.drawable.enot_mascot_vpn_ticket));
        MascotView view = new MascotView(context);
        view.showPose(false, true);
        // With this pose no drawable is set. Drawing into a laid-out 200×100 canvas must still
        // complete without an exception.
        assertNull(view.getDrawable());
        view.layout(0, 0, 200, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.showPose(true, false);
        assertNotNull(view.getDrawable());
    }
}
