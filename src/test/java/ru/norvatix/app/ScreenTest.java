package ru.norvatix.app;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void mascotDrawsFromCommittedIds() {
        var context = RuntimeEnvironment.getApplication();
        assertEquals("enot_mascot_frames", context.getResources().getResourceEntryName(R.drawable.enot_mascot_frames));
        MascotView view = new MascotView(context);
        view.showPose(true, false);
        assertNotNull(view.getDrawable());
        var controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        TextView title = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println(title);
    }
}
