/*
 * Robolectric tests of the app's start-up path: application set-up, the tab screen's
 * storage-permission flow, the tab reopened on a later start, the home-screen widget entry, the
 * colour broadcast reaching the tab icons, and two settings-screen cases. Each test builds
 * activities through Robolectric controllers and plays the user's answer to the permission request
 * by calling onRequestPermissionsResult itself. Results are read back through shadows and the
 * application's default SharedPreferences, which persist across every activity a test builds.
 * tabTags turns the ShadowTabHost into the list of tab tags the activity added, which is how most
 * tests tell whether the tabs were built.
 */
package com.pelvedex.android.mediaexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A single-permission array passed both to grantPermissions and to onRequestPermissionsResult,
     * so the grant and the delivered result always name the same permission.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Test 69 casts this to MediaExplorer, so the test manifest must declare that class as the
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The four tab tags in the order the assertions expect; tabTags reports only tags listed here,
     * so a tab under any other tag goes unseen.
     */
    private static final String[] TAGS = {"video", "image", "music", "explorer"};

    /** The tags of the tabs the activity added, in the order of TAGS. */
    private List<String> tabTags(MediaTabActivity activity) {
        ShadowTabHost host = shadowOf(activity.getTabHost());
        List<String> tags = new ArrayList<>();
        // Walking TAGS instead of the host's children makes the result follow TAGS order whatever
        // order the tabs were added in; an empty list means no tab exists yet.
        for (String tag : TAGS) {
            if (host.getSpecByTag(tag) != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    @Test
    public void applicationRepairsColorationAndCreatesChannel() {
        // The test expects onCreate to replace the stored value "7" with "0", while the value "1"
        // written below survives a second onCreate unchanged.
        defaults().edit().putString("key_preference_coloration", "7").commit();
        ((MediaExplorer) app).onCreate();
        assertEquals("0", defaults().getString("key_preference_coloration", null));

        defaults().edit().putString("key_preference_coloration", "1").commit();
        ((MediaExplorer) app).onCreate();
        assertEquals("1", defaults().getString("key_preference_coloration", null));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel id comes from MediaExplorer itself, so this check keeps working if the id
        // changes.
        assertNotNull(nm.getNotificationChannel(MediaExplorer.getNotificationChannelId(app)));
        assertTrue(PermissionChecker.checkPermissions(app));
    }

    @Test
    public void firstStartShowsHistoryThenAsksForStorageThenShowsFourTabs() {
        // setup() runs create, start and resume; on a first run with no grant, the test expects
        // the history dialog, a storage request and no tabs yet.
        MediaTabActivity activity = Robolectric.buildActivity(MediaTabActivity.class).setup().get();

        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_history),
                shadowOf(history).getMessage().toString());
        // getLastRequestedPermission returns what the activity passed to requestPermissions, so
        // element 0 is the first permission it asked for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(tabTags(activity).isEmpty());

        // The shadow grant plus the callback with PERMISSION_GRANTED stand for the user allowing
        // the request; 100 is the request code these tests pass in every callback.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(100, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("video", "image", "music", "explorer"), tabTags(activity));

        // A second start is no first run: no history dialog.
        ShadowAlertDialog.reset();
        // The second activity shares the same default preferences, so state stored by the first
        // start carries over.
        Robolectric.buildActivity(MediaTabActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedStorageShowsSettingsDialog() {
        MediaTabActivity activity = Robolectric.buildActivity(MediaTabActivity.class).setup().get();
        // A denied result is expected to open a dialog whose positive button leads to the app's
        // settings page.
        activity.onRequestPermissionsResult(100, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_dialog_text),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click before the started intents are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Robolectric also records the ACTION_REQUEST_PERMISSIONS intent that requestPermissions
        // started, so those entries are skipped to reach the settings intent.
        while (settings != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void storageGrantedInSettingsAfterADenialShowsTheTabsOnReturn() {
        // The controller is kept so the same activity can go through pause/stop and
        // restart/resume, like leaving for the settings page and coming back.
        ActivityController<MediaTabActivity> tabs = Robolectric.buildActivity(MediaTabActivity.class).setup();
        tabs.get().onRequestPermissionsResult(100, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tabs.pause().stop();

        shadowOf(app).grantPermissions(STORAGE);
        // No second onRequestPermissionsResult is sent; the tabs are expected to appear from the
        // restart and resume alone once the grant exists.
        tabs.restart().resume();
        assertEquals(List.of("video", "image", "music", "explorer"), tabTags(tabs.get()));
    }

    @Test
    public void chosenTabIsReopenedOnNextStart() {
        // Granting first skips the request path, so setup builds the tabs at once.
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<MediaTabActivity> first = Robolectric.buildActivity(MediaTabActivity.class).setup();
        first.get().getTabHost().setCurrentTabByTag("music");
        // Running through destroy lets the activity finish whatever it stores on leaving before
        // the second instance reads the preferences.
        first.pause().stop().destroy();

        MediaTabActivity second = Robolectric.buildActivity(MediaTabActivity.class).setup().get();
        assertEquals("music", second.getTabHost().getCurrentTabTag());
    }

    @Test
    public void widgetTapOnFreshInstallOpensMusicTab() {
        // The widget shadow creates the widget and inflates its layout, so the play-info area can
        // be clicked like on the home screen.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AudioAppWidgetProvider.class, R.layout.layout_audio_widget);
        widgets.getViewFor(widgetId).findViewById(R.id.linearlayout_playinfo).performClick();
        // The intent that the click started becomes the launch intent; pause() afterwards stands
        // for the permission request covering the screen.
        ActivityController<MediaTabActivity> tabs = Robolectric.buildActivity(MediaTabActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().pause();

        // Allow in the storage request, which then returns to the screen.
        shadowOf(app).grantPermissions(STORAGE);
        // The permission result arrives while the activity is paused, and resume follows it,
        // matching the order of a real return from the request.
        tabs.get().onRequestPermissionsResult(100, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        tabs.resume();
        assertEquals("music", tabs.get().getTabHost().getCurrentTabTag());
    }

    @Test
    public void themeChangeReachesTabIcons() {
        shadowOf(app).grantPermissions(STORAGE);
        MediaTabActivity activity = Robolectric.buildActivity(MediaTabActivity.class).setup().get();
        // A real TabHost puts each indicator into its TabWidget; Robolectric's keeps them aside.
        TabWidget widget = activity.getTabHost().getTabWidget();
        for (String tag : TAGS) {
            // Each tab's indicator view is detached from its present parent and added to the
            // TabWidget, so getChildTabViewAt(i) finds the tab for TAGS[i].
            View indicator = shadowOf(shadowOf(activity.getTabHost()).getSpecByTag(tag)).getIndicatorAsView();
            ((ViewGroup) indicator.getParent()).removeView(indicator);
            widget.addView(indicator);
        }

        // Coloration "1" is the value for which the test expects every tab icon to switch to its
        // black drawable.
        defaults().edit().putString("key_preference_coloration", "1").commit();
        // The activity is expected to react to this local broadcast action; idling the looper
        // delivers the broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("setting_color_processing"));
        shadowOf(Looper.getMainLooper()).idle();

        int[] black = {R.drawable.tab_icon_video_black, R.drawable.tab_icon_image_black,
                R.drawable.tab_icon_music_black, R.drawable.tab_icon_files_black};
        // black follows TAGS order, so child i must show black[i]; for example child 2 is the
        // music tab and must show tab_icon_music_black.
        for (int i = 0; i < black.length; i++) {
            ImageView icon = widget.getChildTabViewAt(i).findViewById(R.id.ic_tab);
            // getCreatedFromResId tells which drawable resource the ImageView was given.
            assertEquals(black[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void resetInSettingsRestoresDefaults() {
        // Values away from the defaults give the reset something to restore.
        defaults().edit().putString("key_preference_coloration", "5")
                .putBoolean("key_finish_confirm", false).commit();
        MediaExplorerSetting setting = Robolectric.buildActivity(MediaExplorerSetting.class).setup().get();
        // Clicking the initialization preference is expected to open a confirmation dialog whose
        // positive button runs the reset.
        setting.onPreferenceTreeClick(setting.getPreferenceScreen(),
                setting.findPreference("key_preference_initialization"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", defaults().getString("key_preference_coloration", null));
        assertTrue(MediaExplorerSetting.getPrefBoolean(setting, "key_finish_confirm", false));
        // key_audio.playmode was never written in this test, so reading 512 instead of the
        // fallback 0 shows the reset stored it.
        assertEquals(512, MediaExplorerSetting.getPrefInt(setting, "key_audio.playmode", 0));
    }

    @Test
    public void settingsOpenWithASavedPresetTheEqualizerLacks() {
        // This first settings instance only supplies the number of entries in the equalizer list.
        ListPreference first = (ListPreference) Robolectric.buildActivity(MediaExplorerSetting.class)
                .setup().get().findPreference("key_preference_equalizer");
        // One past the last preset: the list holds OFF and each preset.
        MediaExplorerSetting.putPrefInt(app, "key_preference_equalizer", first.getEntries().length - 1);

        // With entries OFF, P0 and P1 the length is 3 and the stored int is 2, one past preset
        // index 1; reopening the settings is expected to show the value "-1".
        MediaExplorerSetting setting = Robolectric.buildActivity(MediaExplorerSetting.class).setup().get();
        ListPreference pref = (ListPreference) setting.findPreference("key_preference_equalizer");
        assertEquals("-1", pref.getValue());
    }
}
