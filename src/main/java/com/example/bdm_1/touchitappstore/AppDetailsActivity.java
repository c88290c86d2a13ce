/*
 * Shows one store app's details screen: it reads an app id from the launching intent, fetches that
 * app's details from the server, and parses the JSON reply into the shared static AppDetails and
 * review list. It then fills the views, the screenshot strip and the reviews fragment. Wish-list
 * taps and the install button act only once areDetailsLoaded confirms the shared details belong to
 * this screen's app. Installing hands the apk link to DownloadApkService, either directly or after
 * a WebView resolves it, and four inner receivers turn the service's broadcasts into install
 * status text.
 */
package com.example.bdm_1.touchitappstore;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.bdm_1.touchitappstore.api_asynctask.AppDetails;
import com.example.bdm_1.touchitappstore.api_asynctask.Review;
import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.customviews.expandabletextview.ExpandableTextView;
import com.example.bdm_1.touchitappstore.customviews.screenshotview.ScreenshotView;
import com.example.bdm_1.touchitappstore.fragments.AllReviewsFragment;
import com.example.bdm_1.touchitappstore.services.DownloadApkService;
import com.example.bdm_1.touchitappstore.utils.PermissionUtils;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick dispatches on the view id; every state
 * beyond the views lives in the static fields further down, which all instances share.
 */
public class AppDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    // REQUEST PARAMETERS ARE DEFINED HERE
    private static final String REQ_APP_ID = "appid";
    private static final String REQ_USER_ID = "userid";

    // RESPONSE PARAMETERS ARE DEFINED HERE
    private static final String RES_MSG = "msg";
    /**
     * The status is read as an int in the wish-list handlers: 1 means the change went through, and
     * 0 only shows the server message.
     */
    private static final String RES_STATUS = "status";
    /**
     * Key of the array whose entries hold app details; every entry is read, but each one
     * overwrites the same AppDetails, so the last entry wins.
     */
    private static final String RES_RESULT_ARRAY = "result";

    /**
     * Keys inside each result entry are matched verbatim, including the space in this one; each is
     * read with getString, so a missing key throws JSONException and closes the screen through
     * onFailure.
     */
    private static final String RES_IS_FAV = "IS Fav";
    private static final String RES_APP_ID = "id";
    private static final String RES_APP_CATEGORY_ID = "cat_id";
    private static final String RES_APP_CATEGORY_NAME = "cat_name";
    private static final String RES_APP_NAME = "appname";
    private static final String RES_APP_LOGO_URL = "image";
    private static final String RES_APP_VIDEO_URL = "app_video";
    private static final String RES_SCREENSHOTS_ARRAY = "screenshot";
    private static final String RES_REVIEWS_ARRAY = "review";
    private static final String RES_APP_DESCRIPTION = "app_description";
    private static final String RES_APK_URL = "apk_link";
    private static final String RES_ANDROID_VERSION = "version";
    private static final String RES_APP_PRICE = "price";
    private static final String RES_APP_RATE_RANK = "rank";
    private static final String RES_APP_TOTAL_RATE = "count";
    private static final String RES_APP_DOWNLOADS = "download";
    private static final String RES_CREATED_APP = "created_app";

    /**
     * Chooses the download path in downloadApk: "1" sends the link straight to the service, "0"
     * resolves it in a WebView first, and any other value does nothing.
     */
    private static final String RES_IS_APK_FROM_SERVER = "apk_server";

    /**
     * Keys inside each entry of the review array, copied one to one into Review objects.
     */
    private static final String RES_REVIEW_ID = "reviewid";
    private static final String RES_REVIEW_USER_ID = "userid";
    private static final String RES_REVIEW_USER_NAME = "username";
    private static final String RES_REVIEW_USER_DP_URL = "userimage";
    private static final String RES_REVIEW_USER_RATE = "rating";
    private static final String RES_REVIEW_DESCRIPTION = "review";

    /**
     * The description view and the link that expands or collapses it; onClick sets the link text
     * from the state after each toggle.
     */
    private ExpandableTextView mAppDescriptionETV;
    private TextView mReadMoreLessLinkTXT;
    private LinearLayout mScreenshotGalleryLL;
    private ImageView mWishListIMG;
    private ImageView mAppIconIMG;
    private TextView mAppNameTXT;
    private TextView mCategoryNameTXT;
    private TextView mRatingTXT;
    private TextView mInstallsTXT;
    private TextView mAndroidVersionTXT;
    private Toolbar mToolbar;
    /**
     * All four receivers are created and registered together in onSuccess, so onDestroy tests only
     * this one before unregistering the whole set.
     */
    ApkDownloadingReceiver mApkDownloadingReceiver = null;
    ApkDownloadFailedReceiver mApkDownloadFailedReceiver = null;
    ApkDownloadCompleteReceiver mApkDownloadCompleteReceiver = null;
    ApkInQueueReceiver mApkInQueueReceiver = null;
    /**
     * The install card and the status text are shown one at a time: downloadApk and the receivers
     * hide one whenever they show the other.
     */
    private  CardView mInstallButtonCARD;
    private String isApkFromServer = "0";
    private TextView mInstallStatusTXT;
    private CollapsingToolbarLayout mCollapsingToolbarLayout = null;

    /**
     * Static and public, so it outlives this instance and is overwritten by any instance's
     * successful load; areDetailsLoaded and the captured copy in downloadApk exist because of
     * that.
     */
    public static AppDetails mAppDetails;
    /**
     * Cleared and refilled during parsing, before setDataToAllViews attaches AllReviewsFragment; a
     * JSONException midway leaves only the reviews parsed so far.
     */
    public static ArrayList<Review> reviewsArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_details);

        String appId = getIntent().getStringExtra(Constants.COM_APP_ID);

        findViewIds();
        setListeners();

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views are looked up and listeners set before the request goes out, so the response
        // handlers always find these fields assigned.
        getAppDetails(appId);

    }

    /**
     * Caches every view used later; it must run before setListeners and before any response
     * handler touches these fields.
     */
    private void findViewIds() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);

        mAppDescriptionETV = (ExpandableTextView) findViewById(R.id.appDescriptionETV);
        mReadMoreLessLinkTXT = (TextView) findViewById(R.id.readMoreLesslinkTXT);
        mScreenshotGalleryLL = (LinearLayout) findViewById(R.id.screenshotGalleryLL);
        mWishListIMG = (ImageView) findViewById(R.id.wishListIMG);
        mAppIconIMG = (ImageView) findViewById(R.id.appIconIMG);
        mAppNameTXT = (TextView) findViewById(R.id.appNameTXT);
        mCategoryNameTXT = (TextView) findViewById(R.id.categoryNameTXT);
        mRatingTXT = (TextView) findViewById(R.id.ratingTXT);
        mInstallsTXT = (TextView) findViewById(R.id.installsTXT);
        mAndroidVersionTXT = (TextView) findViewById(R.id.androidVersionTXT);
        mInstallButtonCARD = (CardView) findViewById(R.id.installButtonCARD);
        mInstallStatusTXT = (TextView) findViewById(R.id.installStatusTXT);
    }

    private void setListeners() {
        mReadMoreLessLinkTXT.setOnClickListener(this);
        mWishListIMG.setOnClickListener(this);
        mInstallButtonCARD.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.readMoreLesslinkTXT: {
                mAppDescriptionETV.toggle();
                // The label is picked from isExpanded read after toggle, so it follows the new
                // state rather than the old one.
                mReadMoreLessLinkTXT.setText(mAppDescriptionETV.isExpanded() ? R.string.read_more : R.string.read_less);
                break;
            }
            case R.id.wishListIMG: {
                // Taps are ignored until the shared details match this screen's app id, so
                // getISFav below is never read from null or from another app.
                if (!areDetailsLoaded()) {
                    break;
                }
                // ISFav "0" means not wish-listed; any other value counts as wish-listed and leads
                // to removal.
                if (mAppDetails.getISFav().equals("0")) {
                    addAppToWishList();
                } else {
                    removeFromWishList();
                }
                break;
            }
            case R.id.installButtonCARD: {
                // The download writes to external storage, so without the permission only the
                // request is made, and downloadApk waits for onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(AppDetailsActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    PermissionUtils.requestPermission(AppDetailsActivity.this, Constants.READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, getResources()
                                    .getText(R.string.read_write_external_storage_permission_message)
                                    .toString(), true);
                } else {
                    downloadApk();
                }


                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and just closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the storage request code is handled; a denial leaves the install button as it was,
        // with no message.
        if (requestCode == Constants.READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadApk();
            }
        }
    }

    // mAppDetails is shared by every details screen, so it may still hold another app's details
    private boolean areDetailsLoaded() {
        // Example: this screen opens for id "5", and another details screen later loads "7"; back
        // here the comparison fails, so wish-list and install taps do nothing.
        return mAppDetails != null && getIntent().getStringExtra(Constants.COM_APP_ID).equals(mAppDetails.getId());
    }

    private void downloadApk()
    {
        // Both checks fail silently: no toast is shown when the details are stale or the network
        // is down.
        if (areDetailsLoaded() && Utils.isNetworkAvailable(this)) {
            if(mAppDetails.getIsApkFromServer().equals("1")) {
                // The button is hidden before the service starts; the receivers later set the
                // status text, or bring the button back on failure.
                mInstallButtonCARD.setVisibility(View.GONE);
                mInstallStatusTXT.setVisibility(View.VISIBLE);

                Intent intent = new Intent(this, DownloadApkService.class);
                intent.putExtra(Constants.COM_APP_ID, mAppDetails.getId());
                intent.putExtra(Constants.COM_APP_LINK, mAppDetails.getApkLink());
                intent.putExtra(Constants.COM_APK_FROM_SERVER, mAppDetails.getIsApkFromServer());
                intent.putExtra(Constants.COM_APP_NAME, mAppDetails.getAppname());
                startService(intent);
            }
            else if (mAppDetails.getIsApkFromServer().equals("0")) {
                mInstallButtonCARD.setVisibility(View.GONE);
                mInstallStatusTXT.setVisibility(View.VISIBLE);
                mInstallStatusTXT.setText(getResources().getString(R.string.preparing));

                // the link is not a direct apk, so let a WebView resolve it to the actual download url
                WebView webView = new WebView(this);
                // The WebView is never added to the layout; only its DownloadListener is used, and
                // it receives the url the page finally downloads from.
                webView.loadUrl(mAppDetails.getApkLink());
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // The link may resolve after another app's details were opened
                final AppDetails appDetails = mAppDetails;
                webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                        Intent intent = new Intent(AppDetailsActivity.this, DownloadApkService.class);
                        intent.putExtra(Constants.COM_APP_ID, appDetails.getId());
                        // Passes the resolved url instead of the stored apk link, while the id,
                        // name and source flag come from the captured copy.
                        intent.putExtra(Constants.COM_APP_LINK, url);
                        intent.putExtra(Constants.COM_APK_FROM_SERVER, appDetails.getIsApkFromServer());
                        intent.putExtra(Constants.COM_APP_NAME, appDetails.getAppname());
                        startService(intent);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receivers exist only after a successful load, so a screen closed before that, or after a
        // failure, has none to unregister.
        if (mApkDownloadingReceiver != null) {
            unregisterReceiver(mApkDownloadingReceiver);
            unregisterReceiver(mApkDownloadFailedReceiver);
            unregisterReceiver(mApkInQueueReceiver);
            unregisterReceiver(mApkDownloadCompleteReceiver);
        }
    }

    private void getAppDetails(String appId) {

        // Without a network only a toast is shown; no request is made and nothing retries, so the
        // views stay empty.
        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }


        final RequestParams params = new RequestParams();

        params.put(REQ_APP_ID, appId);
        params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));

        SignUpTask.getAppDetails(params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The progress dialog shown here is dismissed after parsing on success, or in
                // onFailure.
                Utils.showProgressDialog(AppDetailsActivity.this,
                        AppDetailsActivity.this.getResources().getString(R.string.app_details));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                Log.e("success", response.toString());

                // The shared field points at this new object before parsing starts, so it is
                // already replaced even if parsing throws later.
                mAppDetails = new AppDetails();

                try {
                    if (response.has(RES_RESULT_ARRAY)) {

                        JSONArray resultArray = response.getJSONArray(RES_RESULT_ARRAY);

                        // Each entry rewrites the same object and clears reviewsArray again, so
                        // with several entries only the last one's details and reviews remain.
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject resultObj = resultArray.getJSONObject(i);

                            mAppDetails.setISFav(resultObj.getString(RES_IS_FAV));
                            mAppDetails.setIsApkFromServer(resultObj.getString(RES_IS_APK_FROM_SERVER));
                            mAppDetails.setId(resultObj.getString(RES_APP_ID));
                            mAppDetails.setCatId(resultObj.getString(RES_APP_CATEGORY_ID));
                            mAppDetails.setCatName(resultObj.getString(RES_APP_CATEGORY_NAME));
                            mAppDetails.setAppname(resultObj.getString(RES_APP_NAME));
                            mAppDetails.setImage(resultObj.getString(RES_APP_LOGO_URL));
                            mAppDetails.setAppVideo(resultObj.getString(RES_APP_VIDEO_URL));

                            // Screenshots go into a local list, which is stored on the object
                            // after the reviews are parsed.
                            JSONArray jsonScreenshotArray = resultObj.getJSONArray(RES_SCREENSHOTS_ARRAY);
                            ArrayList<String> screenshotArray = new ArrayList<>();
                            for (int j = 0; j < jsonScreenshotArray.length(); j++) {
                                screenshotArray.add(jsonScreenshotArray.getString(j));
                            }
                            JSONArray jsonReviewsArray = resultObj.getJSONArray(RES_REVIEWS_ARRAY);
                            reviewsArray.clear();

                            for (int j = 0; j < jsonReviewsArray.length(); j++) {

                                JSONObject jsonObject = jsonReviewsArray.getJSONObject(j);
                                Review localReview = new Review();

                                localReview.setReviewid(jsonObject.getString(RES_REVIEW_ID));
                                localReview.setUserid(jsonObject.getString(RES_REVIEW_USER_ID));
                                localReview.setUsername(jsonObject.getString(RES_REVIEW_USER_NAME));
                                localReview.setUserimage(jsonObject.getString(RES_REVIEW_USER_DP_URL));
                                localReview.setReview(jsonObject.getString(RES_REVIEW_DESCRIPTION));
                                localReview.setRating(jsonObject.getString(RES_REVIEW_USER_RATE));

                                reviewsArray.add(localReview);
                            }

                            mAppDetails.setScreenshot(screenshotArray);
                            mAppDetails.setAppDescription(resultObj.getString(RES_APP_DESCRIPTION));
                            mAppDetails.setApkLink(resultObj.getString(RES_APK_URL));
                            mAppDetails.setVersion(resultObj.getString(RES_ANDROID_VERSION));
                            mAppDetails.setPrice(resultObj.getString(RES_APP_PRICE));
                            mAppDetails.setRank(resultObj.getString(RES_APP_RATE_RANK));
                            mAppDetails.setCount(resultObj.getString(RES_APP_TOTAL_RATE));
                            mAppDetails.setDownload(resultObj.getString(RES_APP_DOWNLOADS));
                            mAppDetails.setCreatedApp(resultObj.getString(RES_CREATED_APP));

                            Log.e("Response", mAppDetails.getApkLink());
                        }


                    }
                    // An absent or empty result array leaves the id null. Example: {"result":[]}
                    // skips the loop, throws here and is handled like a failed request.
                    if (mAppDetails.getId() == null) {
                        throw new JSONException("no app in the reply");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Incomplete details would fail the views below
                    onFailure(statusCode, headers, e, (JSONObject) null);
                    // Returning keeps the receivers unregistered and the views untouched, since
                    // onFailure has already finished the activity.
                    return;
                }

                Utils.dismissProgressDialog();


                // receiving apk download progress update intents
                mApkDownloadingReceiver = new ApkDownloadingReceiver();
                // Receivers are registered only now, so broadcasts for this app sent before the
                // details load are not received.
                IntentFilter intentFilterDownloadingReceiver = new IntentFilter(Constants.ACTION_DOWNLOADING_APK);
                registerReceiver(mApkDownloadingReceiver, intentFilterDownloadingReceiver);

                // receiving apk download failed intent
                mApkDownloadFailedReceiver = new ApkDownloadFailedReceiver();
                IntentFilter intentFilterFailedReceiver = new IntentFilter(Constants.ACTION_DOWNLOADING_APK_FAILED);
                registerReceiver(mApkDownloadFailedReceiver, intentFilterFailedReceiver);


                // receiving apk queue intent
                mApkInQueueReceiver = new ApkInQueueReceiver();
                IntentFilter intentFilterQueueReceiver = new IntentFilter(Constants.ACTION_QUEUEING_APK);
                registerReceiver(mApkInQueueReceiver, intentFilterQueueReceiver);


                // receiving apk download completed intent
                mApkDownloadCompleteReceiver = new ApkDownloadCompleteReceiver();
                IntentFilter intentFilterCompleteReceiver = new IntentFilter(Constants.ACTION_DOWNLOADING_APK_COMPLETE);
                registerReceiver(mApkDownloadCompleteReceiver, intentFilterCompleteReceiver);


                // Views are filled last, after the details are validated and the receivers are in
                // place.
                setDataToAllViews();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text replies are routed to the JSON failure handler, so every failure ends the
                // same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Log.e("fail", statusCode + "");
                Utils.dismissProgressDialog();
                // A failed details load closes the screen, then a server error toast is shown.
                finish();
                Toast.makeText(AppDetailsActivity.this, AppDetailsActivity.this.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server to wish-list the shared app; ISFav and the icon change only when the status
     * is 1.
     */
    private void addAppToWishList() {

        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        final RequestParams params = new RequestParams();

        params.put(REQ_APP_ID, mAppDetails.getId());
        params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));

        SignUpTask.addAppToWishList(params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                Utils.showProgressDialog(AppDetailsActivity.this,
                        AppDetailsActivity.this.getResources().getString(R.string.app_details));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                Log.e("success", response.toString());


                try {
                    // Status 0 shows the server message without changing state; any other status
                    // shows nothing, and a missing status is only logged.
                    if (response.getInt(RES_STATUS) == 0) {
                        Toast.makeText(AppDetailsActivity.this, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();

                    } else if (response.getInt(RES_STATUS) == 1) {
                        Toast.makeText(AppDetailsActivity.this, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();

                        mAppDetails.setISFav("1");
                        mWishListIMG.setImageResource(R.drawable.ic_wishlist_on);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Placed after the try, so the dialog closes whichever branch ran, including a
                // JSON error.
                Utils.dismissProgressDialog();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Log.e("fail", statusCode + "");
                Utils.dismissProgressDialog();
                Toast.makeText(AppDetailsActivity.this, AppDetailsActivity.this.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors addAppToWishList: on status 1 it sets ISFav back to "0" and switches the icon off.
     */
    private void removeFromWishList() {

        if (!Utils.isNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getText(R.string.warning_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        final RequestParams params = new RequestParams();

        params.put(REQ_APP_ID, mAppDetails.getId());
        params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));

        SignUpTask.removeAppFromWishList(params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                Utils.showProgressDialog(AppDetailsActivity.this,
                        AppDetailsActivity.this.getResources().getString(R.string.app_details));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                Log.e("success", response.toString());

                try {
                    if (response.getInt(RES_STATUS) == 0) {
                        Toast.makeText(AppDetailsActivity.this, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();

                    } else if (response.getInt(RES_STATUS) == 1) {
                        Toast.makeText(AppDetailsActivity.this, response.getString(RES_MSG), Toast.LENGTH_SHORT).show();

                        mAppDetails.setISFav("0");
                        mWishListIMG.setImageResource(R.drawable.ic_wishlist_off);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Utils.dismissProgressDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Log.e("fail", statusCode + "");
                Utils.dismissProgressDialog();
                Toast.makeText(AppDetailsActivity.this, AppDetailsActivity.this.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setDataToAllViews() {

        // Reads only from the shared mAppDetails, so it must run after onSuccess has parsed and
        // checked it.
        mToolbar.setTitle(mAppDetails.getAppname());

        mAppDescriptionETV.setText(mAppDetails.getAppDescription());

        Glide.with(this).load(mAppDetails.getImage()).crossFade().into(mAppIconIMG);
        mAppNameTXT.setText(mAppDetails.getAppname());
        mCategoryNameTXT.setText(mAppDetails.getCatName());
        // Rank and downloads are shown as the raw server strings, with no formatting.
        mRatingTXT.setText(mAppDetails.getRank());
        mInstallsTXT.setText(mAppDetails.getDownload());
        mAndroidVersionTXT.setText(mAppDetails.getVersion());
        // The first icon follows the same "0" rule that onClick uses to choose between add and
        // remove.
        if (mAppDetails.getISFav().equals("0")) {
            mWishListIMG.setImageResource(R.drawable.ic_wishlist_off);
        } else {
            mWishListIMG.setImageResource(R.drawable.ic_wishlist_on);
        }

        addScreenshot();

        // Reviews are shown by AllReviewsFragment placed into reviewFL, and reviewsArray is
        // already filled by this point.
        Utils.navigateToFragment(this, new AllReviewsFragment(), R.id.reviewFL);

    }

    private void addScreenshot() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Each screenshot is half the screen height; on a display 1920 pixels tall that is 960
        // pixels, with the width taken from the image.
        int height = displaymetrics.heightPixels;

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height / 2);

        ArrayList<String> screenshotArray = mAppDetails.getScreenshot();
        // Each screenshot is followed by a 5 pixel divider, so n screenshots add 2n children and
        // the last child is a divider; views are only ever added, once per successful load.
        for (int i = 0; i < screenshotArray.size(); i++) {
            ScreenshotView imageView = new ScreenshotView(this);
            imageView.setLayoutParams(imageLayoutParams);
            Glide.with(this).load(screenshotArray.get(i)).crossFade().into(imageView);
            mScreenshotGalleryLL.addView(imageView);

            LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(5,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            View dividerView = new View(this);
            dividerView.setLayoutParams(dividerLayoutParams);
            mScreenshotGalleryLL.addView(dividerView);
        }
    }


    /**
     * Turns progress broadcasts from DownloadApkService into the downloading text, filling the
     * percentage string into the format resource.
     */
    public class ApkDownloadingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String appId = intent.getStringExtra(Constants.COM_APP_ID);
            String downloadPercentage = intent.getStringExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE);

            // The id is compared with the shared details id, so only broadcasts for the app that
            // some details screen loaded last change these views.
            if (appId.equals(mAppDetails.getId())) {
                mInstallButtonCARD.setVisibility(View.GONE);
                mInstallStatusTXT.setVisibility(View.VISIBLE);
                mInstallStatusTXT.setText(String.format(getResources().getString(R.string.downloading), downloadPercentage));
            }
        }
    }

    /**
     * On failure the status text is hidden and the install button shown again, so the user can tap
     * it to retry.
     */
    public class ApkDownloadFailedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String appId = intent.getStringExtra(Constants.COM_APP_ID);

            if (appId.equals(mAppDetails.getId())) {
                mInstallStatusTXT.setVisibility(View.GONE);
                mInstallButtonCARD.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ignores the intent's extras and scans the service's static queue instead; if this app is
     * anywhere in it, the queue text is shown.
     */
    public class ApkInQueueReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            for (QueueData e : DownloadApkService.downloadQueue) {
                if (e.getAppId().equals(mAppDetails.getId())) {
                    mInstallButtonCARD.setVisibility(View.GONE);
                    mInstallStatusTXT.setVisibility(View.VISIBLE);
                    mInstallStatusTXT.setText(getResources().getString(R.string.queue));
                }
            }
        }
    }

    /**
     * After a finished download the install button stays hidden and the downloaded text is shown.
     */
    public class ApkDownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String appId = intent.getStringExtra(Constants.COM_APP_ID);

            if (appId.equals(mAppDetails.getId())) {
                mInstallButtonCARD.setVisibility(View.GONE);
                mInstallStatusTXT.setVisibility(View.VISIBLE);
                mInstallStatusTXT.setText(getResources().getString(R.string.downloaded));
            }
        }
    }
}
