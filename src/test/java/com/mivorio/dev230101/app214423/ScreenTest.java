/*
 * Checks the opening screen: its title, the three rows built from the resources, and the playlist
 * file it saves with status SAVED. A second launch must show an edit made to that file, which
 * proves the saved file wins over the resources. Other tests check that refresh shows a
 * ProgressBar action view until the work has run, while the share item stays out of the options
 * menu, and that a list taken off its parent has no adapter or rows afterwards. Start also uses
 * rowText to print the rows.
 */
package com.mivorio.dev230101.app214423;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    /**
     * row is the index among the list's child views, and each child is expected to be a TextView.
     */
    static String rowText(Audio20785 activity, int row) {
        return ((TextView) activity.recyclerView.getChildAt(row)).getText().toString();
    }

    @Test
    public void opensWithTitleAndRowsExpandedThenLoadedFromTheSavedFile() throws Exception {
        Audio20785 activity = host.launch().get();
        assertEquals("Soundboard", activity.getActionBar().getTitle().toString());
        assertEquals(3, activity.recyclerView.getChildCount());
        assertEquals("Middle beep", rowText(activity, 1));
        // This is the file name the screen saves its playlist under.
        final File saved = new File(activity.getFilesDir(), "Audio20785_playlist.json");
        // After the first launch the playlist reads as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio20785_PlaylistManager.readStatus(activity));

        // the next start reads the saved file rather than the resources
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace("High beep", "Saved beep").getBytes(UTF_8));
        // The saved file had "High beep" as row 2; after the edit, the relaunch must show "Saved
        // beep" there.
        activity = host.launch().get();
        assertEquals(3, activity.recyclerView.getChildCount());
        assertEquals("Saved beep", rowText(activity, 2));
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgainAndShareStaysHidden() throws Exception {
        final Audio20785 activity = host.launch().get();
        final Menu menu = shadowOf(activity).getOptionsMenu();
        // Share is not present in the options menu at all.
        assertNull(menu.findItem(R.id.share));
        final MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item must be handled, so the call returns true.
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While the refresh runs, the item's action view is a spinning ProgressBar.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        // Once the work has run, the action view is cleared and the status is SAVED again.
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio20785_PlaylistManager.readStatus(activity));
    }

    @Test
    public void detachedListDropsItsAdapterAndRows() throws Exception {
        final RecyclerView list = host.launch().get().recyclerView;
        assertEquals(3, list.getChildCount());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
