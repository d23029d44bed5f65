/*
 * Checks the button container screens that MainActivity shows for the Connect and Social menu
 * entries. The tests cover the list view, the grid view, the toggle between them, and a list tap
 * that opens a WebLinkFragment on the back stack.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonContainerFragmentTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Builds a fresh item view from the adapter, with no view to recycle, so the title can be read
     * whether or not that row is laid out.
     */
    private static String title(AbsListView view, int position) {
        View item = view.getAdapter().getView(position, null, view);
        return ((TextView) item.findViewById(R.id.buttonContainerItemTitle)).getText().toString();
    }

    @Test
    public void listViewTapSelectsChild() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Connect");
        View view = MainActivityTest.content(activity).getView();
        AbsListView list = view.findViewById(R.id.buttonContainerList);

        assertTrue(list.isShown());
        // Connect shows only the list; both the grid and its toggle are GONE.
        assertEquals(View.GONE, view.findViewById(R.id.buttonContainerGrid).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.buttonContainerToggle).getVisibility());
        assertEquals(5, list.getCount());
        assertEquals("Call the Studio", title(list, 0));
        assertEquals("Website", title(list, 3));

        // Item 3 is the Website entry. The tap replaces the content with a WebLinkFragment and
        // adds exactly one back stack entry.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        StubRule.waitFor(() -> MainActivityTest.content(activity) instanceof WebLinkFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tileViewByDefaultTogglesToList() {
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.choose(activity, "Social");
        View view = MainActivityTest.content(activity).getView();
        AbsListView grid = view.findViewById(R.id.buttonContainerGrid);

        assertTrue(grid.isShown());
        assertEquals(4, grid.getCount());
        assertEquals("Facebook", title(grid, 0));
        // Social starts in the grid. The toggle shows the list and sets the grid to GONE.
        view.findViewById(R.id.buttonContainerToggle).performClick();
        assertTrue(view.findViewById(R.id.buttonContainerList).isShown());
        assertEquals(View.GONE, grid.getVisibility());
    }
}
