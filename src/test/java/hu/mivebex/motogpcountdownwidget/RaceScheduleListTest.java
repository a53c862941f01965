package hu.mivebex.motogpcountdownwidget;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaceScheduleListTest {

    @Test
    public void launcherListsEveryRound() {
        RaceScheduleList list = Robolectric.setupActivity(RaceScheduleList.class);
        RecyclerView rows = list.findViewById(R.id.raceListRV);
        assertEquals(WidgetProvider.f1RaceDates.length, rows.getAdapter().getItemCount());
        assertEquals(22, rows.getAdapter().getItemCount());
    }
}
