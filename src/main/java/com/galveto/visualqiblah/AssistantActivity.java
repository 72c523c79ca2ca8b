/*
 * Runs a ten-page intro pager with one indicator dot per page, a Next button, and Skip and Finish
 * buttons. onCreate wires the adapter, the dots and a page-change listener. The listener keeps
 * currentPage in step with the pager, marks the matching dot and swaps Next for Finish on the last
 * page. Next advances the pager from currentPage. Skip and Finish both turn off the show-assistant
 * preference and close the activity.
 */
package com.galveto.visualqiblah;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

public class AssistantActivity extends AppCompatActivity {
  private ViewPager viewPager;
  /**
   * Index of the page on screen. Both the page-change listener and the Next handler write it, and
   * it starts at 0 to match the pager's first item.
   */
  private int currentPage = 0;
  private ImageButton nextButton;
  private Button finishButton;
  private ImageView[] indicators;
  /**
   * Static, so it is shared across instances and readable from other classes. It is rebuilt on
   * every onCreate with ten resolved colors, indexed like the pages.
   */
  public static int[] pageColors;
  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_assistant);

    context = this;

    IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());

    // Navigation
    nextButton = findViewById(R.id.intro_btn_next);
    if (Build.VERSION.SDK_INT <= 21) {
      nextButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron));
    }
    // findViewById returns null when the inflated layout has no such id, so Skip gets its listener
    // only after a null check.
    Button skipButton = findViewById(R.id.intro_btn_skip);
    finishButton = findViewById(R.id.intro_btn_finish);

    // Indicators
    ImageView indicator0 = findViewById(R.id.intro_indicator_0);
    ImageView indicator1 = findViewById(R.id.intro_indicator_1);
    ImageView indicator2 = findViewById(R.id.intro_indicator_2);
    ImageView indicator3 = findViewById(R.id.intro_indicator_3);
    ImageView indicator4 = findViewById(R.id.intro_indicator_4);
    ImageView indicator5 = findViewById(R.id.intro_indicator_5);
    ImageView indicator6 = findViewById(R.id.intro_indicator_6);
    ImageView indicator7 = findViewById(R.id.intro_indicator_7);
    ImageView indicator8 = findViewById(R.id.intro_indicator_8);
    ImageView indicator9 = findViewById(R.id.intro_indicator_9);
    // The array order must match the pager positions, because updateIndicators compares each array
    // index with the page position.
    indicators =
        new ImageView[] {
          indicator0,
          indicator1,
          indicator2,
          indicator3,
          indicator4,
          indicator5,
          indicator6,
          indicator7,
          indicator8,
          indicator9
        };

    viewPager = findViewById(R.id.container);
    viewPager.setAdapter(adapter);
    viewPager.setPageTransformer(false, new IntroPageTransformer());

    // The page-change listener is added later and fires only on changes, so the dot for page 0 is
    // marked here by hand.
    updateIndicators(currentPage);

    pageColors =
        new int[] {
            ContextCompat.getColor(this, R.color.colorPrimary),
            ContextCompat.getColor(this, R.color.blue_grey_400),
            ContextCompat.getColor(this, R.color.trade_wind),
            ContextCompat.getColor(this, R.color.danube),
            ContextCompat.getColor(this, R.color.brown_300),
            ContextCompat.getColor(this, R.color.hop_bush),
            ContextCompat.getColor(this, R.color.ship_cove),
            ContextCompat.getColor(this, R.color.curious_blue),
            ContextCompat.getColor(this, R.color.teal_400),
            ContextCompat.getColor(this, R.color.ocean_green)
          };
    ArgbEvaluator evaluator = new ArgbEvaluator();

    viewPager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          // Page selected
          @Override
          public void onPageSelected(int position) {
            // Swipes update the counter as well, so Next continues from wherever the user swiped
            // to. For example, after a swipe to page 4, Next goes to 5.
            currentPage = position;
            updateIndicators(currentPage);
            // Page 9 is the last of the ten pages counted by getCount(). Next is hidden there and Finish
            // shown, so Next can never step past the end.
            nextButton.setVisibility(position == 9 ? View.GONE : View.VISIBLE);
            finishButton.setVisibility(position == 9 ? View.VISIBLE : View.GONE);
          }

          // Page scrolled
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

          // Scroll state changed
          @Override
          public void onPageScrollStateChanged(int state) {}
        });

    nextButton.setOnClickListener(this::onNextClicked);
    if( skipButton != null ) {
      skipButton.setOnClickListener(this::onSkipClicked);
    }
    finishButton.setOnClickListener(this::onFinishClicked);
  }

  /**
   * Supplies one fragment per pager position. FragmentPagerAdapter calls getItem only when a
   * page's fragment is first needed. Position 0 is ActivityTheme and positions 1 to 9 are
   * IntroSlide1 to IntroSlide9.
   */
  class IntroPagerAdapter extends FragmentPagerAdapter {

    IntroPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    // Fragment for the given page
    @Override
    public Fragment getItem(int position) {
      // Positions 0 to 9 must stay in step with the count of 10 returned by getCount(). Any other
      // position yields null.
      switch (position) {
        case 0:
          return new ActivityTheme();
        case 1:
          return new IntroSlide1();
        case 2:
          return new IntroSlide2();
        case 3:
          return new IntroSlide3();
        case 4:
          return new IntroSlide4();
        case 5:
          return new IntroSlide5();
        case 6:
          return new IntroSlide6();
        case 7:
          return new IntroSlide7();
        case 8:
          return new IntroSlide8();
        case 9:
          return new IntroSlide9();
      }
      return null;
    }

    // Page count
    @Override
    public int getCount() {
      return 10;
    }

  }

  /**
   * Same effect as Skip: the show-assistant preference is stored as false before the activity
   * finishes.
   */
  private void onFinishClicked(View view) {
    PrayerPrefs.setShowAssistant(getApplicationContext(), false);
    finish();
  }

  private void onSkipClicked(View view) {
    PrayerPrefs.setShowAssistant(getApplicationContext(), false);
    finish();
  }

  /**
   * The counter is raised before the pager moves. For example, from page 3 it becomes 4 and the
   * pager smooth-scrolls there. onPageSelected then writes the same 4 back and updates the dots.
   */
  private void onNextClicked(View view) {
    currentPage++;
    viewPager.setCurrentItem(currentPage, true);
  }

  /**
   * Every dot is reset on each call, so only the dot at position shows as selected. A position
   * outside 0 to 9 leaves all dots unselected.
   */
  private void updateIndicators(int position) {
    for (int i = 0; i < indicators.length; i++) {
      indicators[i].setBackgroundResource(
          i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
    }
  }
}
