/*
 * Each test starts MainActivity through the phone helper, often connects a dongle built by
 * dongle(), and moves time with Phone.idle or polls with Phone.waitFor before checking the
 * Controller's parsed groups, the views, toasts, and the commands and values the dongle records.
 * The config-file tests fill phone.served and read phone.requests instead. connectedAndSynced is
 * the common start for tests that need the first group already read, and reply lets a test feed
 * answers by broadcast without the dongle. tearDown calls phone.stop after every test.
 */
package com.calvetro.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.obd.blue.BluetoothConnectService;
import com.calvetro.obd.bean.SettingItem;
import com.calvetro.obd.stub.ObdDongle;
import com.calvetro.obd.ui.ScanFragment;
import com.calvetro.obd.ui.SettingFragment;
import com.calvetro.obd.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One test a job, each from MainActivity with the stand-in dongle and a local config server, and
 * the sync's handling of replies that come otherwise than one to each command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class JobsTest {
    private final Phone phone = new Phone();

    /**
     * The tests read these back: IDLE and BOOST as the first two Engine rows, UNITS "1" as
     * Imperial and LABEL as the second Display row; LAUNCH and BRIGHT are absent, so they start
     * unknown to the dongle.
     */
    static ObdDongle dongle(String name, String address) {
        Map<String, String> values = new HashMap<>();
        values.put("IDLE", "900");
        values.put("BOOST", "1.5");
        values.put("UNITS", "1");
        values.put("LABEL", "MYCAR-TRACKDAY-2026");
        return new ObdDongle(name, address, values);
    }

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void tearDown() {
        phone.stop();
    }

    private Controller controller() {
        return Controller.getController(phone.activity);
    }

    /**
     * Finds the selected group's list through the fragment tag, the group name, that
     * SettingFragment gives each GroupFragment.
     */
    private ListView groupList() {
        SettingFragment settings = (SettingFragment) phone.screen();
        String group = controller().getSettingGroupList().get(controller().getSelectedGroupPos()).getName();
        return settings.getChildFragmentManager().findFragmentByTag(group).getView().findViewById(R.id.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Items of type cmd are left out; every other item must have isSync set.
     */
    private boolean synced(int group) {
        for (SettingItem item : controller().getSettingGroupList().get(group).getList()) {
            if (!item.isSync() && !item.getType().equals("cmd")) return false;
        }
        return true;
    }

    /**
     * Connected to a fresh dongle, once the first group's background sync has read every item.
     */
    private ObdDongle connectedAndSynced() throws Exception {
        ObdDongle dongle = dongle("OBD-EMU-7F21", "00:11:22:33:44:55");
        phone.start();
        phone.connect(dongle);
        Phone.idle(2500);
        // assertTrue turns a waitFor that gives up into a failure here.
        assertTrue(Phone.waitFor(() -> synced(0)));
        Phone.idle(0);
        return dongle;
    }

    private void selectTab(int position) {
        TabLayout tabs = phone.screen().getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(position).select();
        Phone.idle(0);
    }

    @Test
    public void firstStartSeedsFilesAndLoadsTheEmulatorFile() throws Exception {
        MainActivity activity = phone.start();
        // A first start copies both raw files into app storage unchanged.
        assertEquals(FileUtils.getRawData(activity, R.raw.devices), FileUtils.getMyFile(activity, "devices.json"));
        assertEquals(FileUtils.getRawData(activity, R.raw.emulator), FileUtils.getMyFile(activity, "emulator.json"));
        assertEquals("OBD Emulator Dongle", controller().getDeviceLinkMap().get("OBD-EMU").getName());
        assertEquals("Engine", controller().getSettingGroupList().get(0).getName());
        assertEquals("Display", controller().getSettingGroupList().get(1).getName());
        // Display has four items, the rows 0 to 3 used by the later tests.
        assertEquals(4, controller().getSettingGroupList().get(1).getList().size());
        // The theme color gains a full alpha byte: served "102030" below becomes 0xff102030.
        assertEquals(0xff1E88E5, controller().getTitleBg());
        assertEquals(0xffFAFAFA, controller().getWindowBg());
    }

    @Test
    public void refreshReplacesTheSavedTableAndDeviceFiles() throws Exception {
        String table = "{\"devices\":[{\"id\":\"OBD-EMU\",\"name\":\"OBD Emulator Dongle\",\"link\":\"emulator.json\"},"
                + "{\"id\":\"TRK\",\"name\":\"Track Dongle\",\"link\":\"track.json\"}]}";
        String track = "{\"ui\":[{\"group\":\"Track\",\"parameters\":[]}]}";
        String emulator = "{\"ui\":[{\"group\":\"Served\",\"parameters\":[]}],\"theme\":{\"title_bg\":\"102030\"}}";
        phone.served.put("devices.json", table);
        phone.served.put("track.json", track);
        phone.served.put("emulator.json", emulator);
        MainActivity activity = phone.start();
        // track.json is fetched only because the served table lists it; the sleep leaves time
        // after that request before the saved files are read.
        Phone.waitFor(() -> phone.requests.contains("track.json"));
        Thread.sleep(200);
        assertEquals(table, FileUtils.getMyFile(activity, "devices.json"));
        assertEquals(track, FileUtils.getMyFile(activity, "track.json"));
        assertEquals("Track Dongle", controller().getDeviceLinkMap().get("TRK").getName());
        // With no last device saved, Config gives emulator.json, so the served copy replaces the
        // seeded groups and title color.
        assertEquals("Served", controller().getSettingGroupList().get(0).getName());
        assertEquals(0xff102030, controller().getTitleBg());
    }

    @Test
    public void scanListsOnlyKnownDongles() throws Exception {
        // Headset-01 contains no id from the device table, so only the second dongle is listed.
        dongle("Headset-01", "00:11:22:33:44:01").advertise();
        dongle("OBD-EMU-7F21", "00:11:22:33:44:55").advertise();
        phone.start();
        phone.allowScan();
        Phone.idle(1000);
        ListView list = phone.screen().getView().findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("OBD Emulator Dongle", text(list.getChildAt(0), R.id.name));
        assertEquals("00:11:22:33:44:55", text(list.getChildAt(0), R.id.address));
    }

    @Test
    public void connectOpensSettingsAndTheSameButtonDisconnects() throws Exception {
        ObdDongle dongle = dongle("OBD-EMU-7F21", "00:11:22:33:44:55");
        phone.start();
        phone.connect(dongle);
        // Nothing is written to the dongle before ATE1.
        assertEquals("ATE1", dongle.commands().get(0));
        assertEquals("Setting", phone.activity.getSupportActionBar().getTitle());

        BottomNavigationView nav = phone.activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_scan);
        Phone.idle(0);
        ListView list = phone.screen().getView().findViewById(R.id.listView);
        TextView button = list.getChildAt(0).findViewById(R.id.connect);
        // The connected dongle's row shows Disconnect, and the same button toggles back to
        // Connect.
        assertEquals("Disconnect", button.getText().toString());
        button.performClick();
        Phone.idle(0);
        assertFalse(BluetoothConnectService.isConnect());
        assertEquals("Connect", button.getText().toString());

        button.performClick();
        // A second press connects again and reopens settings.
        assertTrue(Phone.waitFor(() -> phone.screen() instanceof SettingFragment));
        // Losing the link while on settings gives a toast and returns both the screen and the
        // bottom bar to scan.
        dongle.drop();
        Phone.idle(0);
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen() instanceof ScanFragment);
        assertEquals(R.id.navigation_scan, nav.getSelectedItemId());
    }

    @Test
    public void settingsScreenHasOneTabAGroup() throws Exception {
        phone.start();
        phone.connect(dongle("OBD-EMU-7F21", "00:11:22:33:44:55"));
        TabLayout tabs = phone.screen().getView().findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Engine", tabs.getTabAt(0).getText());
        assertEquals("Display", tabs.getTabAt(1).getText());
        // Selecting tab 1 also stores position 1 in the Controller.
        selectTab(1);
        assertEquals(1, controller().getSelectedGroupPos());
        SettingFragment settings = (SettingFragment) phone.screen();
        // Switching tabs hides fragments rather than removing them, so both stay findable by tag.
        assertTrue(settings.getChildFragmentManager().findFragmentByTag("Engine").isHidden());
        assertFalse(settings.getChildFragmentManager().findFragmentByTag("Display").isHidden());
    }

    @Test
    public void syncShowsTheDonglesValues() throws Exception {
        ObdDongle dongle = connectedAndSynced();
        ListView list = groupList();
        assertEquals("900", text(list.getChildAt(0), R.id.valueTextView));
        assertEquals("1.5", text(list.getChildAt(1), R.id.valueTextView));
        // LAUNCH is unknown to the dongle: ERROR puts the default back and still counts as synced.
        assertTrue(list.getChildAt(2).findViewById(R.id.negativeButton).isSelected());
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.selectCheckBox)).isChecked());

        selectTab(1);
        assertTrue(Phone.waitFor(() -> synced(1)));
        Phone.idle(0);
        list = groupList();
        assertEquals("Imperial", text(list.getChildAt(0), R.id.valueTextView));
        assertEquals("MYCAR-TRACKDAY-2026", text(list.getChildAt(1), R.id.valueTextView));
        // Brightness has no get command: its value is written instead.
        assertEquals("5", dongle.value("BRIGHT"));
    }

    /**
     * Sends the result broadcast the service would send, so replies can arrive without a command,
     * twice or out of order.
     */
    private void reply(String itemName, String data) {
        phone.activity.sendBroadcast(new Intent(BluetoothConnectService.ACTION_BLUETOOTH_RESPONSE_RESULT)
                .putExtra("data", data).putExtra("itemName", itemName));
        Phone.idle(0);
    }

    @Test
    public void syncTakesAValueBeforeABreakAndGoesOnAfterALateReply() throws Exception {
        ObdDongle dongle = dongle("OBD-EMU-7F21", "00:11:22:33:44:55");
        phone.start();
        phone.connect(dongle);
        // From here the test feeds answers itself with reply.
        dongle.silent = true;
        assertTrue(Phone.waitFor(() -> dongle.commands().contains("IDLE?")));
        // The reply carries the echoed command and line ends; 900 is what gets stored.
        reply("Idle speed", "IDLE?\r900\r\n");
        SettingItem idle = controller().getSettingGroupList().get(0).getList().get(0);
        assertEquals("900", idle.getValue());
        assertTrue(idle.isSync());
        // Boost limit is asked now and never answers; the idle speed's answer comes again, late.
        assertEquals("BOOST?", last(dongle.commands()));
        // This late, second answer for Idle speed arrives while BOOST? is outstanding; the test
        // only requires that the group still ends fully synced.
        reply("Idle speed", "IDLE?\r900");
        dongle.silent = false;
        Phone.idle(5000);
        assertTrue(Phone.waitFor(() -> synced(0)));
    }

    @Test
    public void changesAreSentAndOnlyValidOnes() throws Exception {
        ObdDongle dongle = connectedAndSynced();
        ListView list = groupList();
        // One press moves IDLE from 900 to 901 on the dongle.
        list.getChildAt(0).findViewById(R.id.plusButton).performClick();
        assertTrue(Phone.waitFor(() -> "901".equals(dongle.value("IDLE")) && synced(0)));

        list = groupList();
        list.getChildAt(1).findViewById(R.id.valueTextView).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("2.0");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> "2.0".equals(dongle.value("BOOST"))));

        list.getChildAt(0).findViewById(R.id.valueTextView).performClick();
        input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("5000");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        // 5000 fails the idle item's range and raises this toast.
        assertEquals("Value out of range", ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).findViewById(R.id.valueTextView).performClick();
        input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("");
        // An empty entry is checked by count: no command at all may be written.
        int sent = dongle.commands().size();
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertEquals(sent, dongle.commands().size());

        list.getChildAt(2).findViewById(R.id.positiveButton).performClick();
        // The positive button writes 1; getBoolCmd formats set with 1 for on.
        assertTrue(Phone.waitFor(() -> "1".equals(dongle.value("LAUNCH"))));

        selectTab(1);
        // Unlike elsewhere the result is not asserted; the test goes on either way.
        Phone.waitFor(() -> synced(1));
        groupList().getChildAt(0).findViewById(R.id.valueTextView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first choice of the Units list sets UNITS to 0, from Imperial's 1.
        assertTrue(Phone.waitFor(() -> "0".equals(dongle.value("UNITS"))));

        dongle.silent = true;
        // With the dongle silent, the fourth Display item's write is never confirmed; after two
        // seconds ATZ is the last command, the toast reports failure and the item stays unsynced.
        groupList().getChildAt(3).findViewById(R.id.positiveButton).performClick();
        Phone.idle(2000);
        assertEquals("ATZ", last(dongle.commands()));
        assertEquals("Set failure", ShadowToast.getTextOfLatestToast());
        assertFalse(controller().getSettingGroupList().get(1).getList().get(3).isSync());
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void settingTabNeedsAConnectionAndBackCloses() throws Exception {
        phone.start();
        BottomNavigationView nav = phone.activity.findViewById(R.id.nav_view);
        // Without a connection the setting tab is refused with a toast and the bar stays on scan.
        nav.setSelectedItemId(R.id.navigation_setting);
        Phone.idle(100);
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen() instanceof ScanFragment);
        assertEquals(R.id.navigation_scan, nav.getSelectedItemId());
        // Back on the scan screen finishes the activity.
        phone.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(phone.activity.isFinishing());
    }
}
