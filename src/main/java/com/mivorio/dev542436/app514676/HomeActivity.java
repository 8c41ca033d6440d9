/*
 * Home screen showing one row per class name in R.array.activity_000_classes. Each row's title
 * comes from a string resource named after the class. Tapping a row starts that activity or, for
 * Market234955, runs its intent instead. The overridden hooks answer MivorioActivity for a
 * top-level page: toolbar on, not a detail page, no reachable parent, no custom window colour, and
 * "Home" for analytics.
 */
package com.mivorio.dev542436.app514676;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen ("activity 000"): lists the entries of R.array.activity_000_classes by their
 * titles and opens the one chosen.
 */
public class HomeActivity extends MivorioActivity {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns an empty array rather than null, since the home screen has no parent pages.
        return new String[0];
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Loaded before the adapter is attached, because the adapter reads this array for both the
        // row count and each row.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = findViewById(R.id.home_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new EntryAdapter());
    }

    /** The entry's title: R.string.<SimpleName>_activity_title. */
    String getEntryTitle(String className) {
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // getIdentifier returns 0 when no such resource exists. For example,
        // "com.x.PlayerActivity" looks up PlayerActivity_activity_title, and without that resource
        // the row shows "PlayerActivity".
        int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
        return titleId != 0 ? getString(titleId) : simpleName;
    }

    /** Opens a page, or runs the store link, which is no activity. */
    void openEntry(String className) {
        // Matched by fully qualified class name, so the array must list Market234955's full name.
        // Any other name is started as an activity in this app's package.
        if (className.equals(Market234955.class.getName())) {
            new Market234955().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            // The class name is captured for each bind, and the click listener is replaced every
            // time because holders are recycled across positions.
            final String className = classNames[position];
            holder.title.setText(getEntryTitle(className));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEntry(className);
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }

    static final class EntryHolder extends RecyclerView.ViewHolder {
        final TextView title;

        EntryHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.home_title);
        }
    }
}
