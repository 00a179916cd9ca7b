/*
 * Each test checks one rule: how SettingItem and StringUtils parse, format and range-check values,
 * how Controller matches device names, and the branches of the start and scan that the main jobs
 * leave out, such as broken config replies, permission rationale and refusal, scan timeout,
 * failure and cancellation, and a refresh while connected. The parsing tests build their objects
 * from JSON strings and need no activity. The other tests drive the app through Phone, which
 * starts a local config server and then the activity. JUnit makes a new instance for each test, so
 * each test gets its own Phone, server and activity.
 */
package com.calvetro.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;

import com.calvetro.obd.bean.Config;
import com.calvetro.obd.blue.BluetoothConnectService;
import com.calvetro.obd.ui.ScanFragment;
import com.calvetro.obd.bean.Device;
import com.calvetro.obd.bean.SettingItem;
import com.calvetro.obd.stub.ObdDongle;
import com.calvetro.obd.utils.FileUtils;
import com.calvetro.obd.utils.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the jobs rest on, and the scan's and the refresh's other branches.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Its controller stays null until start runs, and tearDown relies on that.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        // A test that never calls start leaves controller null, and so does a test that stops the
        // phone itself and then clears controller; in both cases stop is not called here a second
        // time.
        if (phone.controller != null) phone.stop();
    }

    /**
     * Builds a SettingItem from a config entry by parseJson, as the app reads one; a string that
     * is not valid JSON makes JSONObject throw before parseJson runs.
     */
    private static SettingItem item(String json) throws Exception {
        SettingItem item = new SettingItem();
        item.parseJson(new JSONObject(json));
        return item;
    }

    @Test
    public void rangeChecksUseOnlyTheGivenBounds() throws Exception {
        SettingItem bounded = item("{\"type\":\"int\",\"min\":600,\"max\":1200}");
        // The bounds are inclusive: 600 and 1200 pass, 599 and 1201 fail.
        assertTrue(bounded.isRange(600) && bounded.isRange(1200));
        assertFalse(bounded.isRange(599) || bounded.isRange(1201));
        // isRangeMax and isRangeMin each test one side only, so 10 passes the max check although
        // it is under the min of 600.
        assertFalse(bounded.isRangeMax(1201));
        assertTrue(bounded.isRangeMax(10));
        assertFalse(bounded.isRangeMin(599));
        // With no min given, no lower bound applies: -1000 passes both isRange and isRangeMin,
        // while 2.6 fails against the max of 2.5.
        SettingItem onlyMax = item("{\"type\":\"float\",\"max\":2.5}");
        assertTrue(onlyMax.isRange(-1000f) && onlyMax.isRangeMin(-1000f));
        assertFalse(onlyMax.isRange(2.6f));
    }

    @Test
    public void textLookupFollowsTheValues() throws Exception {
        SettingItem units = item("{\"type\":\"enum\",\"texts\":[\"Metric\",\"Imperial\"],\"values\":[\"0\",\"1\"],\"default\":\"0\"}");
        // getText looks a value up in values and returns the text at the same index: "1" is at
        // index 1, which gives "Imperial"; a value that values lacks, such as "7", comes back
        // unchanged.
        assertEquals("Imperial", units.getText("1"));
        assertEquals("7", units.getText("7"));
        // getValue starts at the default "0", whose text is "Metric".
        assertEquals("Metric", units.getText(units.getValue()));
        // An index past the end of texts (2 in a two-entry list) gives an empty string rather than
        // throwing.
        assertEquals("", units.getTexts(2));
    }

    @Test
    public void boolCommandsAndSetResultsFollowTheSetFormat() throws Exception {
        // The %d in the set format takes 1 for true and 0 for false.
        SettingItem launch = item("{\"type\":\"bool\",\"set\":\"LAUNCH=%d\",\"default\":0}");
        assertEquals("LAUNCH=1", launch.getBoolCmd(true));
        assertEquals("LAUNCH=0", launch.getBoolCmd(false));
        // A reply to this item's own command counts as its set result; a reply for another
        // setting, or null, does not.
        assertTrue(launch.isSettingResult("LAUNCH=1\rOK"));
        assertFalse(launch.isSettingResult("IDLE=900\rOK"));
        assertFalse(launch.isSettingResult(null));
        // A cmd item whose set has no %d still matches its reply "ATZ\rOK".
        assertTrue(item("{\"type\":\"cmd\",\"set\":\"ATZ\"}").isSettingResult("ATZ\rOK"));
        // resetDefalut puts back the default: after setValue("1") the value reads "0" again, and
        // the default, given as the JSON number 0, comes back as the string "0".
        launch.setValue("1");
        launch.resetDefalut();
        assertEquals("0", launch.getValue());
    }

    @Test
    public void numbersAreParsedFromShownValuesAndReplies() {
        // parseInt trims spaces but gives 0 for anything that is not a whole number, such as
        // "1.5", and parseFloat gives 0 for text.
        assertEquals(12, StringUtils.parseInt(" 12 "));
        assertEquals(0, StringUtils.parseInt("1.5"));
        assertEquals(0, StringUtils.parseFloat("abc"), 0);
        assertEquals(-0.5f, StringUtils.parseFloat("-0.5"), 0);
        // parseIntResult takes the number out of a reply that has other characters around it and
        // keeps a minus sign, so "T-3" gives -3; a reply with no digits gives 0.
        assertEquals(800, StringUtils.parseIntResult("800rpm"));
        assertEquals(-3, StringUtils.parseIntResult("T-3"));
        assertEquals(0, StringUtils.parseIntResult("NODATA"));
    }

    @Test
    public void formattedNumbersKeepNoTrailingZeros() {
        // formatNumber rounds to the given number of decimals and drops trailing zeros and a bare
        // point: 0.1234567 with 6 decimals becomes 0.123457, and 2.0 becomes "2".
        assertEquals("1.5", StringUtils.formatNumber(1.50f, 6));
        assertEquals("2", StringUtils.formatNumber(2.0f, 6));
        assertEquals("0.123457", StringUtils.formatNumber(0.1234567f, 6));
        assertEquals("0", StringUtils.formatNumber(0f, 6));
    }

    @Test
    public void onlyJsonObjectsAndArraysAreJson() {
        assertTrue(StringUtils.isJson("{\"devices\":[]}"));
        assertTrue(StringUtils.isJson("[]"));
        // HTML, a bare number and an empty string are refused; the broken-reply test below serves
        // the same kinds of bodies.
        assertFalse(StringUtils.isJson("<html>"));
        assertFalse(StringUtils.isJson("42"));
        assertFalse(StringUtils.isJson(""));
    }

    @Test
    public void devicesMatchByIdInTheName() throws Exception {
        // Clears the static Controller, so getController builds a new one for the test application
        // instead of reusing one from an earlier test.
        Phone.reset();
        Controller controller = Controller.getController(RuntimeEnvironment.getApplication());
        // Empties the table, so the device put below is the only one that can match.
        controller.getDeviceLinkMap().clear();
        Device device = new Device();
        device.parseJson(new JSONObject("{\"id\":\"TRK\",\"name\":\"Track Dongle\",\"link\":\"track.json\"}"));
        controller.getDeviceLinkMap().put(device.getId(), device);
        assertEquals(device, controller.getDevice("TRK"));
        // A name matches when the device id is in it: "TRK-0042" finds TRK, and "Headset" finds
        // nothing.
        assertEquals(device, controller.getDevice("TRK-0042"));
        assertNull(controller.getDevice("Headset"));
        // isCalvetroDevice gives false for null, and a name with no matching device is returned
        // unchanged as its full name.
        assertFalse(controller.isCalvetroDevice(null));
        assertEquals("Headset", controller.getDeviceFullName("Headset"));
        // updateLastDevice saves the matched device's link file; a name with no match saves
        // emulator.json instead.
        controller.updateLastDevice("TRK-0042");
        assertEquals("track.json", Config.getLastDevice(RuntimeEnvironment.getApplication()));
        controller.updateLastDevice("Headset");
        assertEquals("emulator.json", Config.getLastDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void emptyOrBrokenRepliesKeepTheSavedFiles() throws Exception {
        // Phone answers the empty body with status 200 and no content, so the emulator file
        // arrives as a successful but empty reply, while the device table arrives as HTML.
        phone.served.put("devices.json", "<html>");
        phone.served.put("emulator.json", "");
        MainActivity activity = phone.start();
        // Both saved files still equal the bundled raw copies, so neither bad reply was written
        // over them.
        assertEquals(FileUtils.getRawData(activity, R.raw.devices), FileUtils.getMyFile(activity, "devices.json"));
        assertEquals(FileUtils.getRawData(activity, R.raw.emulator), FileUtils.getMyFile(activity, "emulator.json"));
        // The settings still come from the kept emulator file, which gives two groups.
        assertEquals(2, Controller.getController(activity).getSettingGroupList().size());
    }

    @Test
    public void rationaleDialogOpensTheAppSettings() throws Exception {
        // The app is told a rationale should be shown, so the test expects start to end with a
        // dialog instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MainActivity activity = phone.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button should open the system details page for this app, named by the
        // package: URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.calvetro.obd", intent.getDataString());
        assertEquals(View.VISIBLE, phone.screen().getView().findViewById(R.id.againButton).getVisibility());
    }

    @Test
    public void refusedPermissionOffersRetryThatScans() throws Exception {
        MainActivity activity = phone.start();
        // A denied answer to the location request should leave the retry button visible.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        View again = phone.screen().getView().findViewById(R.id.againButton);
        assertEquals(View.VISIBLE, again.getVisibility());
        // Bluetooth is on and a dongle is advertising before the retry, so the retry's scan should
        // list exactly one device within 1 s and then hide the button.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JobsTest.dongle("OBD-EMU-0001", "00:11:22:33:44:66").advertise();
        again.performClick();
        Phone.idle(1000);
        assertEquals(1, Controller.getController(activity).getBluetoothList().size());
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void timeoutWithNothingFoundScansAgain() throws Exception {
        phone.start();
        phone.allowScan();
        // Idles 15 s with nothing advertising, so the scan ends with an empty list.
        Phone.idle(15000);
        ObdDongle dongle = JobsTest.dongle("OBD-EMU-0001", "00:11:22:33:44:66");
        dongle.advertise();
        // A dongle that starts advertising afterwards is not yet listed after 1 s, but it appears
        // after 2.5 s more, once the scan runs again.
        Phone.idle(1000);
        ListView list = phone.screen().getView().findViewById(R.id.listView);
        assertEquals(0, list.getAdapter().getCount());
        Phone.idle(2500);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void closingTheAppCancelsThePendingRescan() throws Exception {
        phone.start();
        phone.allowScan();
        Phone.idle(15000);
        // Stops the app while the rescan is still pending; controller is cleared so tearDown does
        // not stop the phone a second time.
        phone.stop();
        phone.controller = null;
        Phone.idle(2500);
        // After the 2.5 s in which the rescan would have started, no scan callback is left
        // registered with the LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void newSearchAfterBluetoothWasOffAsksForItThenScans() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        MainActivity activity = phone.start();
        ShadowActivity shadow = shadowOf(activity);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The user refuses to turn Bluetooth on.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ((ScanFragment) phone.screen()).onRefresh();
        // After the pull-to-refresh, the app should ask again to enable Bluetooth, and after
        // RESULT_OK it should scan and find the dongle.
        Phone.idle(2000);
        Intent enable = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JobsTest.dongle("OBD-EMU-0001", "00:11:22:33:44:66").advertise();
        shadow.receiveResult(enable, Activity.RESULT_OK, null);
        Phone.idle(1000);
        assertEquals(1, Controller.getController(activity).getBluetoothList().size());
    }

    @Test
    public void scanFailureShowsItsCode() throws Exception {
        phone.start();
        phone.allowScan();
        // Fails each registered scan callback with SCAN_FAILED_INTERNAL_ERROR, whose value of 3 is
        // the code the toast shows.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        Phone.idle(0);
        assertEquals("Scan failed, error code: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, phone.screen().getView().findViewById(R.id.againButton).getVisibility());
    }

    @Test
    public void pullToRefreshIsRefusedWhileConnected() throws Exception {
        phone.start();
        phone.connect(JobsTest.dongle("OBD-EMU-0001", "00:11:22:33:44:66"));
        ((BottomNavigationView) phone.activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_scan);
        // Selecting the scan item on the bottom bar brings the scan screen back while the dongle
        // stays connected.
        Phone.idle(0);
        ((ScanFragment) phone.screen()).onRefresh();
        Phone.idle(0);
        // The refresh is refused with a toast, and the connection and the one listed device both
        // stay.
        assertEquals("Disconnect the dongle before scanning again", ShadowToast.getTextOfLatestToast());
        assertTrue(BluetoothConnectService.isConnected());
        assertEquals(1, Controller.getController(phone.activity).getBluetoothList().size());
    }
}
