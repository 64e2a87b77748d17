/*
 * Runs the main screen of the app. It lets the user search YouTube by text or browse "popular"
 * lists filtered by duration and category, and it shows the results in a RecyclerView with
 * in-stream ads mixed in. More pages load as the user scrolls, and tapping a result offers play,
 * download or share actions. onCreate sets up the views, restores search conditions from the
 * settings preferences, checks for a pending notification and then starts the ads. A search clears
 * the shared videos list and builds a Data API URL from the current fields.
 * showYoutubeSearchResults appends each page and stores nextPageToken, which the URL builder and
 * the lazy loader also read.
 */
package az.mvsofts.besttube;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.adapters.YoutubeSearchResultsAdapter;
import az.mvsofts.besttube.enums.SearchCondition;
import az.mvsofts.besttube.enums.SocialNetworks;
import az.mvsofts.besttube.enums.VideoAction;
import az.mvsofts.besttube.models.Video;
import az.mvsofts.besttube.tasks.AdsLoaderTask;
import az.mvsofts.besttube.tasks.SearchInYoutubeTask;
import az.mvsofts.besttube.tasks.VideoDownloadviaURLParserTask;
import az.mvsofts.besttube.utils.ConstantHolder;
import az.mvsofts.besttube.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avocarrot.androidsdk.AvocarrotInstreamRecyclerView;
import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.mugen.Mugen;
import com.mugen.MugenCallbacks;
import com.mugen.attachers.BaseAttacher;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.startapp.android.publish.adsCommon.StartAppAd;

import hotchemi.android.rate.AppRate;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity extends AnActivity {

    /**
     * Wraps youtubeSearchResultsAdapter and is the adapter the RecyclerView actually uses, so its
     * row positions include ad rows and have to be mapped back to indices in videos.
     */
    private AvocarrotInstreamRecyclerView avocarrotInstreamRecyclerView;
    private YoutubeSearchResultsAdapter youtubeSearchResultsAdapter;
    private MaterialEditText editTextSearch;
    private SegmentedGroup radioGroupVideoDuration;
    private RecyclerView recyclerViewResults;
    private BaseAttacher recyclerViewResultsLazyLoader;

    private MaterialProgressBar progressBarLoading;
    private MaterialProgressBar progressBarLoadingMore;
    private ImageView imageViewAds;

    /**
     * Its item positions line up with the category names and values arrays, so those two resource
     * arrays must keep the same order.
     */
    private MaterialSpinner spinnerVideoCategory;
    private FloatingActionButton fabSearchConditionList;

    private StartAppAd startAppAd = null;

    /**
     * Holds the tag of the checked duration radio button and goes straight into the videoDuration
     * URL parameter; it is persisted under search_cond_video_duration.
     */
    private String searchConditionDuration = "any";
    /**
     * A value of 0 leaves videoCategoryId out of the URL; any other value is sent as the category
     * id.
     */
    private int searchConditionCategory = 0;
    /**
     * Picks the URL shape and which form panels are visible: SEARCH_IN_YOUTUBE uses the text box,
     * and every other value uses the duration/category filters plus getParamsBy.
     */
    private SearchCondition searchConditionType = SearchCondition.POPULAR_NOW;

    /**
     * Holds the persisted launch counter after this launch's increment, so it is 1 on the first
     * run; the ad and suggestion thresholds read it.
     */
    private int appUsageCount = 0;
    /**
     * An empty string means "first page" and produces an empty pageToken parameter; null means no
     * further page, which makes the lazy loader's hasLoadedAllItems return true.
     */
    private String nextPageToken = "";
    /**
     * This list is only ever cleared and appended to, never reassigned; the adapter was built from
     * it and is refreshed with notifyDataSetChanged after each append.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * Set by the lazy loader before it requests a page and cleared in showYoutubeSearchResults;
     * while it is true, isLoading reports busy so scrolling does not start a second request.
     */
    private boolean isLoadingMore;
    /**
     * Becomes true when the launch intent carried a YouTube link; in that case the ad image and
     * the rate/share/follow suggestions are skipped.
     */
    private boolean isOpenedAsSharedActivity;


    /**
     * initFormFields must run before initAds, because initAds reads both the incremented
     * appUsageCount and isOpenedAsSharedActivity, and both are set inside initFormFields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initFormFields();
        checkNotifications();
        initAds();

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onDestroy() {
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }

    /**
     * The StartApp back-press ad only fires on even launch counts above 5, so launches 6, 8, 10
     * and so on; launch 7 or launch 4 just go back. startAppAd is only non-null once the count has
     * reached 4.
     */
    @Override
    public void onBackPressed() {
        if (startAppAd != null && appUsageCount > 5 && appUsageCount % 2 == 0)
            StartAppAd.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Forwards the lifecycle to the StartApp object when one was created; before the fourth launch
     * it is null and nothing is forwarded.
     */
    @Override
    protected void onPause() {
        if (startAppAd != null)
            startAppAd.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (startAppAd != null)
            startAppAd.onResume();

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * result starts as true so the three handled items report the event as consumed; only unknown
     * items defer to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_help:
                // Show help dialog
                new MaterialDialog.Builder(this)
                        .title(R.string.dialog_help_title)
                        .content(R.string.dialog_help_content)
                        .linkColorRes(R.color.textview_link)
                        .neutralText(R.string.button_got_it)
                        .neutralColorRes(R.color.button_neutral)
                        .show();

                break;

            case R.id.action_follow_us:
                // Show SuggDialog
                showFollowUsSuggestDialog();

                break;

            case R.id.action_contact_us:
                // Intent to send email
                Utils.sendEmail(this, "support@app.example", "Contacting to support", "");

                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Permission handling is delegated to onRequestPermissionsResultImpl, called with this
     * activity as the context, before the platform default runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        onRequestPermissionsResultImpl(this, requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Wires every view, restores the saved duration and category, bumps the launch counter, builds
     * the results list with its ad wrapper and lazy loader, and finally handles a shared link and
     * the suggestion dialogs. The order matters because later steps start searches that need the
     * earlier views.
     */
    private void initFormFields() {

        ((TextView)(findViewById(R.id.textViewCopyright))).setText(Utils.getCopyrightText(this));
        imageViewAds = (ImageView) findViewById(R.id.imageViewAds);

        // Read conditions
        searchConditionDuration     = settings.getString("search_cond_video_duration", "any");
        // Category 0 is the default when nothing was saved, which means no category filter.
        searchConditionCategory     = settings.getInt("search_cond_video_category", 0);
        appUsageCount               = settings.getInt("usage_count", 0);
        // Pre-increment stores and keeps the new count, so a stored 4 becomes 5 for this launch
        // and is written back synchronously with commit.
        settings.edit().putInt("usage_count", ++appUsageCount).commit();

        // Init SegmentedGroup
        radioGroupVideoDuration = (SegmentedGroup) findViewById(R.id.radioGroupVideoDuration);
        ((RadioButton) radioGroupVideoDuration.findViewWithTag(searchConditionDuration)).setChecked(true);
        // The stored duration must equal the tag of one of the radio buttons, otherwise
        // findViewWithTag returns null and the setChecked call above throws before this listener
        // is attached.
        radioGroupVideoDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The checked button's tag is the API value itself; it is saved and a new search
                // starts at once on each change.
                searchConditionDuration = group.findViewById(group.getCheckedRadioButtonId()).getTag().toString();
                settings.edit().putString("search_cond_video_duration", searchConditionDuration).commit();

                searchInYoutubeBySelectedConditions();
            }
        });


        // Init SpinnerVideo
        spinnerVideoCategory = (MaterialSpinner) findViewById(R.id.spinnerVideoCategory);
        spinnerVideoCategory.setItems(Arrays.asList(this.getResources().getStringArray(R.array.search_condition_category_names)));

        // If no value matches the saved category, the spinner keeps its initial selection; if the
        // array held duplicates, the last match would win because the loop does not stop.
        int[] categoryValues = this.getResources().getIntArray(R.array.search_condition_category_values);
        for (int i = 0; i < categoryValues.length; i++)
            if (categoryValues[i] == searchConditionCategory)
                spinnerVideoCategory.setSelectedIndex(i);

        spinnerVideoCategory.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

                // The values array is looked up again here by the selected position, so the names
                // array and the values array must be the same length and in the same order.
                searchConditionCategory = MainActivity.this.getResources().getIntArray(R.array.search_condition_category_values)[position];
                settings.edit().putInt("search_cond_video_category", searchConditionCategory).commit();

                searchInYoutubeBySelectedConditions();
            }
        });

        // Init EditText
        editTextSearch = (MaterialEditText) findViewById(R.id.editTextSearch);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean result = false;

                // Only the keyboard's Search action is consumed; other editor actions return false
                // and keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Search button on the keyboard has been pressed
                    MainActivity.this.onSearchInYoutubeButtonClick(v);

                    result = true;
                }

                return result;
            }
        });


        // Init FAB panel
        final FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fabMenu);
        // This button is also used as the anchor view for the offline Snackbar.
        fabSearchConditionList = (FloatingActionButton) findViewById(R.id.fabSearchConditionList);
        fabSearchConditionList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.toggle(true);

                // Show dialog
                new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.dialog_search_conditions_title)
                        .items(R.array.search_condition_names)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // The chosen row's index selects a string from
                                // search_condition_values, which must be an exact SearchCondition
                                // constant name, or valueOf throws IllegalArgumentException.
                                searchConditionType = SearchCondition.valueOf(getResources().getStringArray(R.array.search_condition_values)[which]);
                                initSearchFormFieldsByCondition();
                            }
                        })
                        .show();
            }
        });

        FloatingActionButton fabDownloadedVideos = (FloatingActionButton) findViewById(R.id.fabDownloadedVideos);
        fabDownloadedVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.toggle(true);

                Intent intent = new Intent(MainActivity.this, DownloadedFilesActivity.class);
                startActivity(intent);
            }
        });

        // Start with the search box, then init ProgressBars
        searchConditionType = SearchCondition.SEARCH_IN_YOUTUBE;
        // Starting in SEARCH_IN_YOUTUBE mode matters here: that branch only toggles views, whereas
        // any other condition would search at once. That search would use progressBarLoading and
        // recyclerViewResults, and neither is assigned until the lines below.
        initSearchFormFieldsByCondition();

        progressBarLoading = (MaterialProgressBar) findViewById(R.id.progressBarLoading);
        progressBarLoadingMore = (MaterialProgressBar) findViewById(R.id.progressBarLoadingMore);


        // Init RecyclerView
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The adapter shares the videos list with this activity; the RecyclerView is given the
        // Avocarrot wrapper below, not this adapter directly.
        youtubeSearchResultsAdapter = new YoutubeSearchResultsAdapter(this, videos);

        // Init AvocarrotInstreamRecyclerView
        String _AVOCARROT_PUBLISHER_TOKEN = "YOUR_AVOCARROT_PUBLISHER_TOKEN";
        String _AVOCARROT_PLACEMENT_TOKEN = "YOUR_AVOCARROT_PLACEMENT_TOKEN";
        avocarrotInstreamRecyclerView = new AvocarrotInstreamRecyclerView(youtubeSearchResultsAdapter, this,
                _AVOCARROT_PUBLISHER_TOKEN, _AVOCARROT_PLACEMENT_TOKEN);
        // Configures the ad wrapper before it is attached to the RecyclerView; the numeric
        // frequency arguments are passed to the library as they are.
        avocarrotInstreamRecyclerView.setSandbox(false);
        avocarrotInstreamRecyclerView.setLogger(true, "ERROR");
        avocarrotInstreamRecyclerView.setFrequency(2, 5);


        recyclerViewResults = (RecyclerView) findViewById(R.id.recyclerViewResults);
        recyclerViewResults.setLayoutManager(linearLayoutManager);
        // Attaching the wrapper means adapter positions seen by click handlers count ad rows too,
        // which is why onYoutubeSearchResultsItemClick maps them through getPosition.
        recyclerViewResults.setAdapter(avocarrotInstreamRecyclerView);

        // Init Lazy Loader
        recyclerViewResultsLazyLoader = Mugen.with(recyclerViewResults, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                // The flag is raised before loadMore so that isLoading already reports busy while
                // the next page request runs.
                isLoadingMore = true;
                loadMore();
            }

            @Override
            public boolean isLoading() {
                return isLoadingMore;
            }

            @Override
            public boolean hasLoadedAllItems() {
                // A null token, set by showYoutubeSearchResults when no next page exists, stops
                // further loads; the empty string used for a fresh search does not.
                return nextPageToken == null;
            }
        }).start();

        // Runs after the RecyclerView and loader exist because a shared link starts a search
        // immediately. The suggestion chain then runs only outside share mode, and each else binds
        // to the nearest if, so at most one dialog appears. With allow_rate false and share_count
        // 0, launch 10 shows the share prompt. Launch 14 shows the follow prompt if follow_count
        // is 0. Launch 35 satisfies both counts but shows share, because that branch is checked
        // first.
        checkShareExtraContains();

        // Check for rate, share and follow suggestions
        if (!isOpenedAsSharedActivity)
            if (settings.getBoolean("allow_rate", false))
                showAppRate();
            else if (settings.getInt("share_count", 0) == 0 && appUsageCount % 5 == 0)
                showShareAppSuggestionDialog();
            else if (settings.getInt("follow_count", 0) == 0 && appUsageCount % 7 == 0)
                showFollowUsSuggestDialog();
    }

    /**
     * Switches the visible panels for the current searchConditionType. Text mode hides the result
     * list until a text search runs, while filter modes search immediately with the saved duration
     * and category.
     */
    private void initSearchFormFieldsByCondition() {

        if (searchConditionType == SearchCondition.SEARCH_IN_YOUTUBE) {
            // Show edittext, button and hide others

            findViewById(R.id.layoutEditTextPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutButtonPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutSearchConditions).setVisibility(View.GONE);
            findViewById(R.id.recyclerViewResults).setVisibility(View.GONE);

        } else {
            // Hide edittext and show search conditions

            findViewById(R.id.layoutEditTextPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutSearchConditions).setVisibility(View.VISIBLE);

            searchInYoutubeBySelectedConditions();
        }
    }

    /**
     * In share mode the AdsLoaderTask for imageViewAds is not started; StartApp is created from
     * the fourth launch on, regardless of share mode.
     */
    private void initAds() {

        if (! isOpenedAsSharedActivity)
            new AdsLoaderTask(this, null, new View[] {imageViewAds}).execute();

        if (appUsageCount >= 4)
            startAppAd = initStartApp();
    }

    private void showAppRate() {

        // AppRate records this launch through monitor and then decides for itself whether its
        // thresholds are met, so calling this on every eligible launch is expected.
        AppRate.with(this)
                .setTextRateNow(R.string.button_rate_now)
                .setTextLater(R.string.button_rate_later)
                .setTextNever(R.string.button_rate_never)
                .setTitle(R.string.dialog_rate_title)
                .setMessage(R.string.dialog_rate_content)
                .setInstallDays(0) // 0 means install day
                .setLaunchTimes(3) // 3 means app is launched 3 or more times
                .setRemindInterval(1) // 1 means the dialog is reminded on the next day
                .setShowLaterButton(true)
                .monitor();

        //Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Positive opens a share chooser and increments share_count. Negative writes -100, so the
     * share_count == 0 test in initFormFields can never pass again. Remind later changes nothing,
     * so the prompt returns on the next launch that is a multiple of 5.
     */
    private void showShareAppSuggestionDialog() {

        new MaterialDialog.Builder(this)
                .title(R.string.dialog_suggest_share_title)
                .content(R.string.dialog_suggest_share_content)
                .neutralText(R.string.button_remind_later)
                .positiveText(R.string.button_share)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, "Best Youtube Videos");
                            share.putExtra(Intent.EXTRA_TEXT, "The best youtube videos app for android\nhttps://play.google.com/store/apps/details?id=az.mvsofts.besttube");

                            startActivity(Intent.createChooser(share, "Example|BestTube"));

                            // The counter is only bumped after the chooser was started without an
                            // exception; if startActivity throws, the catch logs it and
                            // share_count stays 0.
                            int shareCount = settings.getInt("share_count", 0);
                            settings.edit().putInt("share_count", ++shareCount).apply();

                            FlurryAgent.logEvent("SHARED_FROM_SUGGDIALOG");
                        } catch (Exception e) {
                            Log.e("--BestTube--", "Error occured while sharing with friends", e);
                        }
                    }
                })
                .negativeText(R.string.button_skip)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        settings.edit().putInt("share_count", -100).commit();
                    }
                })
                .show();
    }

    /**
     * Each network first tries its own app, by a custom scheme or by setPackage, and falls back to
     * a plain web intent when ActivityNotFoundException says that app is missing.
     */
    private void showFollowUsSuggestDialog() {

        new MaterialDialog.Builder(this)
                .title(R.string.dialog_follow_us_title)
                .items(R.array.social_network_names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // The tapped index is mapped through social_network_values, which must
                        // list SocialNetworks constant names in the same order as
                        // social_network_names.
                        SocialNetworks socialNetwork = SocialNetworks.valueOf(getResources().getStringArray(R.array.social_network_values)[which]);
                        switch (socialNetwork) {

                            case FACEBOOK:

                                String fbUrl = "http://www.facebook.com/example.page";
                                try {
                                    // Try to open in the Facebook app
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + fbUrl)));
                                } catch (ActivityNotFoundException e) {
                                    // Facebook app is not installed
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl)));
                                }

                                break;

                            case GOOGLE_PLUS:

                                try {
                                    // Try to open in the Google+ app
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExamplePage/posts"))
                                            .setPackage("com.google.android.apps.plus"));

                                } catch (ActivityNotFoundException e) {
                                    // Google+ app is not installed
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExamplePage/posts")));
                                }

                                break;

                            case INSTAGRAM:

                                try {
                                    // Try to open in the Instagram app
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/example.page"))
                                            .setPackage("com.instagram.android"));

                                } catch (ActivityNotFoundException e) {
                                    // Instagram app is not installed
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example.page")));
                                }

                                break;

                            case TWITTER:

                                try {
                                    // Try to open in the Twitter app
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1234567890")));

                                } catch (ActivityNotFoundException e) {
                                    // Twitter app is not installed
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/examplepage")));
                                }

                                break;

                            default:
                                break;
                        }

                        // follow_count is incremented for every selection, including the default
                        // case, so any pick stops the follow suggestion on later launches; the
                        // event is logged with the chosen network's name.
                        settings.edit().putInt("follow_count", settings.getInt("follow_count", 0) + 1).commit();
                        Map<String, String> params = new HashMap<>(1);
                        params.put("NETWORK_NAME", socialNetwork.name());
                        FlurryAgent.logEvent("FOLLOWED_FROM_SUGGDIALOG", params);
                    }
                })
                .show();
    }

    /**
     * Detects being opened with shared text, puts the whole text in the search box and searches it
     * right away in text mode.
     */
    private void checkShareExtraContains() {

        Intent intent = getIntent();
        String s = intent.getStringExtra(Intent.EXTRA_TEXT);
        Utils.logVerbose("Share extra=" + s);

        if (s != null && s.indexOf("://youtu") >= 0) {

            // Set before initAds runs in onCreate, so the ad image loader is skipped for shared
            // launches.
            isOpenedAsSharedActivity = true;
            searchConditionType = SearchCondition.SEARCH_IN_YOUTUBE;
            initSearchFormFieldsByCondition();

            // onSearchInYoutubeButtonClick is passed null; it never reads its View argument, so
            // this is allowed.
            editTextSearch.setText(s);
            onSearchInYoutubeButtonClick(null);
        }
    }

    /**
     * Public with a single View parameter, which is the signature a layout onClick handler needs.
     */
    public void onVisitSiteButtonClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
    }


    /**
     * Starts a fresh search. When offline it shows an indefinite Snackbar whose Retry calls this
     * method again, so each retry re-checks the connection. When online it resets the paging state
     * and runs SearchInYoutubeTask for the first page.
     */
    private void searchInYoutubeBySelectedConditions() {

        if (! Utils.isConnected2Network(this)) {
            // Show Snackbar
            Snackbar.make(fabSearchConditionList, R.string.msg_error_network_connection_not_found, Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInYoutubeBySelectedConditions();
                }
            }).setActionTextColor(ContextCompat.getColor(this, R.color.button_primary)).show();

        } else {

            // Hide no-results text and ads
            findViewById(R.id.textViewNoResults).setVisibility(View.GONE);

            imageViewAds.setVisibility(View.GONE);


            // The list is cleared and the token reset before the URL is built, so the request
            // carries an empty pageToken and the new results do not append to the old ones.
            videos.clear();
            nextPageToken = "";

            String url = getSearchInYoutubeUrlByCondition();
            // The first view array holds the main progress bar, and the second holds the FAB, the
            // button panel and the result list; loadMore passes the smaller progress bar and null
            // instead.
            new SearchInYoutubeTask(this, new View[] {progressBarLoading},
                    new View[] {fabSearchConditionList, findViewById(R.id.layoutButtonPanel), recyclerViewResults}, url).execute();
        }
    }

    /**
     * Reuses the current conditions and the stored nextPageToken without clearing videos, so the
     * returned page is appended by showYoutubeSearchResults.
     */
    private void loadMore() {
        String url = getSearchInYoutubeUrlByCondition();
        new SearchInYoutubeTask(this, new View[] {progressBarLoadingMore}, null, url).execute();
    }

    /**
     * Builds the request URL from the current mode, query text, filters and nextPageToken; both
     * forms ask for up to 50 results of type video.
     */
    private String getSearchInYoutubeUrlByCondition() {

        String result;

        if (searchConditionType == SearchCondition.SEARCH_IN_YOUTUBE) {
            // Text mode ignores the duration and category filters and sends the encoded search box
            // text as q.
            result = String.format("https://www.googleapis.com/youtube/v3/search?part=snippet&key=YOUR_YOUTUBE_API_KEY&type=video&maxResults=50&q=%s&pageToken=%s", Utils.encodeStr(editTextSearch.getText().toString()), nextPageToken);

        } else {
            // For example, duration "any", category 0, POPULAR_NOW and an empty token give
            // "...videoDuration=any&pageToken=" with no category part, then getParamsBy appends
            // the order and publishedAfter parameters.
            result = String.format("https://www.googleapis.com/youtube/v3/search?part=snippet&key=YOUR_YOUTUBE_API_KEY&type=video&maxResults=50&videoDuration=%s&pageToken=%s", searchConditionDuration, nextPageToken);
            if (searchConditionCategory != 0) result += "&videoCategoryId=" + searchConditionCategory;
            result += getParamsBy(searchConditionType);
        }

        return result;
    }

    /**
     * Returns the order and publishedAfter suffix for the three popular conditions and an empty
     * string for every other condition, including SEARCH_IN_YOUTUBE.
     */
    private String getParamsBy(SearchCondition searchConditionType) {

        String result = "";

        Date publishedAfter = null;
        // Cases fall through so that each period ends up with the shared query parameters
        switch (searchConditionType) {

            case POPULAR_NOW:
                // POPULAR_NOW sets the cutoff from Utils.changeTime with Calendar.DATE and -1; the
                // null checks in the next cases stop that value being replaced as control falls
                // through.
                publishedAfter = Utils.changeTime(new Date(), Calendar.DATE, -1);

            case POPULAR_IN_A_WEEK:
                if (publishedAfter == null)
                    publishedAfter = Utils.changeTime(new Date(), Calendar.WEEK_OF_MONTH, -1);

            case POPULAR_IN_A_MONTH:
                if (publishedAfter == null)
                    publishedAfter = Utils.changeTime(new Date(), Calendar.MONTH, -1);

                // The cutoff is formatted in UTC, as its literal 'Z' says.
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Locale.US keeps the digits in the timestamp ASCII whatever the device locale is,
                // so the value stays in the format the API accepts.
                result = "&order=viewCount&publishedAfter=" + utcFormat.format(publishedAfter);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Appends one page of results and updates the paging state. The videos parameter hides the
     * field of the same name, so this.videos is the whole list and plain videos is only the new
     * page.
     */
    public void showYoutubeSearchResults(String nextPageToken, List<Video> videos) {
        // Set nextPageToken
        this.nextPageToken = nextPageToken;

        // Add videos
        this.videos.addAll(videos);
        youtubeSearchResultsAdapter.notifyDataSetChanged();

        // Clearing the flag lets the lazy loader request the next page; this happens even for an
        // empty page.
        isLoadingMore = false;

        // The no-results view appears only when the whole list is empty, meaning an empty first
        // page; an empty later page leaves the earlier rows visible.
        if (this.videos.size() == 0) {

            findViewById(R.id.textViewNoResults).setVisibility(View.VISIBLE);
            recyclerViewResults.setVisibility(View.GONE);
        }

        // Only the newly received page is passed to populateDuration, so earlier rows are not
        // requested again.
        if (videos.size() > 0)
            populateDuration(Utils.getRequestQueue(this), youtubeSearchResultsAdapter, videos);
    }


    /**
     * Shows an action menu for a tapped row; position comes from the ad-wrapped adapter and is
     * converted with getPosition before indexing videos.
     */
    public void onYoutubeSearchResultsItemClick(int position) {

        final int positionByAvocarrot = avocarrotInstreamRecyclerView.getPosition(position);
        final Video video = videos.get(positionByAvocarrot);

        new MaterialDialog.Builder(this)
                .title(video.getTitle())
                .items(R.array.video_action_names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // As with the other menus, video_action_values must hold VideoAction
                        // constant names in the same order as video_action_names.
                        VideoAction action = VideoAction.valueOf(getResources().getStringArray(R.array.video_action_values)[which]);
                        switch (action) {
                            case PLAY: // Show Player activity

                                Intent iPlayer = new Intent(MainActivity.this, PlayerActivity.class);
                                iPlayer.putExtra("video_bean", video);

                                startActivity(iPlayer);

                                break;

                            // DOWNLOAD falls through to SHARE_ON_INSTAGRAM, so both run the same
                            // download task; the chosen action is passed along so the task
                            // receives which one was picked.
                            case DOWNLOAD:

                            case SHARE_ON_INSTAGRAM:

                                // Uses the downloads folder saved in settings, or ConstantHolder's
                                // default when none is saved.
                                File folderDir = new File(settings.getString("downloads_folder_video", ConstantHolder.PREF_FOLDER_DOWNLOADS_VIDEO_DEFAULT));

                                // The task starts only when check4WriteExternalPermission returns
                                // true for that folder; otherwise nothing is started from this
                                // click.
                                if (check4WriteExternalPermission(MainActivity.this, folderDir)) {
                                    // We have permission to download in folder

                                    // Run VideoDownloadviaURLParserTask
                                    new VideoDownloadviaURLParserTask(MainActivity.this, null, new View[]{findViewById(R.id.layoutDownloadProgress)}, video, action).execute();
                                }

                                break;

                            case SHARE: {
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, video.getTitle());
                                // The shared text is a standard watch URL built from the video's
                                // YouTube id, with the title as the subject.
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("http://www.youtube.com/watch?v=%s", video.getYoutubeId()));
                                startActivity(Intent.createChooser(sharingIntent, "Share"));
                                break;
                            }

                            default:
                                Log.w("--BestTube--", "Cannot find any action for " + action);
                                break;
                        }
                    }
                })
                .show();
    }


    /**
     * Only empties the text box; the current results and paging state stay as they are.
     */
    public void onClearSearchBoxButtonClick(View v) {
        // Clear SearchBox
        editTextSearch.setText("");
    }


    /**
     * The keyboard is hidden before the length check so it closes even when the Toast rejects an
     * empty query. A query of at least one character starts a new search in whatever mode is
     * current.
     */
    public void onSearchInYoutubeButtonClick(View v) {

        // Hide keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);

        // Check editTextSearch length
        if (editTextSearch.getText().length() < 1)
            Toast.makeText(this, R.string.msg_search_text_min_length, Toast.LENGTH_LONG).show();

        else
            searchInYoutubeBySelectedConditions();
    }

    /**
     * Merges a pending notification from saved preferences with the launch intent's extras and
     * shows it once all three parts are present.
     */
    public void checkNotifications() {

        // Check notification extra parameters
        String notificationTitle = settings.getString("notification_title", null);
        String notificationContent = settings.getString("notification_message", null);
        String notificationReadMoreUrl = settings.getString("notification_read_more_url", null);

        Log.v("--BestTube--", "checkNotifications => title=" + notificationTitle + ", message=" + notificationContent + ", readMoreUrl=" + notificationReadMoreUrl);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each extra overrides its stored value only when it is non-null, so, for example, a
            // stored title with a message and URL from the intent still combine into one dialog.
            if (extras.getString("notification_title") != null) notificationTitle = extras.getString("notification_title");
            if (extras.getString("notification_message") != null) notificationContent = extras.getString("notification_message");
            if (extras.getString("notification_read_more_url") != null) notificationReadMoreUrl = extras.getString("notification_read_more_url");
        }

        Log.v("--BestTube--", "checkNotifications => title=" + notificationTitle + ", message=" + notificationContent + ", readMoreUrl=" + notificationReadMoreUrl);

        // If any part is missing, nothing is shown and the stored values are kept for a later
        // launch. Once shown, all three keys are removed so the same notification is not shown
        // again.
        if (notificationTitle != null && notificationContent != null && notificationReadMoreUrl != null) {
            // Show notification dialog and remove notifications params
            showNotificationDialog(notificationTitle, notificationContent, notificationReadMoreUrl);

            settings.edit().remove("notification_title")
                    .remove("notification_message")
                    .remove("notification_read_more_url")
                    .apply();
        }
    }

    /**
     * Any exception while building or showing the dialog is caught and logged, so a malformed
     * notification cannot stop onCreate.
     */
    private void showNotificationDialog(final String title, String content, final String readMoreUrl) {

        try {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(Utils.fromHtml(content))
                    .neutralText("Ok")
                    .negativeText("Contact Us")
                    .positiveText("Read More")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Utils.sendEmail(MainActivity.this, "support@app.example", "Notification: " + title, "Contacting to suppor (regarding notification).");
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // readMoreUrl is parsed as given and opened with ACTION_VIEW; Contact
                            // Us puts the notification title in the email subject.
                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(readMoreUrl)));
                        }
                    })
                    .show();

        } catch (Exception e) {
            Log.e("--BestTube--", "Failed to show notification", e);
        }
    }
}
