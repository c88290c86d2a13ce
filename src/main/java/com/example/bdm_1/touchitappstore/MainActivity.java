/*
 * Main screen of the app store, with a navigation drawer, a horizontal row of filters, a search
 * action and a category pop-up, all sharing one results list. Each list request goes through
 * SignUpTask with a JsonHttpResponseHandler that shows a blocking progress dialog in onStart and
 * parses the JSON into AllApps objects in allAppsArrayList. A new adapter is then built over that
 * same list. Paging state (previousTotal, mTopRvPosition, lastCategoryId, lastSearchTerm,
 * isRemainingApps) is written by the fetch callbacks and read by the feed adapter's load-more
 * hook. Broadcast receivers are registered in onCreate only when the network is up and are
 * unregistered in onDestroy; they mark apps in the current adapters as downloading, finished or
 * uninstalled.
 */
package com.example.bdm_1.touchitappstore;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bdm_1.touchitappstore.adapters.AppsListAdapter;
import com.example.bdm_1.touchitappstore.adapters.CategoryGridAdapter;
import com.example.bdm_1.touchitappstore.adapters.InstalledAppsAdapter;
import com.example.bdm_1.touchitappstore.adapters.TopRecyclerAdapter;
import com.example.bdm_1.touchitappstore.adapters.WishListAppsListAdapter;
import com.example.bdm_1.touchitappstore.api_asynctask.AllApps;
import com.example.bdm_1.touchitappstore.api_asynctask.Category;
import com.example.bdm_1.touchitappstore.api_asynctask.SignUpTask;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.custom_listeners.ClickListener;
import com.example.bdm_1.touchitappstore.custom_listeners.RecyclerTouchListener;
import com.example.bdm_1.touchitappstore.services.DownloadApkService;
import com.example.bdm_1.touchitappstore.utils.CategoryItemDecoration;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.example.bdm_1.touchitappstore.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer item listener and its own click listener, so drawer selections
 * arrive in onNavigationItemSelected and the header user name click arrives in onClick.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**                                              UI COMPONENTS                                                     **/

//    To set the custom toolbar
    Toolbar toolbar;

//    CoordinatorLayout in activity_main.xml
    CoordinatorLayout mMainCOL;

//    The popUp menu that will be displayed after selecting the TOP Categories Option
    PopupWindow categoryPopup;

//    The top Recycler whose items filter the apps; one item displays the pop up menu
    RecyclerView mTopRV;

    /**
     * The one results list on screen, reused by the featured, wishlist and installed views; each
     * show method swaps in its own layout manager and adapter.
     */
    RecyclerView mAppsRV;

//    As an action in the menu, to search among all apps
    SearchView searchView;

//    Subscribers of a downloaded app
    ApkDownloadingReceiver mApkDownloadingReceiver;
    ApkDownloadingFailedReceiver mApkDownloadingFailedReceiver;
    /**
     * Setting this to null matches the default for the other receiver fields; all five stay null
     * when the device was offline in onCreate, and onDestroy's null checks depend on that.
     */
    ApkDownloadCompleteReceiver mApkDownloadCompleteReceiver=null;
    ApkUninstalledReceiver mApkUninstalledReceiver;
    ApkInQueueReceiver mApkInQueueReceiver;

/**                                              LIFE TIME DATA                                                     **/

//    view of the popup menu
    View view;

//    the number of apps loaded before the current page, and the item position in the top recycler view
    private int previousTotal = 0;
    /**
     * Position value of the last featured request that succeeded: 0 to 3 for the top filters, 4
     * for a category pick and 5 for a search; load-more reads it to rebuild the same kind of
     * request.
     */
    private int mTopRvPosition = 0;

    /**
     * Set when a category is tapped, before the request runs, and sent again as the category id
     * whenever load-more runs with mTopRvPosition at 4.
     */
    private String lastCategoryId=null;
    /**
     * Set on search submit and sent again as the search term whenever load-more runs with
     * mTopRvPosition at 5.
     */
    private String lastSearchTerm=null;
    /**
     * Copied from the remain_status value (1 gives true, any other integer gives false) and left
     * unchanged when a response lacks that key; load-more does nothing while it is false.
     */
    private boolean isRemainingApps=false;

    /**
     * Only one reference is held, so dismissProgressDialog can close only the dialog created most
     * recently.
     */
    private ProgressDialog progressDialog = null;
//    All categories received from server
    private ArrayList<Category>allCategories=new ArrayList<Category>();

//    All apps, ishtraki, wishList, allCategories
    private ArrayList<AllApps> allAppsArrayList=new ArrayList<AllApps>();

/**                                              SERVER KEYS                                              **/

//    User id, for authenticating user with every request
    private static final String REQ_USER_ID="userid";

//    Limit the number of apps per feed
    private static final String REQ_APPS_LIMIT="limit";

//    Category id to filter the apps
    private static final String REQ_CATEGORY_ID="id";

//    Search term for apps
    private static final String REQ_SEARCH_TERM="search";

//    Response keys for category
    private static final String RES_CATEGORY_ARRAY="Category";
    /**
     * Keys read from each element of the Category array; a missing key throws a JSONException in
     * the parse loop.
     */
    private static final String RES_CATEGORY_ID="id";
    private static final String RES_CATEGORY_NAME="name";
    private static final String RES_CATEGORY_DESCRIPTION="description";

//    Response keys for apps
    private static final String RES_RESULT_ARRAY="result";

    /**
     * Keys read from each app element; the favourite and installed keys contain a space and must
     * match the server exactly.
     */
    private static final String RES_APP_ID="id";
    private static final String RES_APP_CATEGORY_NAME="cat_name";
    private static final String RES_APP_NAME="appname";
    private static final String RES_APP_LOGO_URL="image";
    /**
     * Read only by the installed apps parser, which is the only list whose entries get a package
     * name.
     */
    private static final String RES_APP_PACKAGE_NAME="package_name";
    private static final String RES_ANDROID_VERSION="version";
    private static final String RES_APP_RATE_RANK="rank";
    private static final String RES_APP_DOWNLOADS="download";
    private static final String RES_CREATED_APP="created_app";
    private static final String RES_IS_FAV="IS Fav";
    private static final String RES_IS_APP_INSTALLED="IS Installed";
    /**
     * Integer flag in a feed response; the value 1 means more pages exist.
     */
    private static final String RES_IS_REMAIN_APPS="remain_status";

    /**
     * Built again on every featured fetch that succeeds; it stays pointing at the last featured
     * adapter while the wishlist or installed list is on screen, and it is null until the first
     * feed loads.
     */
    AppsListAdapter appsListAdapter;

    /**
     * Set only by showInstalledApps; the uninstall receiver acts on it only when it is non-null.
     */
    InstalledAppsAdapter installedAppsAdapter=null;

    /**
     * Kept as a field so a successful featured fetch can mark the App Store drawer item as
     * checked.
     */
    NavigationView navigationView=null;

    /**
     * Replaced on every initCategoryPopup call, since each call inflates a new pop-up view.
     */
    RecyclerView categoriesRV;

     /**
      * Labels for the horizontal filter row, read from a resource array; the item at position 4
      * opens the category pop-up instead of loading a feed.
      */
     ArrayList<String>topCategories;

    /**
     * Order matters: the toolbar must be the action bar before the drawer toggle is bound to it,
     * and categoryPopup must exist before the filter row can call isShowing on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests made here pass previousTotal, which is still 0, so the first feed starts from
        // the beginning.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

//        Init the main screen PopUpMenu
         categoryPopup=new PopupWindow( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same drawer id is looked up again in onBackPressed and onNavigationItemSelected; it
        // is not kept in a field.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

//        Main Screen Root CoordinatorLayout
        mMainCOL=(CoordinatorLayout)findViewById(R.id.mainCOL);

//       Init the NavigationView
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

//        Select the AppStore option at first
        navigationView.getMenu().getItem(0).setChecked(true);

//       ------------------------Change UserName in---------------------------------------
          View header=navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView userName=(TextView)header.findViewById(R.id.usernameTXT);
        // Shows the placeholder text when no user name is stored in the preferences.
        userName.setText(PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_NAME,"USER NAME"));
        userName.setOnClickListener(this);
//        ---------------------------------------------------------------------------------

//        Init the top categories Recycler View
        showTopCategories();


//        Check internet connection
        if (!Utils.isNetworkAvailable(this)){
            // When offline, only this toast is shown: no feed is requested and no receiver is
            // registered, so the receiver fields stay null.
            Toast.makeText(this,getResources().getText(R.string.warning_no_internet),Toast.LENGTH_SHORT).show();
        }
        else {
//            Download the app feed
            RequestParams params=new RequestParams();
            // Every request sends the stored user id; if none is stored, the fallback text is sent
            // unchanged.
            params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));
            // previousTotal is still 0 here, so the first page is requested from the beginning.
            params.put(REQ_APPS_LIMIT,previousTotal);
            // Emptied before the first fetch; the success handler clears it again only when the
            // response has a result array.
            allAppsArrayList.clear();
            // Position 0 is the first filter in the top row and is recorded as mTopRvPosition when
            // the call succeeds.
            getFeaturedApps(0, params, getResources().getText(R.string.all_apps).toString());

//        ----------------------------------------------------------------------------

//        Subscriber to receive intents from the download service
            mApkDownloadingReceiver = new ApkDownloadingReceiver();

            IntentFilter intentFilter = new IntentFilter(
                    Constants.ACTION_DOWNLOADING_APK);

            // Each receiver runs on the main thread, so it may update adapters directly; each
            // registration here has a matching unregister in onDestroy.
            registerReceiver(mApkDownloadingReceiver, intentFilter);


//        ----------------------------------------------------------------------------

//        Subscriber to receive intents from the download service
            mApkDownloadingFailedReceiver = new ApkDownloadingFailedReceiver();

            IntentFilter intentFilterFailed = new IntentFilter(
                    Constants.ACTION_DOWNLOADING_APK_FAILED);

            // A failed download clears the downloading mark for that app id.
            registerReceiver(mApkDownloadingFailedReceiver, intentFilterFailed);


//        ----------------------------------------------------------------------------

//        Subscriber to receive intents from the download service
            mApkDownloadCompleteReceiver = new ApkDownloadCompleteReceiver();

            IntentFilter intentFilterCompleteReceiver = new IntentFilter(
                    Constants.ACTION_DOWNLOADING_APK_COMPLETE);

            // A finished download also clears the downloading mark, the same way a failure does.
            registerReceiver(mApkDownloadCompleteReceiver, intentFilterCompleteReceiver);

//        ----------------------------------------------------------------------------

//        Subscriber to receive intents when an apk is uninstalled
            mApkUninstalledReceiver = new ApkUninstalledReceiver();

            IntentFilter intentFilterUnInstallReceiver = new IntentFilter(
                    Constants.ACTION_APK_UNINSTALLED);

            // Uninstall broadcasts carry a package name, not an app id.
            registerReceiver(mApkUninstalledReceiver, intentFilterUnInstallReceiver);

//        ----------------------------------------------------------------------------

//        Subscriber to receive intents when apks are queued
            mApkInQueueReceiver = new ApkInQueueReceiver();

            IntentFilter intentFilterQueueReceiver = new IntentFilter(
                    Constants.ACTION_QUEUEING_APK);

            // Queue broadcasts carry no app id; the receiver reads the download service's queue
            // instead.
            registerReceiver(mApkInQueueReceiver, intentFilterQueueReceiver);

//        ----------------------------------------------------------------------------
        }


    }

    /**
     * Only the user name in the drawer header is registered with this listener; clicks on any
     * other view id fall through the switch and do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.usernameTXT:
//                Open the user details screen
                Intent intent=new Intent(this,UserDetailsActivity.class);
                startActivity(intent);
                break;
        }

    }

    /**
     * A pop-up still showing when the activity is destroyed would leak its window, so it is
     * dismissed first.
     */
    @Override
    protected void onDestroy() {
        if (categoryPopup!=null && categoryPopup.isShowing()){
            categoryPopup.dismiss();
        }
        // A dialog still showing would leak its window
        dismissProgressDialog();
//        Receivers are only registered when the network was available at start
        if (mApkDownloadingReceiver!=null) {
            unregisterReceiver(mApkDownloadingReceiver);
        }
        if (mApkDownloadingFailedReceiver!=null) {
            unregisterReceiver(mApkDownloadingFailedReceiver);
        }
        if (mApkDownloadCompleteReceiver!=null) {
            unregisterReceiver(mApkDownloadCompleteReceiver);
        }
        if (mApkUninstalledReceiver!=null) {
            unregisterReceiver(mApkUninstalledReceiver);
        }
        if (mApkInQueueReceiver!=null) {
            unregisterReceiver(mApkInQueueReceiver);
        }
        super.onDestroy();
    }

    /**
     * Back closes an open drawer first; the activity's normal back handling runs only when the
     * drawer is closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



    /**
     * invalidateOptionsMenu runs this again after every successful fetch, so a new SearchView gets
     * a new listener each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);

//        Fetch the SearchView in to Menu
        MenuItem menuItem=menu.findItem(R.id.action_search);
        // The menu item's action view must be the support SearchView, or this cast throws a
        // ClassCastException.
        searchView= (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
//                Hide the keyboard as search event is fired
                Utils.hideSoftKeyboard(MainActivity.this,searchView);
                searchView.clearFocus();

                RequestParams params=new RequestParams();
                params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));
                params.put(REQ_SEARCH_TERM,s);
                // A new search always starts from offset 0.
                params.put(REQ_APPS_LIMIT,0);
                // Stored before the request so that load-more can repeat the term; it is kept even
                // if the request fails.
                lastSearchTerm=s;

                // Position 5 marks the result as a search, which load-more uses to add the search
                // term again.
                getFeaturedApps(5, params, getResources().getText(R.string.all_apps).toString());

                // Returning false lets the SearchView also run its own default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // App Store loads the first filter's feed from offset 0 again, which also makes a new feed
        // adapter.
        if (id == R.id.nav_app_store) {

            RequestParams params=new RequestParams();
            params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));
            params.put(REQ_APPS_LIMIT,0);
            getFeaturedApps(0, params, getResources().getText(R.string.all_apps).toString());

        } else if (id == R.id.nav_installed_apps) {
//            GO to installedApps Again

            previousTotal=0;

            RequestParams params=new RequestParams();
            params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));

            // The installed request sends only the user id, with no offset, so the whole list
            // comes back in one response.
            getInstalledApps(params, getResources().getText(R.string.all_apps).toString());


        } else if (id == R.id.nav_my_wishlist) {

//            GO to Wishlist Again

            previousTotal=0;

            RequestParams params=new RequestParams();
            params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));

            // The wishlist request also sends only the user id and has no load-more.
            getWishListApps(params, getResources().getText(R.string.all_apps).toString());


        } else if (id == R.id.nav_logout) {
            // Logout clears all stored preferences and closes the activity; the drawer is still
            // closed below, and true is returned.
            PreferenceHelper.clearPreference();
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected in the drawer.
        return true;
    }

    /**
     * Builds a new pop-up view each call, with a three-column grid over allCategories, and shows
     * it under the toolbar. Call it only after categories have loaded; otherwise the grid is
     * empty.
     */
    public void initCategoryPopup(){
        view=LayoutInflater.from(this).inflate(R.layout.category_pop_up,null);
        categoriesRV=(RecyclerView)view.findViewById(R.id.categoryRV);
        // The adapter wraps the shared list, so the grid shows whatever allCategories holds at
        // this moment.
        RecyclerView.Adapter mAdapter=new CategoryGridAdapter(allCategories);
        RecyclerView.LayoutManager mLayoutManager=new GridLayoutManager(getApplicationContext(),3);
        // The decoration is added to a freshly inflated RecyclerView each time, so decorations
        // never pile up.
        categoriesRV.addItemDecoration(new CategoryItemDecoration());
        categoriesRV.setLayoutManager(mLayoutManager);
        categoriesRV.setAdapter(mAdapter);

        categoriesRV.addOnItemTouchListener(new RecyclerTouchListener(this, categoriesRV, new ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                          // The pop-up closes before the request, so the progress dialog is not
                          // shown under it.
                          categoryPopup.dismiss();

                        RequestParams params=new RequestParams();
                        params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));
                        params.put(REQ_CATEGORY_ID,allCategories.get(position).getId() );
                        params.put(REQ_APPS_LIMIT,0);
                        // The grid position indexes allCategories directly, which holds only while
                        // the adapter shows that list in the same order.
                        lastCategoryId= allCategories.get(position).getId();
                        // Position 4 is what load-more later matches to resend lastCategoryId.
                        getFeaturedApps( 4, params, getResources().getText(R.string.all_apps).toString());

                    }

        @Override
        public void onLongClick(View view, int position) {

        }
        }));

        // Outside touches reach the pop-up only when it is outside-touchable; a transparent
        // background lets it receive them and be dismissed.
        categoryPopup.setOutsideTouchable(true);
        categoryPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        categoryPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean isOutSideTouched=false;
                // ACTION_OUTSIDE dismisses the pop-up and consumes the event; every other event
                // returns false so the grid handles it.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    categoryPopup.dismiss();
                    isOutSideTouched=true;
                }
                return isOutSideTouched;
            }
        });

        // The new view replaces the old content, then the pop-up opens anchored below the toolbar.
        categoryPopup.setContentView(view);
        categoryPopup.showAsDropDown(toolbar);
    }

    /**
     * Each call creates a new dialog and replaces the stored reference. It is not cancelable, so
     * it stays until a response or failure handler, or onDestroy, closes it.
     */
    public void showProgressDialog(String msg){

        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Does nothing when no dialog has been created or the current one is already closed.
     */
    public void dismissProgressDialog(){
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Called only while allCategories is empty; a successful parse appends the categories and
     * opens the pop-up.
     */
    private void getAllCategories(){
        // The categories request is sent with null parameters, so no user id goes with it.
        SignUpTask.getCategories(null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showProgressDialog(getResources().getString(R.string.categories));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                try {
                    // When the response has no Category array, nothing is added and the pop-up
                    // opens empty; the next tap then finds the list empty and fetches again.
                    if(response.has(RES_CATEGORY_ARRAY)){
                       JSONArray categories= response.getJSONArray(RES_CATEGORY_ARRAY);
                        for (int i=0;i<categories.length();i++){
                            JSONObject categoryObject=categories.getJSONObject(i);
                            Category category=new Category();
                            category.setId(categoryObject.getString(RES_CATEGORY_ID));
                            category.setName(categoryObject.getString(RES_CATEGORY_NAME));
                            category.setDescription(categoryObject.getString(RES_CATEGORY_DESCRIPTION));

//                            Fill array
                            allCategories.add(category);
                        }
                    }

                    dismissProgressDialog();

//                    Show the categories
                    initCategoryPopup();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A partial list would be shown from then on and never fetched again
                    allCategories.clear();
                    // Sends the parse error to the JSON failure handler, which dismisses the
                    // dialog and shows the server error toast.
                    onFailure(statusCode, headers, e, (JSONObject) null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The plain-text failure is passed to the JSON variant so both failure kinds are
                // handled the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("fail", ""+statusCode);
                dismissProgressDialog();
                Toast.makeText(MainActivity.this,getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Sets up the horizontal filter row; a tap on position 4 toggles the category pop-up and a tap
     * on any other position loads that filter's feed.
     */
    private void showTopCategories(){

        mTopRV=(RecyclerView)findViewById(R.id.topRV);
        // The resource array is copied into an ArrayList because Arrays.asList gives a fixed-size
        // list.
        topCategories=new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.top_recycler_items)));
        RecyclerView.Adapter mAdapter = new TopRecyclerAdapter(topCategories);
        LinearLayoutManager hLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTopRV.setLayoutManager(hLayoutManager);
        mTopRV.setAdapter(mAdapter);
        mTopRV.addOnItemTouchListener(new RecyclerTouchListener(this, mTopRV, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

               // Position 4 never triggers a fetch from this row; category requests use 4 only
               // after a category is picked in the pop-up.
               if(position==4){
//                   check internet connection
                   if(! Utils.isNetworkAvailable(MainActivity.this)){
                       Toast.makeText(MainActivity.this,getResources().getText(R.string.warning_no_internet),Toast.LENGTH_SHORT).show();

                   }
                   else if (allCategories.size()==0){
                       getAllCategories();
                   }
                   else if (categoryPopup.isShowing()){
                       categoryPopup.dismiss();
                   }
                   else {
                       initCategoryPopup();
                   }

               }
               else {
//                   fetch corresponding category apps
                   RequestParams params=new RequestParams();
                   params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));
                   params.put(REQ_APPS_LIMIT,0);
                   // The tapped position is passed through as the request's position and, on
                   // success, becomes mTopRvPosition.
                   getFeaturedApps(position,params,getResources().getText(R.string.all_apps).toString());
               }

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));



    }

//    method to download Apps of a specific category
private void getFeaturedApps(final int position, final RequestParams params, final String progressMessage){

    // When offline, no request is made; the Snackbar's retry action calls this method again with
    // the same params object and message.
    if(! Utils.isNetworkAvailable(this)){

        Snackbar snackbar = Snackbar
                .make(mMainCOL, getResources().getText(R.string.warning_no_internet), Snackbar.LENGTH_LONG)
                .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFeaturedApps(position,params,progressMessage);
                    }
                });

        snackbar.show();

    }else {
        // Replaces the featured list on success; previousTotal, mTopRvPosition and the drawer
        // check are updated only when parsing succeeds.
        SignUpTask.getFeaturedApps(position, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showProgressDialog(progressMessage);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("success", "success");
                try {
                    if (response.has(RES_RESULT_ARRAY)) {
                       // The list is emptied only when a result array is present; otherwise the
                       // old entries stay and are shown again by the new adapter.
                       allAppsArrayList.clear();

//                        If containing feed

                        JSONArray results = response.getJSONArray(RES_RESULT_ARRAY);

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject resultObject = results.getJSONObject(i);

                            AllApps allApps=new AllApps();
                            // Every feed entry starts as not downloading; downloads still running
                            // show again only after later broadcasts call addDownloadingFlag.
                            allApps.setIsDownloading("0");
                            allApps.setISFav(resultObject.getString(RES_IS_FAV));
                            allApps.setId(resultObject.getString(RES_APP_ID));
                            allApps.setCatName(resultObject.getString(RES_APP_CATEGORY_NAME));
                            allApps.setAppname(resultObject.getString(RES_APP_NAME));
                            allApps.setImage(resultObject.getString(RES_APP_LOGO_URL));
                            allApps.setVersion(resultObject.getString(RES_ANDROID_VERSION));
                            allApps.setRank(resultObject.getString(RES_APP_RATE_RANK));
                            allApps.setDownload(resultObject.getString(RES_APP_DOWNLOADS));
                            allApps.setCreatedApp(resultObject.getString(RES_CREATED_APP));

                            allAppsArrayList.add(allApps);

                        }

                    }

                    // When the key is absent, isRemainingApps keeps its value from the previous
                    // response.
                    if(response.has(RES_IS_REMAIN_APPS)){
                        if(response.getInt(RES_IS_REMAIN_APPS)==1){
//                            There are more apps and load more should be triggered
                            isRemainingApps=true;
                        }
                        else {
                            isRemainingApps=false;
                        }
                    }




                    // The App Store drawer item is checked even when the fetch came from a search
                    // or a category.
                    navigationView.setCheckedItem(R.id.nav_app_store);
                    // A new first page starts at offset 0, so any later load-more counts from the
                    // new list's size.
                    previousTotal=0;
                    // Recorded only here, after success, so a failed fetch leaves load-more tied
                    // to the previous feed.
                    mTopRvPosition=position;
                    dismissProgressDialog();
                    // Rebuilds the options menu, which runs onCreateOptionsMenu again.
                    invalidateOptionsMenu();

                    // A new adapter over the same list replaces the old one, so the old adapter's
                    // downloading marks are dropped.
                    showFeaturedApps();

                } catch (JSONException e) {
                    // On a parse error only the dialog is closed; no message or retry is offered,
                    // and the list may be partly refilled while the old adapter is still attached.
                    e.printStackTrace();
                    dismissProgressDialog();
                }

            }

            // The library calls this variant when the failure body is plain text rather than JSON;
            // it shows a longer message and a retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.e("fail", "" + statusCode);
                dismissProgressDialog();
                // The duration is given directly as 10000 milliseconds instead of a LENGTH
                // constant, to leave more time to read the longer message.
                Snackbar snackbar = Snackbar
                        .make(mMainCOL, getResources().getText(R.string.server_error_new), 10000)
                        .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getFeaturedApps(position, params, progressMessage);
                            }
                        });

//                Allow the longer error message to be shown completely
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(4);
                snackbar.show();
            }

            // The JSON failure variant shows the shorter server error message with the standard
            // long duration and the same retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("fail", "" + statusCode);
                dismissProgressDialog();
                Snackbar snackbar = Snackbar
                        .make(mMainCOL, getResources().getText(R.string.server_error), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getFeaturedApps(position, params, progressMessage);
                            }
                        });

                snackbar.show();

            }
        });


    }

}

//    Show all fetched apps in a grid
private void showFeaturedApps(){

    // The grid's column count comes from the apps_in_row integer resource, and the adapter
    // overrides loadMoreItems to request the next page.
    mAppsRV=(RecyclerView)findViewById(R.id.appsRV);
    appsListAdapter=new AppsListAdapter(this,allAppsArrayList){
        @Override
        public void loadMoreItems() {

            // Nothing is requested once the server has said no apps remain.
            if(isRemainingApps){
                // The offset is the number of rows already shown; with 20 items loaded, the
                // request sends 20 and the later insert starts at row 20.
                previousTotal=appsListAdapter.getItemCount();

                RequestParams params=new RequestParams();
                params.put(REQ_USER_ID,PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID,"USER ID"));
                params.put(REQ_APPS_LIMIT,previousTotal);


                // Cases 0 to 3 and default make the same call; only 4 adds the stored category id
                // and only 5 adds the stored search term, so each page repeats the first page's
                // filter.
                switch (mTopRvPosition){
                    case 0:
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                    case 1:
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                    case 2:
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                    case 3:
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                    case 4:
                        params.put(REQ_CATEGORY_ID,lastCategoryId);
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                    case 5:
                        params.put(REQ_SEARCH_TERM,lastSearchTerm);
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                    default:
                        loadMoreApps(mTopRvPosition,params,getResources().getText(R.string.all_apps).toString());
                        break;
                }

                // Logs the item count before the new page arrives.
                Log.e("Page:",""+appsListAdapter.getItemCount());
            }

        }
    };

    RecyclerView.LayoutManager manager=new GridLayoutManager(this,getResources().getInteger(R.integer.apps_in_row));
    mAppsRV.setLayoutManager(manager);
    mAppsRV.setAdapter(appsListAdapter);
}

    /**
     * Appends the next page to allAppsArrayList and notifies the adapter of the new rows only. It
     * leaves previousTotal and mTopRvPosition unchanged, so a retry sends the same offset.
     */
    private void loadMoreApps(final int position, final RequestParams params, final String progressMessage){

        if(! Utils.isNetworkAvailable(this)){

            Snackbar snackbar = Snackbar
                    .make(mMainCOL, getResources().getText(R.string.warning_no_internet), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The retry reuses the same params, so it asks for the same offset
                            // again.
                            loadMoreApps(position,params,progressMessage);
                        }
                    });

            snackbar.show();

        }else {
            SignUpTask.getFeaturedApps(position, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    showProgressDialog(progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    try {
                        // Entries are appended without clearing, because the existing rows are
                        // already bound to the adapter.
                        if (response.has(RES_RESULT_ARRAY)) {

//                        If containing feed

                            JSONArray results = response.getJSONArray(RES_RESULT_ARRAY);

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject resultObject = results.getJSONObject(i);

                                AllApps allApps = new AllApps();
                                allApps.setIsDownloading("0");
                                allApps.setISFav(resultObject.getString(RES_IS_FAV));
                                allApps.setId(resultObject.getString(RES_APP_ID));
                                allApps.setCatName(resultObject.getString(RES_APP_CATEGORY_NAME));
                                allApps.setAppname(resultObject.getString(RES_APP_NAME));
                                allApps.setImage(resultObject.getString(RES_APP_LOGO_URL));
                                allApps.setVersion(resultObject.getString(RES_ANDROID_VERSION));
                                allApps.setRank(resultObject.getString(RES_APP_RATE_RANK));
                                allApps.setDownload(resultObject.getString(RES_APP_DOWNLOADS));
                                allApps.setCreatedApp(resultObject.getString(RES_CREATED_APP));

                                allAppsArrayList.add(allApps);

                            }

                        }
                        // The last page's remain_status of 0 sets isRemainingApps to false, which
                        // stops further load-more requests.
                        if(response.has(RES_IS_REMAIN_APPS)){
                            if(response.getInt(RES_IS_REMAIN_APPS)==1){
//                            There are more apps and load more should be triggered
                                isRemainingApps=true;
                            }
                            else {
                                isRemainingApps=false;
                            }
                        }



                        dismissProgressDialog();
                        invalidateOptionsMenu();
                        // The inserted range runs from the old count to the new size; with
                        // previousTotal 20 and 32 entries now, rows 20 to 31 (a count of 12) are
                        // inserted, and an empty page inserts nothing.
                        appsListAdapter.notifyItemRangeInserted(previousTotal,allAppsArrayList.size()-previousTotal);

                    } catch (JSONException e) {
                        // If parsing fails partway, the entries already appended stay in the list
                        // but the adapter is not notified of them.
                        e.printStackTrace();
                        dismissProgressDialog();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Plain-text failures are passed to the JSON variant, so both failure kinds
                    // show the same Snackbar.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("fail", "" + statusCode);
                    dismissProgressDialog();

                    Snackbar snackbar = Snackbar
                            .make(mMainCOL, getResources().getText(R.string.server_error), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadMoreApps(position,params,progressMessage);
                                }
                            });

                    snackbar.show();

                }
            });


        }

    }


    /**
     * Replaces the shared list with the wishlist and shows it as a vertical list through
     * WishListAppsListAdapter; the request sends only the user id.
     */
    private void getWishListApps(final RequestParams params, final String progressMessage){

        if(! Utils.isNetworkAvailable(this)){

            Snackbar snackbar = Snackbar
                    .make(mMainCOL, getResources().getText(R.string.warning_no_internet), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getWishListApps(params, progressMessage);
                        }
                    });

            snackbar.show();

        }
        else {

            // On success the dialog is closed, the menu is rebuilt and the wishlist adapter is
            // attached; appsListAdapter is not changed.
            SignUpTask.getWishListApps(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    showProgressDialog(progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    try {
                        if (response.has(RES_RESULT_ARRAY)) {
                            // As in the other fetches, the list is cleared only when a result
                            // array is present.
                            allAppsArrayList.clear();

//                        If containing feed

                            JSONArray results = response.getJSONArray(RES_RESULT_ARRAY);

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject resultObject = results.getJSONObject(i);

                                AllApps allApps = new AllApps();

                                // Wishlist entries get the installed flag instead of the favourite
                                // and downloading values used by the featured feed.
                                allApps.setISInstalled(resultObject.getString(RES_IS_APP_INSTALLED));
                                allApps.setId(resultObject.getString(RES_APP_ID));
                                allApps.setCatName(resultObject.getString(RES_APP_CATEGORY_NAME));
                                allApps.setAppname(resultObject.getString(RES_APP_NAME));
                                allApps.setImage(resultObject.getString(RES_APP_LOGO_URL));
                                allApps.setVersion(resultObject.getString(RES_ANDROID_VERSION));
                                allApps.setRank(resultObject.getString(RES_APP_RATE_RANK));
                                allApps.setDownload(resultObject.getString(RES_APP_DOWNLOADS));
                                allApps.setCreatedApp(resultObject.getString(RES_CREATED_APP));

                                allAppsArrayList.add(allApps);

                            }

                        }

                        dismissProgressDialog();
                        invalidateOptionsMenu();

                        showWishListApps();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(statusCode, headers, e, (JSONObject) null);
                        // The list was already changed under the adapter that shows it
                        showWishListApps();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The library's default failure handling runs first, then the dialog is closed
                    // and a retry Snackbar is shown.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    dismissProgressDialog();
                    Snackbar snackbar = Snackbar
                            .make(mMainCOL, getResources().getText(R.string.server_error), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getWishListApps(params, progressMessage);
                                }
                            });

                    snackbar.show();
                }
            });
        }


    }

    /**
     * Attaches a new wishlist adapter over the shared list with a vertical layout; the download
     * receivers still update appsListAdapter, which is not on screen.
     */
    private void showWishListApps(){

        mAppsRV=(RecyclerView)findViewById(R.id.appsRV);
        WishListAppsListAdapter listAdapter=new WishListAppsListAdapter(this,allAppsArrayList);
        RecyclerView.LayoutManager manager=new LinearLayoutManager(this);
        mAppsRV.setLayoutManager(manager);
        mAppsRV.setAdapter(listAdapter);

    }

    /**
     * Replaces the shared list with the user's installed apps and shows them through
     * InstalledAppsAdapter, which is the only adapter the uninstall receiver updates.
     */
    private void getInstalledApps(final RequestParams params, final String progressMessage){
        if(! Utils.isNetworkAvailable(this)){
            Snackbar snackbar = Snackbar
                    .make(mMainCOL, getResources().getText(R.string.warning_no_internet), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getInstalledApps( params,progressMessage);
                        }
                    });

            snackbar.show();
        }
        else {


            // On success the list is rebuilt from the nested app objects and installedAppsAdapter
            // is replaced.
            SignUpTask.getInstalledApps(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    showProgressDialog(progressMessage);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e("success", "success");
                    // Logs the full response body.
                    Log.e("success", "" + response.toString());
                    try {
                        if (response.has(RES_RESULT_ARRAY)) {

//                        If containing feed
                            allAppsArrayList.clear();

                            JSONArray results = response.getJSONArray(RES_RESULT_ARRAY);

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject resultObject = results.getJSONObject(i);

                                // Each result wraps the app fields in an app object; a missing app
                                // object throws and sends control to the catch block.
                                JSONObject appObject = resultObject.getJSONObject("app");

                                AllApps allApps = new AllApps();

                                allApps.setId(appObject.getString(RES_APP_ID));
                                allApps.setCatName(appObject.getString(RES_APP_CATEGORY_NAME));
                                allApps.setAppname(appObject.getString(RES_APP_NAME));
                                allApps.setImage(appObject.getString(RES_APP_LOGO_URL));
                                allApps.setVersion(appObject.getString(RES_ANDROID_VERSION));
                                allApps.setRank(appObject.getString(RES_APP_RATE_RANK));
                                // The package name is stored only for installed entries, and it is
                                // the value the uninstall receiver passes to the adapter.
                                allApps.setPackageName(appObject.getString(RES_APP_PACKAGE_NAME));
                                allApps.setDownload(appObject.getString(RES_APP_DOWNLOADS));
                                allApps.setCreatedApp(appObject.getString(RES_CREATED_APP));

                                allAppsArrayList.add(allApps);

                            }

                        }

                        dismissProgressDialog();
                        invalidateOptionsMenu();

                        showInstalledApps();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The failure Snackbar is shown first, then the list is attached again so
                        // the screen matches the changed data.
                        onFailure(statusCode, headers, e, (JSONObject) null);
                        // The list was already changed under the adapter that shows it
                        showInstalledApps();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Same failure path as the wishlist: default handling, then close the dialog,
                    // then offer a retry with the same params.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e("fail", "" + statusCode);
                    dismissProgressDialog();
                    Snackbar snackbar = Snackbar
                            .make(mMainCOL, getResources().getText(R.string.server_error), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getText(R.string.snack_retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getInstalledApps(params, progressMessage);
                                }
                            });

                    snackbar.show();
                }
            });
        }

    }

    /**
     * The adapter is kept in installedAppsAdapter so that uninstall broadcasts can remove entries
     * from it later.
     */
    private void showInstalledApps(){

        mAppsRV=(RecyclerView)findViewById(R.id.appsRV);
        installedAppsAdapter=new InstalledAppsAdapter(this,allAppsArrayList);
        RecyclerView.LayoutManager manager=new LinearLayoutManager(this);
        mAppsRV.setLayoutManager(manager);
        mAppsRV.setAdapter(installedAppsAdapter);

    }



//    ***********************************************************************************************
/**                                   Subscribers and Utilities                                **/
//    ***********************************************************************************************

//    Class to receive intents when an apk is being downloaded
    public class ApkDownloadingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The app id extra names the app whose row gets marked as downloading.
            String appId = intent.getStringExtra(Constants.COM_APP_ID);

            // No feed has loaded yet when the first request failed
            if (appsListAdapter!=null) {
                appsListAdapter.addDownloadingFlag(appId);
            }

        }
    }

    //    Class to receive intents when downloading an apk failed
    public class ApkDownloadingFailedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The failed app's id is used to clear its downloading mark in the feed adapter.
            String appId = intent.getStringExtra(Constants.COM_APP_ID);

            if (appsListAdapter!=null) {
                appsListAdapter.removeDownloadingFlag(appId);
            }


        }
    }

    //    Class to receive intents when an apk is received completely
    public class ApkDownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished download clears the same mark as a failed one; what happens after install
            // is not handled here.
            String appId = intent.getStringExtra(Constants.COM_APP_ID);

            if (appsListAdapter!=null) {
                appsListAdapter.removeDownloadingFlag(appId);
            }

        }
    }

    //    Apk Uninstalled Receiver
    public class ApkUninstalledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Uninstall broadcasts identify the app by package name, which only the installed list
            // stores.
            String appPackage = intent.getStringExtra(Constants.COM_PACKAGE_STRING);
            // The adapter is null until the installed list has been shown once.
            if(installedAppsAdapter!=null){
                installedAppsAdapter.removeUnInstalledApp(appPackage);

            }

        }
    }

    //    Class to flag all queued apps as downloading
    public class ApkInQueueReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (appsListAdapter!=null) {
                // The intent's extras are not read; every entry in the download service's static
                // queue is marked by its app id, so apps marked earlier are marked again.
                for(QueueData e:DownloadApkService.downloadQueue){
                    appsListAdapter.addDownloadingFlag(e.getAppId());

                }
            }


        }
    }

}
