package microscope.hd.zoomcamera.whiteballance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import microscope.hd.zoomcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectsDialogTest {

    @Test
    public void listsUpperCaseTitlesMarksCurrentAndPickDismisses() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        parent.addView(new View(context));
        List<EffectItem> items = Arrays.asList(new EffectItem("auto"), new EffectItem("Daylight"), new EffectItem("cloudy"));
        EffectsDialog dialog = new EffectsDialog();
        EffectItem[] picked = new EffectItem[1];
        dialog.setOnDismissListener(item -> picked[0] = item);
        dialog.setParentView(parent, new EffectsContainer(items, 1));

        ListView list = (ListView) parent.getChildAt(1);
        View row = null;
        for (int i = 0; i < items.size(); i++) {
            // The row of the previous position is handed back as the recycled view.
            row = list.getAdapter().getView(i, row, list);
            TextView title = row.findViewById(R.id.titleTextView);
            assertEquals(items.get(i).getTitle().toUpperCase(), title.getText().toString());
            assertEquals(i == 1, title.isSelected());
        }

        list.performItemClick(row, 2, 2);
        assertSame(items.get(2), picked[0]);
        assertEquals(0, parent.getChildCount());
    }
}
