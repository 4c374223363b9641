/*
 * Builds the navigation drawer used by the app's screens and routes each drawer tap either to
 * another screen or to an external app. All state is static: init stores the activity and its
 * toolbar, so setToolbarTitle always acts on the toolbar of the activity that called init last and
 * needs init to have run first. Internal screens are opened with startActivityForResult and a
 * request code of -1, which starts them without any result coming back. Contact items hand off to
 * external apps; when no app is found, the Viber and mail items show a toast and the YouTube item
 * falls back to a plain link.
 */
package callemex.devices.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import callemex.devices.R;
import callemex.devices.model.CountryEnum;
import callemex.devices.utils.Utils;

class DrawerAction {

    /**
     * Overwritten on each init call; setToolbarTitle writes to whichever toolbar was stored last.
     */
    private static Toolbar toolbar;
    /**
     * Drawer width in pixels, applied only on tablet layouts.
     */
    private static int width;
    private static AppCompatActivity mActivity;
    private static SearchView mSearchView;
    private static boolean mFavorite;
    private static ImageView favoriteImageView;

    /**
     * Request code sent with the CALL_PHONE request; the activity's permission result callback
     * receives it back.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    public static void init(final AppCompatActivity activity, int selectedItem) {
        // The layout must already be set and contain R.id.toolbar, so init belongs after
        // setContentView.
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // setSupportActionBar has to come first, because getSupportActionBar returns null until a
        // toolbar is installed as the action bar.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity = activity;

        // The dimension is returned in pixels and rounded to an int, and it is passed as such to
        // withDrawerWidthPx.
        width = Math.round(activity.getResources().getDimension(R.dimen.drawer_width));

        Drawer drawer = new Drawer();
        // The width is set before build(), which reads it.
        boolean tabletSize = activity.getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            drawer.withDrawerWidthPx(width);
        }
        // Header, items, initial selection and both listeners are set on the builder. build() then
        // creates the drawer, and the scroll bar of its list view is turned off.
        drawer.withActivity(activity)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hides the soft keyboard when the drawer opens so it does not stay over
                        // the drawer; a null view is skipped.
                        if (drawerView != null) {
                            Utils.hideKeyboard(drawerView.getContext(), drawerView);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        //NOP
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        //NOP
                    }
                })
                .withHeader(R.layout.drawer_header)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_home)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_r)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_question)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_qa)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_news)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_news)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_price)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_price)),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_viber)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_viber)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_mail)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_mail)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_youtube)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_yt)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_contact)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_call_support)),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_settings)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_set)),
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_item_feedback)
                                .withIcon(activity.getResources().getDrawable(R.drawable.icon_msg))
                )
                .withSelectedItem(selectedItem)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                                   // The drawer passes positions without the header, the
                                                   // numbers withSelectedItem takes, so the dividers are at
                                                   // 4 and 9, which is why those cases are missing.
                                                   // Adding or reordering items changes every number
                                                   // below.
                                                   @Override
                                                   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, IDrawerItem drawerItem) {
                                                       // Any position without a case falls to default and
                                                       // does nothing.
                                                       switch (position) {
                                                           case 0:
                                                               // On the home screen itself this tap does nothing,
                                                               // so home is not started on top of itself; from any
                                                               // other screen home is restarted as a new task.
                                                               if (!activity.getClass().equals(MainActivity.class)) {
                                                                   launchHome(activity);
                                                               }
                                                               break;
                                                           case 1:
                                                               launchQuestion(activity);
                                                               break;
                                                           case 2:
                                                               launchNews(activity);
                                                               break;
                                                           case 3:
                                                               launchPrice(activity);
                                                               break;
                                                           case 5:
                                                               launchViber(activity);
                                                               break;
                                                           case 6:
                                                               launchMail(activity);
                                                               break;
                                                           case 7:
                                                               launchYoutube(activity);
                                                               break;
                                                           case 8:
                                                               launchPhone(activity);
                                                               break;
                                                           case 10:
                                                               launchSettings(activity);
                                                               break;
                                                           case 11:
                                                               launchFeedback(activity);
                                                               break;

                                                           default:
                                                               break;


                                                       }
                                                   }
                                               }
                )
                .build()
                .getListView().setVerticalScrollBarEnabled(false);
    }

    public static void setSearchView(SearchView searchView) {
        mSearchView = searchView;
    }

    public static void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }


    /**
     * NEW_TASK together with CLEAR_TASK finishes every activity in the current task before
     * MainActivity starts, so Back from home leaves the app instead of returning to the screen the
     * tap came from.
     */
    private static void launchHome(AppCompatActivity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

    }

    private static void launchQuestion(AppCompatActivity activity) {
        Intent intent = new Intent(activity, QuestionObjectListActivity.class);
        // A negative request code means onActivityResult is never called for this start, so it
        // acts like a plain startActivity; the other internal screens below are opened the same
        // way.
        activity.startActivityForResult(intent, -1);
    }

    private static void launchSettings(AppCompatActivity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, -1);
    }

    private static void launchFeedback(AppCompatActivity activity) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivityForResult(intent, -1);
    }

    private static void launchNews(AppCompatActivity activity) {
        Intent intent = new Intent(activity, NewsActivity.class);
        activity.startActivityForResult(intent, -1);
    }


    private static void launchPrice(AppCompatActivity activity) {
        Intent intent = new Intent(activity, PriceActivity.class);
        activity.startActivityForResult(intent, -1);
    }

    /**
     * Opens the public account link through whatever app handles the viber scheme. If no such app
     * is installed, the start throws ActivityNotFoundException and a toast is shown instead.
     */
    private static void launchViber(AppCompatActivity activity) {
        Uri uri = Uri.parse("viber://public?id=examplesupport");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            activity.startActivityForResult(intent, -1);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity, activity.getString(R.string.error_viber_client), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Opens a mail composer addressed to the support address, with an empty subject and body.
     * ACTION_SENDTO with a mailto URI limits the choice to mail apps, and if none is installed a
     * toast is shown.
     */
    private static void launchMail(AppCompatActivity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setData(Uri.parse("mailto:support@vendor.example"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivityForResult(intent, -1);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity, activity.getString(R.string.error_mail_client), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Tries the YouTube app first. If it is not installed, the same URL is opened without a
     * package, so any app that handles https links, such as a browser, can show the playlist.
     */
    private static void launchYoutube(AppCompatActivity activity) {
        String url = "https://www.youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setPackage limits resolution to that one app, which is what makes the first start
            // throw when the app is missing.
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }

    }

    /**
     * Places a call to a support number chosen by the country from Utils.getCountry. Any country
     * other than the two named gets the last number, and the same three-way choice appears in both
     * the pre-M branch and the permitted branch.
     */
    private static void launchPhone(AppCompatActivity activity) {
        // Below Android M, permissions are granted at install time, so there is no runtime check
        // and the call is placed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            CountryEnum countryEnum = Utils.getCountry(activity);

            if (countryEnum.equals(CountryEnum.RUSSIA)) {
                // ACTION_CALL dials without asking the user and needs CALL_PHONE, unlike
                // ACTION_DIAL, which only opens the dialer.
                Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "8-800-555-01-01"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(myIntent);
            } else if (countryEnum.equals(CountryEnum.KAZAKHSTAN)) {
                Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "8-800-555-02-02"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "+70000000000"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(myIntent);
            }
            return;
        }

        // Without the permission nothing is dialed on this tap. The request only shows the system
        // dialog, and the answer goes to the activity's permission callback with
        // REQUEST_PERMISSIONS.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Once the permission has been denied and a rationale is expected, the request is made
            // again, so the system asks once more.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE},
                        REQUEST_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE},
                        REQUEST_PERMISSIONS);
            }

        } else {
            // Reached once the permission is held; the number is picked by country exactly as in
            // the pre-M branch.
            CountryEnum countryEnum = Utils.getCountry(activity);

            if (countryEnum.equals(CountryEnum.RUSSIA)) {
                Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "8-800-555-01-01"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(myIntent);
            } else if (countryEnum.equals(CountryEnum.KAZAKHSTAN)) {
                Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "8-800-555-02-02"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "+70000000000"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(myIntent);
            }

        }

    }

    private static void launchExit(AppCompatActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        activity.startActivity(intent);
    }


}
