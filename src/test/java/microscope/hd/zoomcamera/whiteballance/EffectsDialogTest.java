/*
 * Robolectric test of the effects picker. Attached to a parent view with a list of items and the
 * current index, the dialog shows each title in upper case and marks the current one as selected.
 * Clicking an item hands that item to the dismiss listener and clears the parent.
 */
package microscope.hd.zoomcamera.whiteballance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import microscope.hd.zoomcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectsDialogTest {

    @Test
    public void listsUpperCaseTitlesMarksCurrentAndPickDismisses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        host.setContentView(parent);
        // The placeholder child makes the list the dialog adds land at index 1.
        parent.addView(new View(host));
        List<EffectItem> items = Arrays.asList(new EffectItem("auto"), new EffectItem("Daylight"), new EffectItem("cloudy"),
                new EffectItem("shade"), new EffectItem("Fluorescent"));
        EffectsDialog dialog = new EffectsDialog();
        EffectItem[] picked = new EffectItem[1];
        dialog.setOnDismissListener(item -> picked[0] = item);
        // Index 2 ("cloudy") is passed as the current item.
        dialog.setParentView(parent, new EffectsContainer(items, 2));
        // Running the main looper lets the list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) parent.getChildAt(1);
        assertEquals(items.size(), list.getChildCount());
        for (int i = 0; i < items.size(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            assertEquals(items.get(i).getTitle().toUpperCase(), title.getText().toString());
            // Only the row at the current index is selected.
            assertEquals(i == 2, title.isSelected());
        }

        list.performItemClick(list.getChildAt(3), 3, 3);
        assertSame(items.get(3), picked[0]);
        // After a pick the parent has no children at all, the placeholder included.
        assertEquals(0, parent.getChildCount());
    }
}
