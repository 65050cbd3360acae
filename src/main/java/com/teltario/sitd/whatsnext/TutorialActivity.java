/*
 * Shows a three-step swipeable tutorial and then opens the card deck screen. The pager's adapter
 * builds one fragment per Pagination value, each showing that step's layout and an image chosen by
 * whether the device can place calls. The activity keeps one shared title, description, indicator
 * row and button set outside the pager. Swipes and the previous and next arrows both lead to
 * switchToPage, which rewrites those shared views for the chosen step and records an analytics
 * screen. The done button clears the tutorial preference, starts the card deck activity and
 * finishes this one.
 */
package com.teltario.sitd.whatsnext;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.teltario.sitd.whatsnext.core.PreferencesManager;
import com.teltario.sitd.whatsnext.service.AnalyticsService;

public class TutorialActivity extends FragmentActivity {
    ViewPager mPager = null;
    ImageView mBtnPrev = null;
    ImageView mBtnNext = null;
    Button mBtnDone = null;
    /**
     * One indicator view per step, sized from the enum so the array length matches the page count
     * of three; lazyInitViews fills indices 0 to 2.
     */
    View[] mPagninationIndicators = new View[Pagination.values().length];
    TextView mStepTitle = null;
    TextView mStepDescription = null;

    /**
     * ViewPager calls onPageSelected both for swipes and for setCurrentItem calls that change the
     * item, so the arrow buttons also reach switchToPage through this listener.
     */
    ViewPager.OnPageChangeListener mOnPageChangedListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            switchToPage(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    /**
     * One listener is shared by both arrows and the done button, which it tells apart by view id.
     */
    View.OnClickListener onNavigationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( v.getId() == R.id.bkg_btn_tutorial_prev ||
                v.getId() == R.id.bkg_btn_tutorial_next ) {

                // Next adds one to the current index and previous subtracts one; for example,
                // previous on page 0 gives -1, which the range check below drops, so nothing
                // happens.
                int diff = (v.getId() == R.id.bkg_btn_tutorial_next) ? 1 : -1;
                int newPageIndex = mPager.getCurrentItem() + diff;
                if( newPageIndex >= 0 && newPageIndex < Pagination.values().length ) {
                    mPager.setCurrentItem(newPageIndex);
                }
            } else if ( v.getId() == R.id.btn_done_tutorial ) {

                // Turn off the tutorial-keep-showing setting
                PreferencesManager.saveTutorialSetting(getApplicationContext(), false);

                // The card deck screen takes over, and finish removes the tutorial so back does
                // not return to it.
                Intent intent = new Intent(getApplicationContext(), CardDeckActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Looks up the shared views and attaches the click listener. switchToPage calls it while
     * mStepTitle is still null, so it runs once and must come after setContentView.
     */
    private void lazyInitViews() {
        mStepTitle = (TextView) findViewById(R.id.tutorial_step_title);
        mStepDescription = (TextView) findViewById(R.id.tutorial_step_description);
        // Lets a long description scroll inside its text view; switchToPage resets the scroll
        // position on each page.
        mStepDescription.setMovementMethod(new ScrollingMovementMethod());

        mPagninationIndicators[0] = findViewById(R.id.pagnation_indicator_0);
        mPagninationIndicators[1] = findViewById(R.id.pagnation_indicator_1);
        mPagninationIndicators[2] = findViewById(R.id.pagnation_indicator_2);

        mBtnPrev = (ImageView) findViewById(R.id.bkg_btn_tutorial_prev);
        mBtnPrev.setOnClickListener(onNavigationButtonClickListener);

        mBtnNext = (ImageView) findViewById(R.id.bkg_btn_tutorial_next);
        mBtnNext.setOnClickListener(onNavigationButtonClickListener);

        mBtnDone = (Button) findViewById(R.id.btn_done_tutorial);
        mBtnDone.setOnClickListener(onNavigationButtonClickListener);
    }

    /**
     * page must be an ordinal from 0 to 2, because Pagination.values()[page] throws for anything
     * else.
     */
    void switchToPage(int page) {
        if( mStepTitle == null ) {
            lazyInitViews();
        }

        Pagination p = Pagination.values()[page];
        for(int i=0; i<mPagninationIndicators.length; i++) {
            // Only the indicator whose index equals the current step is enabled; for example, page
            // 1 enables indicator 1 and disables 0 and 2.
            mPagninationIndicators[i].setEnabled(i == p.ordinal());
        }

        mStepTitle.setText(p.titleId);

        String description = getString(p.descriptionId);
        // On the last page, append an extra note to the description.
        if (page == 2) {
            // Index 2 is THIRD, the last step.
            description = description + "\n\n" + getString(R.string.pref_landscape_mode_option_summary_tablet);
        }

        mStepDescription.setText(description);
        // Resets the scroll so a new page's description starts at its top instead of keeping the
        // previous page's offset.
        mStepDescription.scrollTo(0, 0);

        // The first two steps use the finish label and the last step uses the go label, as set in
        // the enum.
        mBtnDone.setText(p.buttonTextId);

        // Previous is disabled on the first step and next on the last, which matches the range
        // check in the click listener.
        mBtnPrev.setEnabled(p.ordinal() > 0);
        mBtnNext.setEnabled(p.ordinal() != Pagination.values().length-1);

        // Each page index maps to its own analytics screen and debug log line.
        if(page == 0) {
            AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.TUTORIAL_1_SCREEN);
            Logger.d(">> Tutorial 1");
        } else if(page == 1) {
            AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.TUTORIAL_2_SCREEN);
            Logger.d(">> Tutorial 2");
        } else if(page == 2) {
            AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.TUTORIAL_3_SCREEN);
            Logger.d(">> Tutorial 3");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation comes from a resource integer, so it can differ by device configuration;
        // onConfigurationChanged applies it again.
        setRequestedOrientation(getResources().getInteger(R.integer.default_screen_orientation));

        setContentView(R.layout.activity_layout_tutorial);
        // Must follow setContentView, because updateColorfulTextView looks up a view in the
        // inflated layout.
        updateColorfulTextView();

        TutorialPageAdapter tpAdapter = new TutorialPageAdapter(
                getSupportFragmentManager(),
                onNavigationButtonClickListener);

        mPager = (ViewPager) findViewById(R.id.tutorial_pager);
        mPager.setAdapter(tpAdapter);
        mPager.setOnPageChangeListener(mOnPageChangedListener);

        // Sets up the shared views for the first step directly, which also runs lazyInitViews for
        // the first time.
        switchToPage(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(getResources().getInteger(R.integer.default_screen_orientation));
        updateColorfulTextView();
    }

    /**
     * Shows a colored strip only when the notchDevice resource is true, sized to the status bar
     * height. Here the action bar term is zero, while WidgetSetup adds its action bar height.
     */
    private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful.setVisibility(getResources().getBoolean(R.bool.notchDevice) ? View.VISIBLE : View.GONE);
        int statusH = ColorfulActionBarUtility.getStatusBarHeight(TutorialActivity.this);
        int actionbarH = 0;
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.asus_colorful_actionbar));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clear the menu-key window flag; the field is looked up by reflection.
        try {
            Field dont_care = WindowManager.LayoutParams.class.getField(
                    "FLAG_NEEDS_MENU_KEY");
            // getInt(null) reads the static field's value. If the field does not exist on the
            // running platform, NoSuchFieldException is caught and the window flags stay as they
            // were.
            getWindow().clearFlags(dont_care.getInt(null));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new TutorialPage for each position and passes the index through the arguments
     * bundle under "tutorial_page".
     */
    static class TutorialPageAdapter extends FragmentPagerAdapter {

        public TutorialPageAdapter(FragmentManager fm,
                                   View.OnClickListener finishListener) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new TutorialPage();
            Bundle bundle = new Bundle();
            bundle.putInt("tutorial_page", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return Pagination.values().length;
        }
    }

    /**
     * Reads its step index back from the arguments, defaulting to 0 (FIRST) when the key is
     * missing, and inflates that step's layout with its image.
     */
    public static class TutorialPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(false);

            Bundle bundle = getArguments();
            int index = bundle.getInt("tutorial_page", 0);
            Pagination p = Pagination.values()[index];

            // Voice-capable devices get the phone image and all others get the alternative image.
            final int imgRes = SKUFinder.isVoiceCapable(getActivity().getApplicationContext()) ? p.imgSrcIdForPhone : p.imgSrcIdForNonPhone;
            View root = inflater.inflate(p.layoutId, container, false);
            ImageView imgView = (ImageView) root.findViewById(R.id.tutorial_img);
            imgView.setImageResource(imgRes);
            return root;
        }
    }

    @SuppressWarnings("unused")
	enum Pagination {
        FIRST(R.string.tutorial_step_1_title,
                R.string.tutorial_step_1_description,
                R.string.tutorial_finish_button_text,
                R.layout.tutorial_step_layout,
                R.drawable.tutorial_01_phone,
                R.drawable.tutorial_01_nontlp),

        SECOND(R.string.tutorial_step_2_title,
                R.string.tutorial_step_2_description,
                R.string.tutorial_finish_button_text,
                R.layout.tutorial_step_layout,
                R.drawable.tutorial_02_phone,
                R.drawable.tutorial_02_nontlp),

        THIRD(R.string.tutorial_step_3_title,
                R.string.tutorial_step_3_description,
                R.string.tutorial_finish_button_text_go,
                R.layout.tutorial_step_layout_last,
                R.drawable.tutorial_03_phone,
                R.drawable.tutorial_03_nontlp);

        int titleId;
        int descriptionId;
        int buttonTextId;
        int layoutId;
        int imgSrcIdForPhone;
        int imgSrcIdForNonPhone;

        Pagination(int titleId, int descriptionId, int buttonId, int layoutId, int imgForPhone, int imgForNonPhone) {
            this.titleId = titleId;
            this.descriptionId = descriptionId;
            this.buttonTextId = buttonId;
            this.layoutId = layoutId;
            this.imgSrcIdForPhone = imgForPhone;
            this.imgSrcIdForNonPhone = imgForNonPhone;
        }
    }
}
