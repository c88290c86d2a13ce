/*
 * Collects the backend endpoints and sends every request as a POST through one static
 * AsyncHttpClient. Each method takes request parameters built by the caller and a
 * JsonHttpResponseHandler that receives the reply; the methods only pick the URL and return at
 * once, while the reply arrives later through the handler. getFeaturedApps chooses one of six list
 * endpoints by a number, and a number outside 0 to 5 sends nothing.
 */
package com.example.bdm_1.touchitappstore.api_asynctask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class SignUpTask {

    /**
     * Account endpoints: sign-up, login, the forgotten-password request, its code confirmation and
     * the password change.
     */
    private static String SIGN_UP_URL = "https://backend.example/api/Register.php";
    private static String SIGN_IN_URL = "https://backend.example/api/login.php";
    private static String FORGET_PASSWORD = "https://backend.example/api/Forgotpw.php";
    private static String CONFIRM_OTP = "https://backend.example/api/Forgotpw_conf.php";
    private static String RESET_PASSWORD = "https://backend.example/api/Changepw.php";

    /**
     * Catalogue, wish-list, review and search endpoints, used by the methods below.
     */
    private static String GET_CATEGORIES_URL = "http://backend.example/api/Getcategory.php";
    private static String GET_SINGLE_CATEGORY_APPS = "http://backend.example/api/Getcategoryapp.php";
    private static String GET_ALL_APPS = "http://backend.example/api/Recentapps.php";
    private static String GET_TOP_DOWNLOAD_APPS = "http://backend.example/api/Gettopdownload.php";
    private static String GET_TOP_CHART_APPS = "http://backend.example/api/Gettopapps.php";
    private static String GET_TOP_RATING_APPS = "http://backend.example/api/Popular.php";
    private static String GET_WISHLIST_APPS = "http://backend.example/api/Getfavapp_user.php";
    private static String GET_INSTALLED_APPS = "http://backend.example/api/Getuserdownloads.php";
    private static String GET_APP_DETAILS = "http://backend.example/api/Getappdetail.php";
    private static String ADD_APP_TO_WISH_LIST = "http://backend.example/api/Favapp.php";
    private static String REMOVE_APP_FROM_WISH_LIST = "http://backend.example/api/Unfav.php";
    private static String SEARCH_APPS = "http://backend.example/api/search.php";
    private static String ADD_REVIEW = "http://backend.example/api/Review.php";
    private static String UPDATE_USER_DETAILS = "https://backend.example/api/updateuser.php";


    /**
     * One client instance is shared by every method, so its settings and connection handling apply
     * to all requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void signUpUser(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(SIGN_UP_URL, rq, jsonHttpResponseHandler);
    }

    public static void signInUser(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(SIGN_IN_URL, rq, jsonHttpResponseHandler);
    }

    public static void forgetPassword(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(FORGET_PASSWORD, rq, jsonHttpResponseHandler);
    }

    public static void confirmOtp(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(CONFIRM_OTP, rq, jsonHttpResponseHandler);
    }

    public static void resetPassword(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(RESET_PASSWORD, rq, jsonHttpResponseHandler);
    }

    public static void updateUserDetails(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(UPDATE_USER_DETAILS, rq, jsonHttpResponseHandler);
    }

    public static void getCategories(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(GET_CATEGORIES_URL, rq, jsonHttpResponseHandler);
    }

    public static void getWishListApps(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(GET_WISHLIST_APPS, rq, jsonHttpResponseHandler);
    }

    public static void getInstalledApps(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(GET_INSTALLED_APPS, rq, jsonHttpResponseHandler);
    }

    /**
     * Maps a feed number to an endpoint: 0 recent apps, 1 top downloads, 2 top apps, 3 popular, 4
     * apps of one category, 5 search. Any other number matches no case, so no request is made and
     * the handler never runs; the caller gets no start, success or failure callback.
     */
    public static void getFeaturedApps(int feedNumber,RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        switch (feedNumber) {
            case 0:
                client.post(GET_ALL_APPS, rq, jsonHttpResponseHandler);
                break;
            case 1:
                client.post(GET_TOP_DOWNLOAD_APPS, rq, jsonHttpResponseHandler);
                break;
            case 2:
                client.post(GET_TOP_CHART_APPS, rq, jsonHttpResponseHandler);
                break;
            case 3:
                client.post(GET_TOP_RATING_APPS, rq, jsonHttpResponseHandler);
                break;
            case 4:
                // The category and search feeds go through the same switch; the caller must put
                // the category or search fields those endpoints expect into rq.
                client.post(GET_SINGLE_CATEGORY_APPS, rq, jsonHttpResponseHandler);
                break;
            case 5:
                client.post(SEARCH_APPS, rq, jsonHttpResponseHandler);
                break;
        }
    }

    public static void getAppDetails(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(GET_APP_DETAILS, rq, jsonHttpResponseHandler);
    }

    public static void addAppToWishList(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(ADD_APP_TO_WISH_LIST, rq, jsonHttpResponseHandler);
    }

    /**
     * Called from WishListAppsListAdapter with the appid and userid parameters; the reply is read
     * there for its status and msg keys.
     */
    public static void removeAppFromWishList(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(REMOVE_APP_FROM_WISH_LIST, rq, jsonHttpResponseHandler);
    }

    public static void addReview(RequestParams rq, JsonHttpResponseHandler jsonHttpResponseHandler){
        client.post(ADD_REVIEW, rq, jsonHttpResponseHandler);
    }




}
