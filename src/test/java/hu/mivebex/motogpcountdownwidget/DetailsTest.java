/*
 * Checks the circuit details screen against a season swapped in by RaceTable.use. With a pos extra
 * the screen shows that row of the table. Without one it shows the next round or, when every round
 * is past, the last row. Session times are compared with RaceTable.local, so the expected text
 * follows the device's zone and formats, and restoreSeason puts the real season back after each
 * test.
 */
package hu.mivebex.motogpcountdownwidget;

import static hu.mivebex.motogpcountdownwidget.RaceTable.COMING;
import static hu.mivebex.motogpcountdownwidget.RaceTable.PAST;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreSeason() {
        RaceTable.restore();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRoundThatWasTapped() throws Exception {
        RaceTable.use(PAST, COMING);
        // Names, circuit data and map are matched to rows by index. pos 1 therefore shows the
        // second round, Argentina, with the session times of COMING.
        Details details = Robolectric.buildActivity(Details.class, new Intent(context, Details.class).putExtra("pos", 1)).setup().get();
        assertEquals("Argentina GP", text(details, R.id.txMapName));
        assertEquals("Santiago del Estero", text(details, R.id.txLocation));
        assertEquals("Termas de Rio Hondo", text(details, R.id.txCircuit));
        String[] sessions = {"Practice 1", "Practice 2", "Practice 3", "Practice 4", "Qualifying", "Race"};
        int[] views = {R.id.txP1date, R.id.txP2date, R.id.txP3date, R.id.txP4date, R.id.txQualifying, R.id.txRacedate};
        for (int i = 0; i < sessions.length; i++) {
            // Each of the six session views shows its label, then the start COMING[i] minutes
            // after base in local time.
            assertEquals(sessions[i] + ": " + RaceTable.local(COMING[i], context), text(details, views[i]));
        }
        assertEquals("Length: 4,8 km", text(details, R.id.txLength));
        assertEquals("Race distance: 120,2 km", text(details, R.id.txDistance));
        assertEquals("Turns: 14", text(details, R.id.txTurns));
        assertEquals("Laps: 25", text(details, R.id.txLaps));
        assertEquals("First race: 2008", text(details, R.id.txFirstDate));
        assertEquals("Lap record: 1:37.683 Marc Marquez, 2014", text(details, R.id.txLapRecord));
        assertEquals(R.drawable.map_argentina, shadowOf(((ImageView) details.findViewById(R.id.imgMap)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutARoundItShowsTheNextOneOrElseTheLastListed() throws Exception {
        // In the real, finished season no round lies ahead, so the screen falls back to the last
        // listed round, Valencia.
        assertEquals("Valencia GP", text(Robolectric.setupActivity(Details.class), R.id.txMapName));
        RaceTable.use(PAST, COMING);
        // With PAST then COMING, row 1 is the first round still to come.
        assertEquals("Argentina GP", text(Robolectric.setupActivity(Details.class), R.id.txMapName));
    }
}
