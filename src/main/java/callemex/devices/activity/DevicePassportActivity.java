/*
 * Shows the passport of one device in three swipeable tabs and lets the user mark the device as a
 * favorite. The device uid from the launching intent keys every database call and is handed to
 * each page fragment in its arguments. On each resume, if no passport is stored for that uid, a
 * download is started with this activity as its listener. Its onStarted and onCompleted callbacks
 * then reach whichever page fragments the fragment manager currently holds. The star in the
 * toolbar shows the favorite flag and toggles it, and each tap is written to the database at once.
 */
package callemex.devices.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import callemex.devices.R;
import callemex.devices.adapter.ViewPagerAdapter;
import callemex.devices.database.DaoUtils;
import callemex.devices.fragment.DeviceFirstPageFragment;
import callemex.devices.fragment.DeviceSecondPageFragment;
import callemex.devices.fragment.DeviceThirdPageFragment;
import callemex.devices.listener.OnDevicePassportProgressListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;
import callemex.devices.utils.UpdateData;
import callemex.devices.utils.Utils;

public class DevicePassportActivity extends BaseActivity implements View.OnClickListener, OnDevicePassportProgressListener {


    /**
     * Taken from the "uid" extra; it stays null when the extra is absent and is then passed as
     * null to the database reads and to every page.
     */
    private String mDeviceUid;
    private String mTitle;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private static Toolbar toolbar;
    private Context context;
    /**
     * 0 before onCreate, 1 after a fresh create, and 2 once the first start has passed or after a
     * recreate; onStart uses it to choose the transition.
     */
    private int onStartCount = 0;
    private boolean isFromImageActivity = false;
    /**
     * Read once from the database in onCreate; after that only the star's click handler flips it,
     * writing each new value back.
     */
    private boolean isFavorite = false;

    private DeviceFirstPageFragment deviceFirstPageFragment;
    private DeviceSecondPageFragment deviceSecondPageFragment;
    private DeviceThirdPageFragment deviceThirdPageFragment;
    /**
     * Null until onCreateOptionsMenu runs, so changeFavorite can only be called once the menu
     * exists.
     */
    private ImageView favoriteImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_devicecard);
        // Must follow setContentView, because the drawer setup looks up the toolbar inside this
        // layout.
        DrawerAction.init(this, 0);

        // The extras are read before setupViewPager, since each page fragment receives mDeviceUid
        // in its arguments when it is built.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("uid")) {
                mDeviceUid = intent.getStringExtra("uid");
                isFavorite = DaoUtils.isFavoriteDevice(mDeviceUid);
            }
            if (intent.hasExtra("name")) {
                mTitle = intent.getStringExtra("name");
            }
        }

        // A fresh create plays the slide-in-left pair here. A recreate, with savedInstanceState
        // present, skips it and starts the count at 2, so its first onStart plays the slide-right
        // pair instead.
        onStartCount = 1;
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from request 101 skips the transition override once; the flag is cleared
        // here, so later starts override again.
        if (!isFromImageActivity) {
            // Example: after a fresh create the count is 1, so the first start only raises it to 2
            // and plays nothing. On a later return from another screen the count is 2, so the
            // slide-right pair is used.
            if (onStartCount > 1) {
                this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            } else if (onStartCount == 1) {
                onStartCount++;
            }
        }
        isFromImageActivity = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code leaves the flag as it is.
        if (requestCode == Utils.RESULT_ACTIVITY_IMAGE) {
            isFromImageActivity = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerAction.setToolbarTitle(mTitle);

        DevicePassport passport;
        // This runs on every resume, so as long as no passport is stored, each return to this
        // screen starts another download; once one is stored, nothing is requested here.
        passport = DaoUtils.readDevicePassportByDevice(mDeviceUid);

        if (passport == null) {
            UpdateData updateData = new UpdateData(getApplicationContext());
            updateData.setOnDevicePassportProgressListener(this);
            updateData.startGetPassport(mDeviceUid);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawer_favorite, menu);

        // The action view of the favorite item is cast to ImageView, so the menu resource must
        // give this item an ImageView as its action view.
        MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);

        favoriteImage = (ImageView) favoriteMenuItem.getActionView();
        favoriteImage.setImageResource(R.drawable.ic_star_white_24dp);
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle, persist, then recolor, so the stored value and the tint both follow the
                // new state.
                isFavorite = !isFavorite;
                DaoUtils.changeFavorite(mDeviceUid, isFavorite);
                changeFavorite();
            }
        });

        // Sets the first tint from the value read in onCreate.
        changeFavorite();

        return true;
    }


    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Page order here is tab order, since tabLayout.setupWithViewPager in onCreate takes its tabs
     * and titles from this adapter. Each page gets its own argument bundle carrying the same uid.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        //первая страница pager
        deviceFirstPageFragment = new DeviceFirstPageFragment();
        Bundle bundle_first = new Bundle();
        bundle_first.putString("uid", mDeviceUid);
        deviceFirstPageFragment.setArguments(bundle_first);
        adapter.addFragment(deviceFirstPageFragment, getResources().getString(R.string.passport_first_page_title));

        //вторая страница pager
        deviceSecondPageFragment = new DeviceSecondPageFragment();
        Bundle bundle_second = new Bundle();
        bundle_second.putString("uid", mDeviceUid);
        deviceSecondPageFragment.setArguments(bundle_second);
        adapter.addFragment(deviceSecondPageFragment, getResources().getString(R.string.passport_second_page_title));

        //третьяя страница pager
        deviceThirdPageFragment = new DeviceThirdPageFragment();
        Bundle bundle_third = new Bundle();
        bundle_third.putString("uid", mDeviceUid);
        deviceThirdPageFragment.setArguments(bundle_third);
        adapter.addFragment(deviceThirdPageFragment, getResources().getString(R.string.passport_third_page_title));

        viewPager.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStarted() {
        // Only fragments the fragment manager currently holds are reached. getFragments can return
        // null, which the check handles, and fragments of any other type are skipped.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();

        if (allFragments != null) {
            for (Fragment fragment : allFragments) {

                if (fragment instanceof DeviceFirstPageFragment) {
                    ((DeviceFirstPageFragment) fragment).startProgress();
                } else if (fragment instanceof DeviceSecondPageFragment) {
                    ((DeviceSecondPageFragment) fragment).startProgress();
                } else if (fragment instanceof DeviceThirdPageFragment) {
                    ((DeviceThirdPageFragment) fragment).startProgress();
                }

            }
        }

    }

    @Override
    public void onCompleted(DevicePassport passport) {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();

        if (allFragments != null) {
            for (Fragment fragment : allFragments) {

                // On each page setPassport runs before setItems, so the items are built from the
                // passport just received.
                if (fragment instanceof DeviceFirstPageFragment) {
                    ((DeviceFirstPageFragment) fragment).setPassport(passport);
                    ((DeviceFirstPageFragment) fragment).setItems();
                } else if (fragment instanceof DeviceSecondPageFragment) {
                    ((DeviceSecondPageFragment) fragment).setPassport(passport);
                    ((DeviceSecondPageFragment) fragment).setItems();
                } else if (fragment instanceof DeviceThirdPageFragment) {
                    ((DeviceThirdPageFragment) fragment).setPassport(passport);
                    ((DeviceThirdPageFragment) fragment).setItems();
                }

            }
        }

    }

    @Override
    public void onDeviceResponse(DeviceObject device) {
    }


    /**
     * SRC_ATOP paints the color over the star's opaque pixels only, so its shape stays; isFavorite
     * picks between the two color resources.
     */
    private void changeFavorite() {
        if (isFavorite) {
            favoriteImage.setColorFilter(getResources().getColor(R.color.favorite_yes), PorterDuff.Mode.SRC_ATOP);
        } else {
            favoriteImage.setColorFilter(getResources().getColor(R.color.favorite_no), PorterDuff.Mode.SRC_ATOP);
        }
    }

}
