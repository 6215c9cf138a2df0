/*
 * Robolectric tests that drive Home_Class and the screens it opens, asserting only on what a user
 * or the system would see: dialogs, row art, the overlay, files written, intents started and
 * permissions requested. launch() captures AsyncTask work in the background list, runs it and
 * drains the main looper, so every test starts with the data unpacked. It then registers each
 * sound with ShadowMediaPlayer so playback can run. The helpers row, tap and colourOf lay out the
 * RecyclerView and read back row images. Permissions are granted on the application shadow before
 * the tapped action checks them, so grant must come before tap.
 */
package com.dalvemex.mosquuitoflyingsoundprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeClassTest {
    // The centre colours of the art in src/main/assets/MosquitoData.zip.
    static final int[] UNPRESSED = {0xFF1E88E5, 0xFF43A047, 0xFF8E24AA};
    /**
     * Centre colour of every pressed image; colourOf compares the centre pixel of a row against
     * this or against UNPRESSED at the same position.
     */
    static final int PRESSED = 0xFFE53935;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    /**
     * The store page that the share text must end with and that both rate buttons must open.
     */
    static final String STORE = "http://play.google.com/store/apps/details?id=com.dalvemex.mosquuitoflyingsoundprank";

    /**
     * Collects AsyncTask runnables instead of running them, so a test chooses when the unpacking
     * runs and can check that a start queued none.
     */
    final List<Runnable> background = new ArrayList<>();
    ActivityController<Home_Class> controller;
    Home_Class home;

    /** Launches Home_Class, as the app starts; a first start unpacks the data before it returns. */
    Home_Class launch() {
        // The executor must be overridden before setup, because the unpacking task is queued
        // during the activity's creation.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller = Robolectric.buildActivity(Home_Class.class).setup();
        home = controller.get();
        // The tasks run on the test thread; the idle that follows delivers whatever they post back
        // to the main looper, such as closing the loading dialog.
        for (Runnable task : background) {
            task.run();
        }
        // Cleared because one test calls launch up to 22 times; otherwise older tasks would run
        // again at every start.
        background.clear();
        idle();
        // Each sound gets a 1000 ms length and no preparation delay. tapPlays relies on that
        // length, since 250 plus 1000 ms of idling runs past its end.
        for (String sound : home.soundPaths) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    View row(int position) {
        // Measuring and laying out on every call makes the RecyclerView bind its holders; without
        // a layout, findViewHolderForAdapterPosition has no holder to return.
        home.mosquitoRecycler.measure(1080, 1920);
        home.mosquitoRecycler.layout(0, 0, 1080, 1920);
        return home.mosquitoRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position, int id) {
        row(position).findViewById(id).performClick();
    }

    /** The centre colour of a row's image, once Glide (on its own threads) shows the expected one. */
    int colourOf(int position, int expected) throws InterruptedException {
        // Stays 0 while no bitmap has arrived, so a failed wait shows 0 or the last colour seen in
        // the assertion message.
        int colour = 0;
        // At most 500 rounds of 10 ms, about 5 s, each draining the main looper so results posted
        // by Glide are applied before the image is read again.
        for (int i = 0; i < 500 && colour != expected; i++) {
            Thread.sleep(10);
            idle();
            ImageView image = row(position).findViewById(R.id.mosquitodisplay);
            if (image.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            }
        }
        return colour;
    }

    File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Tests stop playback by checking that mediaPlayer became null, so null counts as not playing.
     */
    boolean playing() {
        return home.mediaPlayer != null && home.mediaPlayer.isPlaying();
    }

    /**
     * Checks that the intent is a chooser and returns the intent it wraps, which carries the type
     * and extras under test.
     */
    Intent sentBy(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void firstStartUnpacksTheDataBehindADialogAndALaterStartReadsIt() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller = Robolectric.buildActivity(Home_Class.class).setup();
        home = controller.get();
        // The newest dialog is the loading dialog, because the unpacking task is still sitting in
        // background.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Load data...", shadowOf(loading).getMessage().toString());
        assertEquals(0, home.adapter.getItemCount());

        // Only the first start's task is run, so the data exists from here on.
        background.get(0).run();
        idle();
        assertFalse(loading.isShowing());
        File unpress = new File(home.getFilesDir(), "MosquitoData/Unpress");
        // There is one row for each file in MosquitoData/Unpress.
        assertEquals(unpress.list().length, home.adapter.getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(UNPRESSED[i], colourOf(i, UNPRESSED[i]));
        }

        background.clear();
        // A second start with the data already present must queue no task and still show three
        // rows.
        Home_Class later = Robolectric.buildActivity(Home_Class.class).setup().get();
        assertTrue(background.isEmpty());
        assertEquals(3, later.adapter.getItemCount());

        // A data folder left without its Anim folder still starts.
        Home_Class.deleteRecursively(new File(home.getFilesDir(), "MosquitoData/Anim"));
        // The rows come from Unpress, so removing Anim leaves the count at 3.
        assertEquals(3, Robolectric.buildActivity(Home_Class.class).setup().get().adapter.getItemCount());
    }

    @Test
    public void tapPlaysTheRowWithItsAnimationUntilTheSoundEnds() throws Exception {
        launch();
        grant(WRITE, PHONE);
        // Position 1 is the second row; its animation frames come from Anim/2 and its sound is
        // 2.wav, so positions map to 1-based names.
        tap(1, R.id.mosquitodisplay);

        assertEquals(PRESSED, colourOf(1, PRESSED));
        assertEquals(View.VISIBLE, home.animLayout.getVisibility());
        assertTrue(playing());
        Object firstFrame = home.animationView.getDrawable();
        assertTrue(home.animFramePaths.get(0).endsWith("Anim/2/1.png"));
        // After 250 ms the overlay must show a different frame drawable, so the animation advances
        // while the sound plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(firstFrame == home.animationView.getDrawable());

        // With 1250 ms gone in total, the 1000 ms sound has ended. The row returns to its
        // unpressed art, the overlay goes and selectedPosition goes back to -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(UNPRESSED[1], colourOf(1, UNPRESSED[1]));
        assertEquals(View.GONE, home.animLayout.getVisibility());
        assertEquals(-1, home.selectedPosition);
    }

    @Test
    public void secondTapOnThePlayingRowStopsIt() throws Exception {
        launch();
        grant(WRITE, PHONE);
        tap(0, R.id.mosquitodisplay);
        assertEquals(PRESSED, colourOf(0, PRESSED));
        // A second tap on the same playing row must release the player rather than restart it.
        tap(0, R.id.mosquitodisplay);
        assertNull(home.mediaPlayer);
        assertEquals(UNPRESSED[0], colourOf(0, UNPRESSED[0]));
    }

    @Test
    public void closeButtonStopsTheSoundAndHidesTheOverlay() throws Exception {
        launch();
        grant(WRITE, PHONE);
        tap(2, R.id.mosquitodisplay);
        home.findViewById(R.id.animCloseBtn).performClick();
        assertNull(home.mediaPlayer);
        assertEquals(View.GONE, home.animLayout.getVisibility());
        assertEquals(UNPRESSED[2], colourOf(2, UNPRESSED[2]));
    }

    @Test
    public void saveCopiesTheSoundIntoTheAppFolder() throws Exception {
        launch();
        grant(WRITE);
        tap(1, R.id.saveBtn);
        File saved = external(home.getString(R.string.app_name) + "/2.wav");
        // The saved file under the app-name folder must match the unpacked sound byte for byte;
        // position 1 gives 2.wav.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(home.soundPaths.get(1)).toPath()), Files.readAllBytes(saved.toPath())));
        assertEquals("Save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsACopyAndDeletesItWhenTheChooserReturns() {
        launch();
        grant(WRITE);
        tap(2, R.id.shareBtn);
        // Sharing starts the chooser for a result, and the returned result is what triggers the
        // cleanup checked below.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        Intent send = sentBy(started.intent);
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(external("sharedir/3.wav")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(external("sharedir/3.wav").isFile());

        // Returning RESULT_OK removes the whole sharedir folder, not only 3.wav.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(external("sharedir").exists());
    }

    @Test
    public void withoutPermissionsEachActionAsksForWhatItLacks() {
        launch();
        // Without permissions, a tap creates no player. Playing asks with code 3 for both
        // permissions, and saving asks with code 2 for storage only.
        tap(0, R.id.mosquitodisplay);
        assertNull(home.mediaPlayer);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Arrays.asList(WRITE, PHONE), Arrays.asList(request.requestedPermissions));

        tap(0, R.id.saveBtn);
        request = shadowOf(home).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(WRITE), Arrays.asList(request.requestedPermissions));

        // Once storage is granted, playing asks only for the phone permission it still lacks.
        grant(WRITE);
        tap(0, R.id.mosquitodisplay);
        assertEquals(Arrays.asList(PHONE), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void grantCarriesOutTheSaveOrShareOfTheRowThatAsked() {
        launch();
        tap(1, R.id.shareBtn);
        // Share uses request code 1.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        tap(2, R.id.saveBtn);
        grant(WRITE);

        // Both results act on position 2, the row tapped last. The save writes 3.wav, and the
        // share sends sharedir/3.wav even though share was tapped on row 1.
        home.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(external(home.getString(R.string.app_name) + "/3.wav").isFile());
        home.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent send = sentBy(shadowOf(home).getNextStartedActivityForResult().intent);
        assertEquals(Uri.fromFile(external("sharedir/3.wav")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusalRemindsOrOffersTheSettings() {
        launch();
        tap(0, R.id.saveBtn);
        // When the rationale should show, a denial leads to a toast and the same request again,
        // with code 2.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        home.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow permission", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

        // When no rationale should show, a denial leads to an alert whose positive button opens
        // this package's details page in Settings.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        home.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + home.getPackageName()), details.getData());

        // For code 3, the alert's negative button asks again with code 3.
        home.onRequestPermissionsResult(3, new String[] {WRITE, PHONE}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    @Test
    public void optionsPopupSharesRatesAndOpensTheTerms() {
        launch();
        home.findViewById(R.id.optionBtn).performClick();
        // The share row in the options popup sends plain text that names the app and ends with the
        // store page.
        home.optionPopup.getContentView().findViewById(R.id.ShareLayout).performClick();
        Intent text = sentBy(shadowOf(home).getNextStartedActivity());
        assertEquals("text/plain", text.getType());
        String message = text.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains(home.getString(R.string.app_name)) && message.endsWith(STORE));

        home.findViewById(R.id.optionBtn).performClick();
        home.optionPopup.getContentView().findViewById(R.id.RateLayout).performClick();
        // The rate row opens menuDialog, whose rate-now icon opens the store page.
        home.menuDialog.findViewById(R.id.mRateNowicon).performClick();
        assertEquals(Uri.parse(STORE), shadowOf(home).getNextStartedActivity().getData());

        home.findViewById(R.id.optionBtn).performClick();
        home.optionPopup.getContentView().findViewById(R.id.termsLayout).performClick();
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(Policy_Class.class.getName(), terms.getComponent().getClassName());
        Policy_Class policy = Robolectric.buildActivity(Policy_Class.class, terms).setup().get();
        // Policy_Class's content is a ScrollView whose first child is a TextView holding
        // R.string.terms.
        ScrollView scroll = (ScrollView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(home.getString(R.string.terms), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void firstBackShowsTheRateDialogOnceAndLaterCounts() {
        launch();
        home.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Later closes the dialog and stores later as 1 while leaving rateFinish false. The next
        // back then goes straight to Finish_Class.
        rate.findViewById(R.id.aLaterBtn).performClick();
        assertFalse(rate.isShowing());
        assertEquals(1, PrefsHelper.getLater());
        assertFalse(PrefsHelper.getRateFinish());

        home.onBackPressed();
        assertEquals(Finish_Class.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateNowOrTheThirdLaterEndsThePrompt() {
        launch();
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.aRateNowBtn).performClick();
        assertEquals(Uri.parse(STORE), shadowOf(home).getNextStartedActivity().getData());
        assertTrue(PrefsHelper.getRateFinish());

        // Prefs are reset to put later at 2, so one more Later is the third one and sets
        // rateFinish.
        PrefsHelper.setRateFinish(false);
        PrefsHelper.setInitRate(false);
        PrefsHelper.setLater(2);
        launch().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.aLaterBtn).performClick();
        assertTrue(PrefsHelper.getRateFinish());

        // With rateFinish set, each of 20 fresh starts must open no new dialog, checked by the
        // identity of the latest dialog, and must go to Finish_Class.
        for (int i = 0; i < 20; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            launch().onBackPressed();
            assertTrue(before == ShadowDialog.getLatestDialog());
            assertEquals(Finish_Class.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backDoesNothingWhileTheOverlayShows() {
        launch();
        grant(WRITE, PHONE);
        tap(0, R.id.mosquitodisplay);
        // While the overlay shows, back starts nothing and does not set rateDialogShown.
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.rateDialogShown);
    }

    @Test
    public void finishScreenLeavesTheAppOrGoesBack() {
        // Exit and Back both leave the activity finishing; this test does not tell finishAffinity
        // apart from finish.
        Finish_Class leave = Robolectric.buildActivity(Finish_Class.class).setup().get();
        leave.findViewById(R.id.exitBtn).performClick();
        assertTrue(leave.isFinishing());
        Finish_Class stay = Robolectric.buildActivity(Finish_Class.class).setup().get();
        stay.findViewById(R.id.backBtn).performClick();
        assertTrue(stay.isFinishing());
    }

    @Test
    public void phoneStateStopsPlaybackWhileResumedOnly() {
        launch();
        grant(WRITE, PHONE);
        tap(0, R.id.mosquitodisplay);
        // A phone-state broadcast, drained by idle, stops the sound and hides the overlay while
        // the activity is resumed.
        home.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertNull(home.mediaPlayer);
        assertEquals(View.GONE, home.animLayout.getVisibility());

        controller.pause();
        // After a pause, no receiver remains registered on the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void belowApi23PlaySaveAndShareAskForNothing() {
        launch();
        // SDK_INT is lowered to 22 only after launch, so just the tap-time checks see it. Play,
        // save and share then all work with no permission granted, and none is requested.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        tap(0, R.id.mosquitodisplay);
        assertTrue(playing());
        tap(0, R.id.saveBtn);
        assertTrue(external(home.getString(R.string.app_name) + "/1.wav").isFile());
        tap(0, R.id.shareBtn);
        assertEquals("audio/*", sentBy(shadowOf(home).getNextStartedActivityForResult().intent).getType());
        assertNull(shadowOf(home).getLastRequestedPermission());
    }
}
