/*
 * Checks that the progress dialog library's layout id equals the app's id for the same layout. It
 * then checks that Load builds a dialog whose circle_progress_bar view is a CircleProgress and
 * whose message view shows the text passed in.
 */
package com.fennonex.progressdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fennonex.circleprogress.CircleProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {

    @Test
    public void progressLayoutInflatesThroughItsPinnedIds() {
        assertEquals(R.layout.progress_upload_custom, com.fennonex.bleheadlight.R.layout.progress_upload_custom);
        Upload_CustomProgress dialog = Upload_CustomProgress.Load(RuntimeEnvironment.getApplication(), "Updating", false, null);

        assertTrue(dialog.findViewById(R.id.circle_progress_bar) instanceof CircleProgress);
        assertEquals("Updating", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }
}
