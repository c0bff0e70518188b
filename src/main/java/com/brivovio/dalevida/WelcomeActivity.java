package com.brivovio.dalevida;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovio.dalevida.component.PageSlider;
import com.brivovio.dalevida.util.GlobalConstants;
import com.brivovio.dalevida.util.Keywords;

/**
 * The welcome shown over the main screen on the first launch only: slides that advance by
 * themselves, and a button that leaves.
 */
public class WelcomeActivity extends AppCompatActivity {

    private static final int SLIDE_SECONDS = 4;

    /**
     * Title and text of each slide.
     */
    private static final int[][] SLIDES = {
            { R.string.welcome_title_map, R.string.welcome_text_map },
            { R.string.welcome_title_filter, R.string.welcome_text_filter },
            { R.string.welcome_title_events, R.string.welcome_text_events }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(GlobalConstants.USER_FIRST_LAUNCH, false).apply();

        PageSlider slider = (PageSlider) findViewById(R.id.welcome_slider);
        slider.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return SLIDES.length;
            }

            @Override
            public Fragment getItem(int position) {
                return SlideFragment.newInstance(SLIDES[position][0], SLIDES[position][1]);
            }
        });
        slider.initSlider(SLIDE_SECONDS);

        findViewById(R.id.welcome_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static class SlideFragment extends Fragment {

        public static SlideFragment newInstance(int titleId, int textId) {
            Bundle args = new Bundle();
            args.putInt(Keywords.TITLE_ID, titleId);
            args.putInt(Keywords.TEXT_ID, textId);
            SlideFragment fragment = new SlideFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.welcome_slide, container, false);
            ((TextView) view.findViewById(R.id.slide_title)).setText(getArguments().getInt(Keywords.TITLE_ID));
            ((TextView) view.findViewById(R.id.slide_text)).setText(getArguments().getInt(Keywords.TEXT_ID));
            return view;
        }
    }
}
