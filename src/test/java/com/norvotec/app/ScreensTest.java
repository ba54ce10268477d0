/*
 * Robolectric tests of two screen helpers. One is ColumnGridLayoutManager, which sets its span
 * count from the screen when its RecyclerView is attached. The other is CustomCheckboxPreference,
 * which lets the title of the stock preference row wrap.
 */
package com.norvotec.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Sets a grid with a 3-column ColumnGridLayoutManager as the activity's content the given
     * number of times, and returns the span count it ends with.
     */
    private int columnsOnScreen(int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        for (int i = 0; i < attaches; i++) {
            // Another view in its place detaches the grid, as leaving the screen does.
            activity.setContentView(new View(activity));
            activity.setContentView(grid);
            // Runs the pending layout and attach work before the next swap or the final read.
            shadowOf(getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1000dp-h600dp-land-mdpi")
    public void tabletGridGetsColumnsOfUprightWidth() {
        // 600 / 3 = 200 pixels a column, so 1000 pixels take 5 columns.
        assertEquals(5, columnsOnScreen(1));
        // Attaching a second time still gives 5.
        assertEquals(5, columnsOnScreen(2));
    }

    @Test
    public void phoneGridKeepsItsColumns() {
        // With the default qualifiers, the span count stays at the 3 passed in.
        assertEquals(3, columnsOnScreen(1));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Builds the support library's own preference row with its checkbox widget; its title is
        // held to one line.
        View row = inflater.inflate(android.support.v7.preference.R.layout.preference, new FrameLayout(context), false);
        inflater.inflate(android.support.v7.preference.R.layout.preference_widget_checkbox,
                (ViewGroup) row.findViewById(android.R.id.widget_frame));
        TextView title = (TextView) row.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        // Binding the custom preference to that row lifts the title's line limit.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
