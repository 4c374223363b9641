/*
 * Runs a swipeable introduction of preview pages, with a row of step dots and previous/next
 * buttons, then hands off to the settings screen. init finds the views and builds six steps
 * through setSteps. It then attaches a page listener and fills the ViewPager with seven fragments
 * in setupViewPager. Swipes and button clicks both move the shared 1-based mCurrentPosition, whose
 * page index is mCurrentPosition - 1, and redraw the dots with refreshStepper. Reaching the last
 * page, pressing next on the sixth step, or pressing back all end in startSettings.
 */
package callemex.devices.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import callemex.devices.R;
import callemex.devices.adapter.ViewPagerAdapter;
import callemex.devices.fragment.Preview1PageFragment;
import callemex.devices.fragment.Preview2PageFragment;
import callemex.devices.fragment.Preview3PageFragment;
import callemex.devices.fragment.Preview4PageFragment;
import callemex.devices.fragment.Preview5PageFragment;
import callemex.devices.fragment.Preview6PageFragment;
import callemex.devices.fragment.Preview7PageFragment;
import callemex.devices.utils.Utils;
import callemex.devices.widget.stepper.Circle;
import callemex.devices.widget.stepper.Step;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {
    ViewPagerAdapter adapter;
    private LinearLayout dottedContainer;
    private Button previousButton;
    private Button nextButton;
    private ViewPager viewPager;
    private LinearLayout llPreviousButton;
    private LinearLayout llNextButton;
    /**
     * 1-based number of the page shown, so page index 0 is position 1. setSteps sets it to 1, and
     * every page selection rewrites it from the pager.
     */
    private int mCurrentPosition = 0;
    /**
     * Transition counter: it is 1 after a fresh create and 2 after a restore or after the first
     * onStart. From 2 on, onStart plays the right-slide animation.
     */
    private  int onStartCount = 0;

    /**
     * Holds six steps, one dot each. The pager holds seven pages, so the last page never gets a
     * dot of its own.
     */
    ArrayList<Step> stepArrayList = new ArrayList<>();

    Preview1PageFragment preview1PageFragment;
    Preview2PageFragment preview2PageFragment;
    Preview3PageFragment preview3PageFragment;
    Preview4PageFragment preview4PageFragment;
    Preview5PageFragment preview5PageFragment;
    Preview6PageFragment preview6PageFragment;
    Preview7PageFragment preview7PageFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);

        onStartCount=1;

        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount=2;
        }

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(onStartCount > 1) {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        else if(onStartCount == 1){
            onStartCount++;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the flow backwards: it always finishes the preview and opens settings.
        startSettings();
    }

    /**
     * Records that the first start is over, then opens settings with fromPreview set to true.
     * NEW_TASK combined with CLEAR_TASK removes every activity in the task, so back from settings
     * cannot return here.
     */
    private void startSettings(){
        Utils.setNotFirstStart(this);
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("fromPreview", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void init() {
        dottedContainer = (LinearLayout) findViewById(R.id.dottedContainer);
        llPreviousButton = (LinearLayout) findViewById(R.id.llPreviousButton);
        llPreviousButton.setOnClickListener(this);
        llPreviousButton.setVisibility(View.INVISIBLE);
        previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setOnClickListener(this);
        llNextButton = (LinearLayout) findViewById(R.id.llNextButton);
        llNextButton.setOnClickListener(this);
        llNextButton.setVisibility(View.VISIBLE);
        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        setSteps();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Converts the 0-based pager position to the 1-based counter; for example, swiping
                // to position 2 makes it 3.
                mCurrentPosition = position + 1;

                // The adapter holds seven pages, so selecting the seventh (position 6,
                // mCurrentPosition 7) jumps straight to settings; it works as a hand-off page, not
                // shown content.
                if (mCurrentPosition == adapter.getCount()) {
                    startSettings();
                } else if (mCurrentPosition < 2) {
                    llPreviousButton.setVisibility(View.INVISIBLE);
                    refreshStepper(position);
                } else {
                    llPreviousButton.setVisibility(View.VISIBLE);
                    refreshStepper(position);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter is created only here, after the listener is attached, and onPageSelected
        // reads adapter.getCount().
        setupViewPager(viewPager);
    }

    /**
     * Rebuilds the steps from scratch with only the first one marked, resets the counter to
     * position 1 and selects dot 0. Clearing first keeps a repeated call from adding a second set
     * of six steps.
     */
    private void setSteps(){
        dottedContainer.removeAllViews();
        stepArrayList.clear();

        mCurrentPosition = 1;

        stepArrayList.add(new Step(this, true));
        stepArrayList.add(new Step(this, false));
        stepArrayList.add(new Step(this, false));
        stepArrayList.add(new Step(this, false));
        stepArrayList.add(new Step(this, false));
        stepArrayList.add(new Step(this, false));
        refreshStepper(0);
    }

    /**
     * Redraws every dot. All circles are removed and recreated, and only the one at the 0-based
     * index is selected. An index of 6 or more selects none.
     */
    private void refreshStepper(int index){
        dottedContainer.removeAllViews();

        for(int i=0; i < stepArrayList.size(); i++){
            Circle circle = new Circle(this);
            if(i == index){
                circle.setSelected(true);
            }else {
                circle.setSelected(false);
            }

            // Each dot is 50 by 50 raw pixels, since LayoutParams sizes are not converted from dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
            params.gravity = Gravity.CENTER;
            dottedContainer.addView(circle, params);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        preview1PageFragment = new Preview1PageFragment();
        adapter.addFragment(preview1PageFragment, "");

        preview2PageFragment = new Preview2PageFragment();
        adapter.addFragment(preview2PageFragment, "");

        preview3PageFragment = new Preview3PageFragment();
        adapter.addFragment(preview3PageFragment, "");

        preview4PageFragment = new Preview4PageFragment();
        adapter.addFragment(preview4PageFragment, "");

        preview5PageFragment = new Preview5PageFragment();
        adapter.addFragment(preview5PageFragment, "");

        preview6PageFragment = new Preview6PageFragment();
        adapter.addFragment(preview6PageFragment, "");

        preview7PageFragment = new Preview7PageFragment();
        adapter.addFragment(preview7PageFragment, "");

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.previousButton:
            case R.id.llPreviousButton:
                // Stepping back from position 2 lands on the first page, so the previous button
                // hides. For example, 2 becomes 1, and both the pager and the dot row move to
                // index 0.
                if(mCurrentPosition == 2) {
                    mCurrentPosition--;
                    llPreviousButton.setVisibility(View.INVISIBLE);
                    viewPager.setCurrentItem(mCurrentPosition -1);
                    refreshStepper(mCurrentPosition-1);

                }else if(mCurrentPosition > 2) {
                    mCurrentPosition--;
                    viewPager.setCurrentItem(mCurrentPosition - 1);
                    refreshStepper(mCurrentPosition-1);
                }else{
                    llPreviousButton.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.nextButton:
            case R.id.llNextButton:
                // Moves forward while below the step count of six. For example, at 5 it becomes 6
                // and shows page index 5. At 6 or beyond, next goes to settings instead of showing
                // the seventh page.
                if (mCurrentPosition < stepArrayList.size()) {
                    mCurrentPosition++;
                    llPreviousButton.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(mCurrentPosition - 1);
                    refreshStepper(mCurrentPosition-1);
                }
                else if(mCurrentPosition == stepArrayList.size()){
                    startSettings();
                }
                else{
                    startSettings();
                }
                break;

            default:
                break;
        }
    }
}
