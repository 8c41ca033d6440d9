package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private RecyclerView startHome(HomeActivity[] home) {
        home[0] = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView list = home[0].findViewById(R.id.home_list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list;
    }

    private int indexOf(String[] names, Class<?> cls) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getName() + " not listed");
    }

    @Test
    public void listsEveryEntryAndOpensTheWebPage() {
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView list = startHome(home);
        String[] names = home[0].getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(names.length, list.getAdapter().getItemCount());

        int web = indexOf(names, Custompage806862.class);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(web);
        assertEquals(home[0].getString(R.string.Custompage806862_activity_title),
                ((TextView) row.itemView.findViewById(R.id.home_title)).getText().toString());
        row.itemView.performClick();
        Intent started = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(Custompage806862.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void storeEntryStartsTheMarketIntent() {
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView list = startHome(home);
        String[] names = home[0].getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(indexOf(names, Market234955.class));
        assertEquals(home[0].getString(R.string.Market234955_activity_title),
                ((TextView) row.itemView.findViewById(R.id.home_title)).getText().toString());
        row.itemView.performClick();
        Intent started = shadowOf(home[0]).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://" + home[0].getString(R.string.Market234955_sublink)), started.getData());
    }
}
