/*
 * UI tests for the store screens (feeds, paging, categories, search, wish list, details, reviews
 * and error handling), run under Robolectric against the backend inherited from StoreTestCase; its
 * static helpers are imported by DownloadJobsTest too. Helpers reach RecyclerView items by
 * scrolling to a position and idling the main looper so a holder exists, and pass conditions to
 * waitFor until the app's replies land. Tests set up state by editing the backend's users and apps
 * maps directly and read the same maps to check what the app sent. breakBackend and backend.stop
 * make later replies fail for the error tests.
 */
package com.example.bdm_1.touchitappstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.bdm_1.touchitappstore.adapters.WishListAppsListAdapter;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.customviews.expandabletextview.ExpandableTextView;
import com.example.bdm_1.touchitappstore.fragments.AllReviewsFragment;
import com.example.bdm_1.touchitappstore.fragments.EditMyReviewFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import storebackend.StoreBackend;

public class StoreJobsTest extends StoreTestCase {

    static RecyclerView apps(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.appsRV);
    }

    static int count(RecyclerView list) {
        // Zero with no adapter yet, so conditions can be polled before the first reply sets one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The item at this position, scrolled into view the way a finger does. */
    static View item(RecyclerView list, int position) {
        // Scrolling then idling lets layout create the holder; without it
        // findViewHolderForAdapterPosition returns null and the call fails. Bringing the last item
        // into view also triggers the next page load the paging tests rely on.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        // The view must be a TextView; any other type throws a ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String nameAt(RecyclerView list, int position) {
        return text(item(list, position), R.id.appNameTXT);
    }

    static int drawableOf(View view, int id) {
        // Yields the resource id the drawable was created from, so tests compare heart icons by
        // their R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void waitForFeed(RecyclerView list, String first, int size) {
        // Both size and first name must match, so an earlier list of the same length cannot pass
        // for the new one.
        waitFor(first, () -> count(list) == size && nameAt(list, 0).equals(first));
    }

    static AppDetailsActivity openDetails(MainActivity main, int position, String name) {
        // Clicks the card, follows the started activity, then waits for the name, because details
        // load after the screen opens.
        assertTrue(item(apps(main), position).findViewById(R.id.itemMainCARD).performClick());
        AppDetailsActivity details = follow(main, AppDetailsActivity.class);
        waitFor("details of " + name, () -> name.equals(text(details.getWindow().getDecorView(), R.id.appNameTXT)));
        return details;
    }

    static void search(MainActivity main, String term, String first, int size) {
        // searchView is null until the options menu is built, so the query waits for it; passing
        // true to setQuery submits at once.
        waitFor("search view", () -> main.searchView != null);
        main.searchView.setQuery(term, true);
        waitForFeed(apps(main), first, size);
    }

    static boolean snackbarShows(View view, String text) {
        // Searches the tree depth first for a snackbar text with exactly this wording, stopping at
        // the first match.
        if (view instanceof TextView && view.getId() == R.id.snackbar_text) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (snackbarShows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void feedsShowTheirOwnOrderAndLoadTheNextPageAtTheEnd() {
        RecyclerView apps = apps(signIn("asha@school.example", "asha1234"));
        // The list's context is the activity that holds it.
        MainActivity main = (MainActivity) apps.getContext();
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        List<String> inserted = new ArrayList<>();
        // Records each insertion as start+count, to prove pages are appended rather than the list
        // replaced.
        apps.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // With 6 items loaded, showing position 5 loads 6 more inserted at 6 (6+6, total 12);
        // position 11 then loads the last 2 at 12 (12+2, total 14).
        item(apps, 5);
        waitFor("second page", () -> count(apps) == 12);
        assertEquals("Poetry Corner", nameAt(apps, 0));
        assertEquals("Maths Quest", nameAt(apps, 6));
        item(apps, 11);
        waitFor("last page", () -> count(apps) == 14);
        assertEquals("Timetable", nameAt(apps, 13));
        assertEquals("[6+6, 12+2]", inserted.toString());
        // A further second of idling must not request another page once a short last page has
        // arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(14, count(apps));

        RecyclerView top = (RecyclerView) main.findViewById(R.id.topRV);
        String[] firsts = {"Poetry Corner", "Pocket Calculator", "Chess Club", "Puzzle Garden"};
        // The loop starts at 1; the first entry of firsts is only the default feed's first name
        // for reference.
        for (int position = 1; position < 4; position++) {
            tap(top, position);
            waitForFeed(apps, firsts[position], StoreBackend.PAGE_SIZE);
        }
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // The drawer's store entry brings back the default feed.
        nav.getMenu().performIdentifierAction(R.id.nav_app_store, 0);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
    }

    @Test
    public void categoryPopupShowsOnlyThatCategoryAndPagesWithIt() {
        MainActivity main = signIn("asha@school.example", "asha1234");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        RecyclerView top = (RecyclerView) main.findViewById(R.id.topRV);
        // Top row position 4 opens the category popup instead of switching feeds.
        tap(top, 4);
        waitFor("category popup", () -> main.categoryPopup.isShowing());
        assertEquals("Education", text(item(main.categoriesRV, 0), R.id.categoryNameTXT));
        tap(main.categoriesRV, 0);
        // Picking a category closes the popup immediately, before the feed reply arrives.
        assertFalse(main.categoryPopup.isShowing());
        waitForFeed(apps, "Flash Cards", StoreBackend.PAGE_SIZE);
        item(apps, 5);
        // The next page still filters by the chosen category, adding a single item for 7 in all.
        waitFor("next page of the category", () -> count(apps) == 7);
        assertEquals("Word Builder", nameAt(apps, 6));

        // The categories are fetched once: the next tap opens the popup straight away
        tap(top, 4);
        // Categories already fetched are reused, so the popup shows synchronously with all 4.
        assertTrue(main.categoryPopup.isShowing());
        assertEquals(4, count(main.categoriesRV));
    }

    @Test
    public void searchShowsMatchesAndPagesWithTheSameTerm() {
        MainActivity main = signIn("asha@school.example", "asha1234");
        RecyclerView apps = apps(main);
        // A single-letter term matches enough apps to fill a page.
        search(main, "E", "Atlas Explorer", StoreBackend.PAGE_SIZE);
        item(apps, 5);
        // Paging the search keeps the same term and adds a full second page.
        waitFor("next page of the search", () -> count(apps) == 12);
        assertEquals("Puzzle Garden", nameAt(apps, 6));
    }

    @Test
    public void wishListFromGridDrawerAndDetails() throws Exception {
        MainActivity main = signIn("asha@school.example", "asha1234");
        StoreBackend.User asha = backend.users.get("1");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        // Each heart tap toggles app "13" on the backend and then swaps the icon, so both are
        // checked.
        item(apps, 0).findViewById(R.id.wishListIMG).performClick();
        waitFor("added", () -> asha.wishList.contains("13"));
        waitFor("heart on", () -> drawableOf(item(apps, 0), R.id.wishListIMG) == R.drawable.ic_wishlist_on);
        item(apps, 0).findViewById(R.id.wishListIMG).performClick();
        waitFor("removed", () -> !asha.wishList.contains("13"));
        waitFor("heart off", () -> drawableOf(item(apps, 0), R.id.wishListIMG) == R.drawable.ic_wishlist_off);

        item(apps, 0).findViewById(R.id.wishListIMG).performClick();
        waitFor("added", () -> asha.wishList.contains("13"));
        item(apps, 1).findViewById(R.id.wishListIMG).performClick();
        waitFor("added", () -> asha.wishList.contains("12"));
        // Marked installed on the backend so the two wish list entries show different status
        // labels.
        asha.installed.add("12");

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_my_wishlist, 0);
        // The drawer swaps in the wish list adapter once both wished apps arrive.
        waitFor("wish list", () -> apps.getAdapter() instanceof WishListAppsListAdapter && count(apps) == 2);
        assertEquals("Not Installed", text(item(apps, 0), R.id.appStatusLBL));
        assertEquals("Installed", text(item(apps, 1), R.id.appStatusLBL));
        // Removing the first entry leaves only app "12" both on the backend and in the list.
        item(apps, 0).findViewById(R.id.removeFromWishListIMG).performClick();
        waitFor("one left", () -> count(apps) == 1);
        assertEquals("[12]", asha.wishList.toString());
        assertEquals("Music Notes", nameAt(apps, 0));

        AppDetailsActivity details = openDetails(main, 0, "Music Notes");
        View screen = details.getWindow().getDecorView();
        // The details heart reflects the backend's wish list on opening.
        assertEquals(R.drawable.ic_wishlist_on, drawableOf(screen, R.id.wishListIMG));
        click(details, R.id.wishListIMG);
        waitFor("removed on details", () -> drawableOf(screen, R.id.wishListIMG) == R.drawable.ic_wishlist_off);
        assertTrue(asha.wishList.isEmpty());
        click(details, R.id.wishListIMG);
        waitFor("added on details", () -> drawableOf(screen, R.id.wishListIMG) == R.drawable.ic_wishlist_on);
        assertEquals("[12]", asha.wishList.toString());

        details.finish();
        // From here every reply is a 502 error page.
        breakBackend(502, BAD_GATEWAY);
        waitForItsDialogToClose(() -> item(apps, 0).findViewById(R.id.removeFromWishListIMG).performClick());
        // A failed removal shows the server error toast and keeps the entry in the list.
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(apps));
    }

    @Test
    public void appDetailsShowTheAppAndReadMoreFollowsTheDescription() {
        MainActivity main = signIn("ben@school.example", "ben12345");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        tap((RecyclerView) main.findViewById(R.id.topRV), 3);
        waitForFeed(apps, "Puzzle Garden", StoreBackend.PAGE_SIZE);
        // The details fields below come from the first app of the feed at top row position 3.
        AppDetailsActivity details = openDetails(main, 0, "Puzzle Garden");
        View screen = details.getWindow().getDecorView();
        assertEquals("Games", text(screen, R.id.categoryNameTXT));
        assertEquals("5.0", text(screen, R.id.ratingTXT));
        assertEquals("3400", text(screen, R.id.installsTXT));
        assertEquals("5.0", text(screen, R.id.androidVersionTXT));
        assertEquals(R.drawable.ic_wishlist_off, drawableOf(screen, R.id.wishListIMG));
        assertEquals(4, ((LinearLayout) details.findViewById(R.id.screenshotGalleryLL)).getChildCount());
        assertEquals(2, count((RecyclerView) details.findViewById(R.id.allReviewsRV)));
        assertEquals("2", text(screen, R.id.totalRatingsCountTXT));

        ExpandableTextView description = (ExpandableTextView) details.findViewById(R.id.appDescriptionETV);
        assertEquals("Grow a garden by solving logic puzzles.", description.getText().toString());
        // The link text flips at once, while the expansion runs as an animation, so the check
        // waits a second of looper time before asking isExpanded.
        click(details, R.id.readMoreLesslinkTXT);
        assertEquals(details.getString(R.string.read_less), text(screen, R.id.readMoreLesslinkTXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(description.isExpanded());
        click(details, R.id.readMoreLesslinkTXT);
        assertEquals(details.getString(R.string.read_more), text(screen, R.id.readMoreLesslinkTXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(description.isExpanded());
    }

    private static void submitReview(AppDetailsActivity details, float stars, String text) {
        // Opens the editor fragment in the review slot, fills the stars and text, submits, and
        // waits until the review list fragment replaces the editor after the reply.
        click(details, R.id.editReviewIMG);
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.reviewFL) instanceof EditMyReviewFragment);
        ((RatingBar) details.findViewById(R.id.giveRateRB)).setRating(stars);
        ((EditText) details.findViewById(R.id.writeReviewET)).setText(text);
        click(details, R.id.submitButtonCARD);
        waitFor("review list", () -> details.getSupportFragmentManager().findFragmentById(R.id.reviewFL) instanceof AllReviewsFragment);
    }

    @Test
    public void reviewIsAddedThenChangedInPlace() {
        MainActivity main = signIn("chen@school.example", "chen1234");
        search(main, "maths", "Maths Quest", 1);
        AppDetailsActivity details = openDetails(main, 0, "Maths Quest");
        View screen = details.getWindow().getDecorView();

        // A 1-star review joins two others for 3 in all with an average of 3.0, so the other two
        // sum to 8 stars.
        submitReview(details, 1, "Too easy");
        RecyclerView reviews = (RecyclerView) details.findViewById(R.id.allReviewsRV);
        assertEquals("3.0", text(screen, R.id.averageRatingTXT));
        assertEquals(3, count(reviews));
        assertEquals("Chen Li", text(item(reviews, 0), R.id.usernameTXT));
        assertEquals("Too easy", text(item(reviews, 0), R.id.rateDescriptionTXT));

        // Changing to 2 stars replaces the review instead of adding one: still 3 reviews, average
        // (8 + 2) / 3 = 3.33, shown as 3.3.
        submitReview(details, 2, "Better now");
        RecyclerView changed = (RecyclerView) details.findViewById(R.id.allReviewsRV);
        assertEquals("3.3", text(screen, R.id.averageRatingTXT));
        assertEquals(3, count(changed));
        assertEquals("Better now", text(item(changed, 0), R.id.rateDescriptionTXT));
        // The backend stores the new rating for user "3" on app "1" at index 1 of the review
        // entry.
        assertEquals("2.0", backend.apps.get("1").reviews.get("3")[1]);

        // Cancelling the editor returns to the list with the average and count unchanged.
        click(details, R.id.editReviewIMG);
        click(details, R.id.cancelButtonCARD);
        assertEquals("3.3", text(details.getWindow().getDecorView(), R.id.averageRatingTXT));
        assertEquals(3, count((RecyclerView) details.findViewById(R.id.allReviewsRV)));
    }

    /** A refusal, a lost network and a failing server each show their message and change nothing. */
    @Test
    public void refusalNoNetworkAndServerErrorShowTheirMessage() {
        MainActivity main = signIn("asha@school.example", "asha1234");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        // The backend already lists app "13" as wished while the grid still shows the heart off,
        // so the add is refused.
        backend.users.get("1").wishList.add("13");
        item(apps, 0).findViewById(R.id.wishListIMG).performClick();
        waitFor("refusal", () -> "Already in your wish list".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(R.drawable.ic_wishlist_off, drawableOf(item(apps, 0), R.id.wishListIMG));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecyclerView top = (RecyclerView) main.findViewById(R.id.topRV);
        tap(top, 1);
        // Offline, the tap shows the no-internet snackbar and leaves the current feed in place.
        assertTrue(snackbarShows(main.mMainCOL, main.getString(R.string.warning_no_internet)));
        assertEquals("Poetry Corner", nameAt(apps, 0));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The snackbar's action retries the tap once the network is back.
        assertTrue(main.findViewById(R.id.snackbar_action).performClick());
        waitForFeed(apps, "Pocket Calculator", StoreBackend.PAGE_SIZE);

        // With the server stopped the request fails outright rather than getting an error page.
        backend.stop();
        try {
            tap(top, 2);
            waitFor("server error", () -> snackbarShows(main.mMainCOL, main.getString(R.string.server_error)));
            assertEquals("Pocket Calculator", nameAt(apps, 0));
        } finally {
            // Restarting in finally keeps a running backend for later tests even when an assertion
            // here fails.
            backend = startAgain();
        }
    }

    /** Error pages and replies that lack what the app reads close each list's dialog. */
    @Test
    public void brokenListRepliesCloseTheirDialog() throws Exception {
        MainActivity main = signIn("asha@school.example", "asha1234");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        // Every reply from here on is a 502 error page.
        breakBackend(502, BAD_GATEWAY);

        // A store screen whose first feed failed still takes the download broadcasts
        MainActivity noFeed = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("first feed failed", () -> snackbarShows(noFeed.mMainCOL, noFeed.getString(R.string.server_error_new)));
        for (String action : new String[]{Constants.ACTION_DOWNLOADING_APK, Constants.ACTION_DOWNLOADING_APK_FAILED,
                Constants.ACTION_DOWNLOADING_APK_COMPLETE}) {
            noFeed.sendBroadcast(new Intent(action).putExtra(Constants.COM_APP_ID, "13"));
        }
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        RecyclerView top = (RecyclerView) main.findViewById(R.id.topRV);
        // Each list request that fails must close its loading dialog; the next page failure also
        // shows a server error snackbar.
        waitForItsDialogToClose(() -> item(apps, 5));
        assertTrue(snackbarShows(main.mMainCOL, main.getString(R.string.server_error)));
        waitForItsDialogToClose(() -> nav.getMenu().performIdentifierAction(R.id.nav_my_wishlist, 0));
        waitForItsDialogToClose(() -> nav.getMenu().performIdentifierAction(R.id.nav_installed_apps, 0));
        waitForItsDialogToClose(() -> tap(top, 4));

        // Success replies whose entries lack fields the app reads, including a category without a
        // name.
        breakBackend(200, "{\"result\":[{\"id\":\"1\"}],\"Category\":[{\"id\":\"1\",\"name\":\"Education\","
                + "\"description\":\"Lessons\"},{\"id\":\"2\"}]}");
        waitForItsDialogToClose(() -> nav.getMenu().performIdentifierAction(R.id.nav_my_wishlist, 0));
        // The wish list adapter is still installed even though its entries were unusable.
        assertTrue(apps.getAdapter() instanceof WishListAppsListAdapter);
        waitForItsDialogToClose(() -> nav.getMenu().performIdentifierAction(R.id.nav_installed_apps, 0));
        // No partial category list is kept: each tap asks again
        for (int i = 0; i < 2; i++) {
            waitForItsDialogToClose(() -> tap(top, 4));
            assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
            assertFalse(main.categoryPopup.isShowing());
        }
    }

    /** Details not loaded yet are another app's: unused. A reply lacking a field or an error page closes the screen. */
    @Test
    public void detailsThatDidNotLoadAreNotUsed() throws Exception {
        MainActivity main = signIn("asha@school.example", "asha1234");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        // Opening and closing one app's details leaves its data loaded when the next details
        // screen opens.
        openDetails(main, 0, "Poetry Corner").finish();

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline, the next details screen cannot load its own app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(item(apps, 1).findViewById(R.id.itemMainCARD).performClick());
        AppDetailsActivity offline = follow(main, AppDetailsActivity.class);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Granting storage up front means an install tap would not stop at a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(offline, R.id.wishListIMG);
        click(offline, R.id.installButtonCARD);
        // Sleeping and idling gives any wrongly sent request time to reach the backend and post
        // back before checking that none did.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.users.get("1").wishList.isEmpty());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
        offline.finish();

        // One reply lacks every field but the favourite flag and the other is an error page; each
        // must close the details screen with the server error toast and its dialog dismissed.
        for (String reply : new String[]{"{\"result\":[{\"IS Fav\":\"0\"}]}", BAD_GATEWAY}) {
            breakBackend(reply.equals(BAD_GATEWAY) ? 502 : 200, reply);
            assertTrue(item(apps, 1).findViewById(R.id.itemMainCARD).performClick());
            AppDetailsActivity details = follow(main, AppDetailsActivity.class);
            waitFor("details closed", details::isFinishing);
            assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    private static StoreBackend startAgain() {
        // The checked IOException is rethrown as an AssertionError so the restart can run in a
        // finally block.
        try {
            return StoreBackend.start(80, 443);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
