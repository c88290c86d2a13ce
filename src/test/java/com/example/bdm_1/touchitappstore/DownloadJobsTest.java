/*
 * Drives the download, upload, install and uninstall paths end to end under Robolectric, reusing
 * the list and screen helpers from StoreJobsTest and the backend, sign-in and wait helpers
 * inherited from StoreTestCase. Robolectric only records the services and activities the app
 * starts, so each test pops the recorded intent and runs it itself, in the order the app queued
 * them. Package broadcasts go through deliverSystemBroadcast, because manifest receivers would
 * otherwise not match them. Every test checks the result in two places: on screen, and in the
 * backend's apps and users maps or in the files written to the public Downloads directory.
 */
package com.example.bdm_1.touchitappstore;

import static com.example.bdm_1.touchitappstore.StoreJobsTest.apps;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.count;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.item;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.nameAt;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.openDetails;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.search;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.text;
import static com.example.bdm_1.touchitappstore.StoreJobsTest.waitForFeed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.bdm_1.touchitappstore.adapters.InstalledAppsAdapter;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.services.DownloadApkService;
import com.example.bdm_1.touchitappstore.services.InstallCompleteService;
import com.example.bdm_1.touchitappstore.services.UnInstallCompleteService;
import com.example.bdm_1.touchitappstore.services.UploadApkService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import storebackend.StoreBackend;

public class DownloadJobsTest extends StoreTestCase {

    /**
     * Every shadow call in this class reads from this one application, so the helpers below all
     * drain the same queues of recorded starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service the app asked the system to start last, as the system would. */
    private <T extends Service> ServiceController<T> runStartedService(Class<T> type) {
        // Robolectric hands back and removes the oldest recorded start; with none recorded the
        // intent is null and the next line fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        // Checking the class catches the app having started some other service first, which would
        // otherwise be run under the wrong controller.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // create then startCommand gives onCreate followed by onStartCommand with start id 1; the
        // controller is returned so later intents can reach the same instance.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        service.startCommand(0, 1);
        return service;
    }

    /**
     * Drains recorded activity starts oldest first and returns the first one with this action;
     * non-matching starts are removed as well, so they cannot be found by a later call.
     */
    private Intent nextStartedActivity(String action) {
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
             intent = shadowOf(app).getNextStartedActivity()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action + " started");
    }

    /**
     * Delivers a system broadcast to the receivers the manifest declares for it, as the system
     * does (Robolectric registers manifest receivers by action alone, so a package: data URI
     * never matches them).
     */
    private void deliverSystemBroadcast(Intent intent) throws Exception {
        // The resolved list must hold exactly one receiver, so a second manifest entry for the
        // action fails here rather than being silently ignored.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        // Idling the main looper runs whatever the receiver posted, such as a list update, before
        // the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(AppDetailsActivity details) {
        return text(details.getWindow().getDecorView(), R.id.installStatusTXT);
    }

    private static File downloaded(String appName) {
        // The APK is expected under the app's display name in Downloads, so two apps with one name
        // would share a file.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), appName + ".apk");
    }

    /**
     * Opens the item's details and taps install; the permission step is taken only when the tap
     * actually requested one, because an already granted permission produces no request.
     */
    private AppDetailsActivity install(MainActivity main, int position, String name) {
        AppDetailsActivity details = openDetails(main, position, name);
        click(details, R.id.installButtonCARD);
        if (shadowOf(details).getLastRequestedPermission() != null) {
            allowPermission(details);
        }
        return details;
    }

    @Test
    public void installDownloadsWithProgressQueuesTheNextAndAsksToInstall() throws Exception {
        MainActivity main = signIn("asha@school.example", "asha1234");
        RecyclerView apps = apps(main);
        // The default feed is loaded once its first page holds PAGE_SIZE items with the expected
        // first name.
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        AppDetailsActivity first = install(main, 0, "Poetry Corner");
        // The install button hides as soon as the download is requested, before the service has
        // run.
        assertEquals(View.GONE, first.findViewById(R.id.installButtonCARD).getVisibility());

        // What the details status and the grid item show at each progress broadcast
        List<String> seen = new ArrayList<>();
        RecyclerView.Adapter<?> grid = apps.getAdapter();
        // On each progress broadcast this binds a fresh holder for position 0 and records the
        // details status plus " in grid" when the grid item's status is visible, so both screens
        // are seen updating together.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new holder is created and bound rather than reading a laid-out child, so the
                // check works however the grid is scrolled.
                RecyclerView.ViewHolder holder = grid.createViewHolder(apps, 0);
                ((RecyclerView.Adapter) grid).bindViewHolder(holder, 0);
                boolean gridShowsIt = holder.itemView.findViewById(R.id.installStatusTXT).getVisibility() == View.VISIBLE;
                seen.add(status(first) + (gridShowsIt ? " in grid" : ""));
            }
        }, new IntentFilter(Constants.ACTION_DOWNLOADING_APK));
        // The install tap only recorded the start; running it here begins the download.
        ServiceController<DownloadApkService> service = runStartedService(DownloadApkService.class);
        waitFor("first download", () -> first.getString(R.string.downloaded).equals(status(first)));
        // Both ends of the progress range, 0% and 100%, must have appeared while the grid also
        // showed the status.
        assertTrue(seen.toString(), seen.contains("Downloading 0% in grid") && seen.contains("Downloading 100% in grid"));
        // The saved file's bytes must equal the backend's APK for app "13", proving the whole body
        // was written.
        assertArrayEquals(backend.apps.get("13").apk, Files.readAllBytes(downloaded("Poetry Corner").toPath()));
        // After the download the app asks the system installer to open the file as an Android
        // package archive.
        Intent installer = nextStartedActivity(Intent.ACTION_VIEW);
        assertEquals(Uri.fromFile(downloaded("Poetry Corner")), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Once the download completes the grid item shows its install button again, so its
        // downloading flag has been cleared.
        waitFor("grid flag cleared", () -> item(apps, 0).findViewById(R.id.installButtonCARD).getVisibility() == View.VISIBLE);

        // A second app while another downloads waits in the queue, then downloads
        first.finish();
        AppDetailsActivity second = install(main, 1, "Music Notes");
        // Each start is captured instead of run so both can be delivered together below.
        Intent secondIntent = shadowOf(app).getNextStartedService();
        second.finish();
        AppDetailsActivity third = install(main, 4, "Flash Cards");
        Intent thirdIntent = shadowOf(app).getNextStartedService();
        // Collects the third app's status at each queueing broadcast, to show it waited.
        List<String> queued = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queued.add(status(third));
            }
        }, new IntentFilter(Constants.ACTION_QUEUEING_APK));
        // Back to back, before the second one's task has started: the third still waits its turn
        service.withIntent(secondIntent).startCommand(0, 2);
        service.withIntent(thirdIntent).startCommand(0, 3);
        // The third app can only reach the downloaded state after the second has finished, so this
        // also proves the queue drained in order.
        waitFor("queued one downloaded", () -> third.getString(R.string.downloaded).equals(status(third)));
        assertTrue(queued.toString(), queued.contains(third.getString(R.string.queue)));
        // Both files are checked against the backend's APKs for ids "12" and "7", so neither
        // download overwrote the other.
        assertArrayEquals(backend.apps.get("12").apk, Files.readAllBytes(downloaded("Music Notes").toPath()));
        assertArrayEquals(backend.apps.get("7").apk, Files.readAllBytes(downloaded("Flash Cards").toPath()));
    }

    @Test
    public void linkTheStoreCannotServeShowsInstallAgain() {
        MainActivity main = signIn("asha@school.example", "asha1234");
        waitForFeed(apps(main), "Poetry Corner", StoreBackend.PAGE_SIZE);
        // The app at position 2 has a link the backend cannot serve, so the download fails.
        AppDetailsActivity details = install(main, 2, "Atlas Explorer");
        runStartedService(DownloadApkService.class);
        // On failure the details screen reverts: install button visible again and the status text
        // hidden.
        waitFor("install button back", () -> details.findViewById(R.id.installButtonCARD).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.installStatusTXT).getVisibility());
    }

    @Test
    public void apkFromOutsideTheStoreIsUploadedAfterItsDownload() {
        MainActivity main = signIn("asha@school.example", "asha1234");
        search(main, "space", "Space Runner", 1);
        AppDetailsActivity details = install(main, 0, "Space Runner");
        // An APK not held by the store server ("0") shows the preparing status instead of starting
        // the download at once.
        assertEquals(details.getString(R.string.preparing), status(details));
        assertEquals("0", AppDetailsActivity.mAppDetails.getIsApkFromServer());

        // What the WebView's download listener does with the link it resolved
        Intent fromListener = new Intent(details, DownloadApkService.class)
                .putExtra(Constants.COM_APP_ID, AppDetailsActivity.mAppDetails.getId())
                .putExtra(Constants.COM_APP_LINK, AppDetailsActivity.mAppDetails.getApkLink() + ".apk")
                .putExtra(Constants.COM_APK_FROM_SERVER, AppDetailsActivity.mAppDetails.getIsApkFromServer())
                .putExtra(Constants.COM_APP_NAME, AppDetailsActivity.mAppDetails.getAppname());
        // Clearing the recorded starts means the next one found can only come from the download
        // service built below.
        shadowOf(app).clearStartedServices();
        // Meanwhile the user opens another app's details
        details.finish();
        // Opening another app's details changes the static AppDetailsActivity.mAppDetails, so by
        // the time the service runs only the intent's extras still describe the app being
        // downloaded.
        search(main, "atlas", "Atlas Explorer", 1);
        openDetails(main, 0, "Atlas Explorer").finish();
        // The service is built straight from the listener's intent, as no recorded start exists
        // for it.
        Robolectric.buildService(DownloadApkService.class, fromListener).create().startCommand(0, 1);
        // A newly recorded service start means the download finished and queued the upload.
        waitFor("download", () -> shadowOf(app).peekNextStartedService() != null);

        runStartedService(UploadApkService.class);
        // The backend marks app "6" as served by itself once the upload is stored.
        waitFor("upload", () -> "1".equals(backend.apps.get("6").apkServer));
        // The uploaded size must equal the downloaded file's length, so the whole file was sent.
        assertEquals(downloaded("Space Runner").length(), backend.apps.get("6").apk.length);
        search(main, "space", "Space Runner", 1);
        openDetails(main, 0, "Space Runner");
        // Reopened details now read the server flag "1" and a link to the backend's own copy of
        // the file.
        assertEquals("1", AppDetailsActivity.mAppDetails.getIsApkFromServer());
        assertEquals("http://backend.example/files/6.apk", AppDetailsActivity.mAppDetails.getApkLink());
    }

    @Test
    public void installReportedThenListedAndUninstallRemovesIt() throws Exception {
        MainActivity main = signIn("asha@school.example", "asha1234");
        StoreBackend.User asha = backend.users.get("1");
        RecyclerView apps = apps(main);
        waitForFeed(apps, "Poetry Corner", StoreBackend.PAGE_SIZE);
        // The download count before the install, to check it rises by exactly one.
        int downloads = backend.apps.get("11").download;

        // PACKAGE_ADDED with a package: URI is what the system sends after an install; the
        // receiver responds by starting InstallCompleteService.
        deliverSystemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.schoolapps.chessclub")));
        runStartedService(InstallCompleteService.class);
        waitFor("install reported", () -> asha.installed.contains("11"));
        // Reporting the install both lists app "11" for the user and adds one to its download
        // count.
        assertEquals(downloads + 1, backend.apps.get("11").download);

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Set directly on the backend so the wish list reply includes the installed app.
        asha.wishList.add("11");
        nav.getMenu().performIdentifierAction(R.id.nav_my_wishlist, 0);
        // The wish list labels the entry Installed because the backend now lists it as installed.
        waitFor("wish list", () -> count(apps) == 1 && "Installed".equals(text(item(apps, 0), R.id.appStatusLBL)));

        nav.getMenu().performIdentifierAction(R.id.nav_installed_apps, 0);
        // The drawer swaps in the installed apps adapter, which holds only the reported app.
        waitFor("installed apps", () -> apps.getAdapter() instanceof InstalledAppsAdapter && count(apps) == 1);
        assertEquals("Chess Club", nameAt(apps, 0));
        assertTrue(item(apps, 0).findViewById(R.id.unInstallButtonCARD).performClick());
        // The uninstall button asks the system to delete the package through an ACTION_DELETE
        // activity.
        Intent delete = nextStartedActivity(Intent.ACTION_DELETE);
        assertEquals("package:org.schoolapps.chessclub", delete.getDataString());

        // The entry leaves the list on the removal broadcast itself, before the service reports
        // the uninstall to the backend.
        deliverSystemBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.schoolapps.chessclub")));
        waitFor("entry removed", () -> count(apps) == 0);
        runStartedService(UnInstallCompleteService.class);
        waitFor("uninstall reported", () -> asha.installed.isEmpty());
    }
}
