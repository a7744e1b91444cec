/*
 * Supplies the activity that FlowLayoutTest drives. The adapter answers count, item and id
 * straight from TAGS, and getView builds each tag view. The click listener writes the title that
 * the test reads back.
 */
package com.zalvotia.view.example;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotia.view.FlowLayout;

/**
 * The app's side of the library: a FlowLayout made in code, filled with tags from a String array
 * through a FlowAdapter; a click on a tag shows it in the title.
 */
public class ExampleActivity extends Activity {

    static final String[] TAGS = {"Android", "Java", "Maven", "Robolectric", "FlowLayout", "View"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlowLayout flowLayout = new FlowLayout(this);
        flowLayout.setAdapter(new FlowLayout.FlowAdapter() {
            @Override
            public int getCount() {
                return TAGS.length;
            }

            @Override
            public Object getItem(int position) {
                return TAGS[position];
            }

            @Override
            public long getItemId(int position) {
                // Ids equal positions, 0 to TAGS.length - 1.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored: every call builds a new TextView with its own
                // ColorDrawable, whose identity the test compares once a pressed state is cleared.
                TextView tag = new TextView(parent.getContext());
                tag.setText(TAGS[position]);
                tag.setPadding(16, 8, 16, 8);
                tag.setBackground(new ColorDrawable(0xffC8E6C9));
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // These margins are the space the layout keeps around each tag when it places tags
                // in lines.
                params.setMargins(8, 8, 8, 8);
                tag.setLayoutParams(params);
                return tag;
            }
        });
        flowLayout.setOnItemClickListener(new FlowLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int adapterPosition) {
                // The view is the TextView built in getView, so the cast holds; a click on
                // position 2 sets the title "2: Maven".
                setTitle(adapterPosition + ": " + ((TextView) view).getText());
            }
        });
        setContentView(flowLayout);
    }
}
