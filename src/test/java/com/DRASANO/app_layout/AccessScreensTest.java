/*
 * Each test gives the reader a fresh copy of stubs/field.json through the qrs.field property, then
 * start() launches MainActivity past the licence and activates. Screens are driven by clicks, and
 * follow() takes the intent an activity has just started and builds that activity from it, so a
 * chain of screens is walked one step at a time. Lists get a layout pass before rows are read or
 * clicked. Results are checked on the screens, in the Config singleton and in ConfigCache.json.
 */
package com.DRASANO.app_layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;
import com.DRASANO.Tag.Tag;
import com.DRASANO.TestSupport;
import com.DRASANO.statemachine.QRSAppStatemachine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Access through the screens as the app joins them: behind the licence and after Activate, the
 * commands and filters are entered on their screens, run on the tags of the reader stand-in (each
 * test on its own copy of the field file, as writes, locks and kills change the tags) and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessScreensTest {

    /**
     * The tests find this tag in the result list by value with indexOf, not by row.
     */
    private static final String TAG3 = "E20047160000000000000123";

    /**
     * Set by start() and read by the waits.
     */
    private QRSAppStatemachine sm;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        File field = File.createTempFile("field", ".json");
        field.deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file.
        Files.copy(new File("stubs/field.json").toPath(), field.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("qrs.field", field.getPath());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this class's copy from reaching later test classes in the
        // same JVM.
        System.clearProperty("qrs.field");
    }

    @Test
    public void accessScreenRunsTheDummyCommandsOnTheFilteredTags() throws Exception {
        MainActivity main = start();
        // Each screen is reached by a click and follow(), as a user would open it.
        main.findViewById(R.id.settings).performClick();
        Settings_Screen settings = follow(main, Settings_Screen.class);
        settings.findViewById(R.id.accessButton).performClick();
        Access_Screen access = follow(settings, Access_Screen.class);
        // The dummy access config: a read and a write (wrong passwords), one mismatch filter.
        assertEquals("Access Command 2", rowText(access, R.id.rv_access_command_list, 1));

        // Antenna spinner to position 1 and multi-tag spinner to position 0; the saved config
        // below shows antennaID 1 and isMultiTag true, so position 0 is the true entry.
        fill(access, R.id.antennaIdSpinner, 1, R.id.multiTagSpinner, 0);
        access.findViewById(R.id.startAccessButton).performClick();
        // The toast shows at the click, before the access has finished.
        assertEquals("REQUEST_PROCESSING", ShadowToast.getTextOfLatestToast());
        // Finished means the machine is back in state 3 and the screen shows 2 unique tags.
        waitAccessDone(access, "2");
        assertTrue(access.findViewById(R.id.startAccessButton).isEnabled());
        assertEquals(2, ((ListView) access.findViewById(R.id.listviewTagReports)).getAdapter().getCount());

        // By the time the access has finished, its config is in ConfigCache.json under "access";
        // the file is read directly.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(configCache().toPath()))).getJSONObject("access");
        assertEquals(2, saved.getJSONObject("AccessSequence").getJSONArray("accessSequenceList").length());
        assertEquals(1, saved.getJSONObject("AccessParam").getInt("antennaID"));
        assertTrue(saved.getJSONObject("AccessParam").getBoolean("isMultiTag"));

        // The detail screen lists each command's result in sequence order, and a slot with no
        // command shows EMPTY.
        AccessData_Screen data = tapTag(access, 0);
        assertEquals("Read Failed:", text(data, R.id.accessCommand1));
        assertEquals("Result: WRONG_PASSWORD\nData: ", text(data, R.id.accessCommand1TextView));
        assertEquals("Write Failed:", text(data, R.id.accessCommand2));
        assertEquals("Result: WRONG_PASSWORD\nNumber of Words Written: 0", text(data, R.id.accessCommand2TextView));
        assertEquals("EMPTY", text(data, R.id.accessCommand3TextView));
    }

    @Test
    public void stopEndsARunningAccessAndClearEmptiesTheList() throws Exception {
        start();
        Access_Screen access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        access.findViewById(R.id.startAccessButton).performClick();
        waitAccessDone(access, "1");
        // A second run keeps the first one's results. The stand-in runs its one pass 250 ms after
        // the start; Stop is pressed before that.
        access.findViewById(R.id.startAccessButton).performClick();
        // A busy wait up to 5 s for state 5 without advancing the looper, so Stop is clicked while
        // the access runs and before its results are handled.
        long end = System.currentTimeMillis() + 5000;
        while (sm.getQrsState() != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        access.findViewById(R.id.stopAccessButton).performClick();
        assertEquals("REQUEST_PROCESSING", ShadowToast.getTextOfLatestToast());
        // The stop is complete once the state is back to 3 and Start is enabled again; Stop must
        // then be disabled.
        TestSupport.waitFor("access stopped", 5000, () -> sm.getQrsState() == 3
                && access.findViewById(R.id.startAccessButton).isEnabled());
        assertFalse(access.findViewById(R.id.stopAccessButton).isEnabled());

        // Back from a tag, the stopped access still lists the results: its two stop events shift it once.
        AccessData_Screen data = tapTag(access, 0);
        // Back starts Access_Screen again, which follow() checks and builds.
        data.onBackPressed();
        Access_Screen back = follow(data, Access_Screen.class);
        assertEquals("1", text(back, R.id.uniqueTagsView));
        Button clear = back.findViewById(R.id.clearTagButton);
        assertTrue(clear.isEnabled());
        clear.performClick();
        assertEquals("0", text(back, R.id.uniqueTagsView));
        assertEquals(0, ((ListView) back.findViewById(R.id.listviewTagReports)).getAdapter().getCount());
        assertFalse(clear.isEnabled());
    }

    @Test
    public void enteredCommandsRunOnTheFilteredTagShowTheirResultsAndLoadOnTheNextStart() throws Exception {
        start();
        Access_Screen access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        access.findViewById(R.id.addAccessFilterButton).performClick();
        SetAccessFilter_Screen filters = follow(access, SetAccessFilter_Screen.class);
        // The only preset filter is removed first, so the new one is the sole filter and the count
        // reads 1.
        clickRow(filters, R.id.rv_access_filter_list, 0);
        AccessFilter_Screen filter = follow(filters, AccessFilter_Screen.class);
        filter.findViewById(R.id.removeButton).performClick();
        filters = follow(filter, SetAccessFilter_Screen.class);
        filters.findViewById(R.id.addNewAccessFilterButton).performClick();
        filter = follow(filters, AccessFilter_Screen.class);
        // Only the tag whose UII begins with E200 (bits 32.. of the UII bank) matches.
        fill(filter, R.id.mbSpinner, 1, R.id.criterionSpinner, 1, R.id.ptrEditView, "32",
                R.id.maskBitCountData, "16", R.id.tagPatternEditView, "FFFF", R.id.tagDataEditView, "E200");
        filter.findViewById(R.id.saveButton).performClick();
        assertEquals(1, Config.getConfigInstance().getNumAccessFilter());
        // Follows back only to take the started intent off the queue.
        follow(filter, SetAccessFilter_Screen.class);

        access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        // Row 0 is removed twice, since each removal shifts the next command into row 0, leaving
        // an empty sequence.
        for (int i = 0; i < 2; i++) {
            clickRow(access, R.id.rv_access_command_list, 0);
            AccessCommand_Screen command = follow(access, AccessCommand_Screen.class);
            command.findViewById(R.id.removeButton).performClick();
            access = follow(command, Access_Screen.class);
        }
        assertEquals(0, Config.getConfigInstance().getNumAccessSequence());
        // Four commands in order: write (position 1), read (0), lock (3) and kill (2); the read
        // comes after the write, so it returns CAFE0001.
        access = add(access, R.id.commandTypeSpinner, 1, R.id.memBankSpinner, 3, R.id.wordPtrEditTextView, "0",
                R.id.writeDataEditTextView, "CAFE0001", R.id.accessPwdEditTextView, "12345678");
        access = add(access, R.id.commandTypeSpinner, 0, R.id.memBankSpinner, 3, R.id.wordPtrEditTextView, "0",
                R.id.wordCountEditTextView, "2", R.id.accessPwdEditTextView, "12345678");
        access = add(access, R.id.commandTypeSpinner, 3, R.id.accessPwdEditTextView, "12345678",
                R.id.actionSpinner, 2, R.id.cbUserData, true);
        access = add(access, R.id.commandTypeSpinner, 2, R.id.killPwdEditTextView, "87654321");
        // The add button is hidden once four commands are stored.
        assertEquals(View.INVISIBLE, access.findViewById(R.id.addNewAccessCommandButton).getVisibility());

        access.findViewById(R.id.startAccessButton).performClick();
        // With the E200 filter only one tag is accessed.
        waitAccessDone(access, "1");
        AccessData_Screen data = tapTag(access, indexOf(access, TAG3));
        assertEquals("Write Data:", text(data, R.id.accessCommand1));
        assertEquals("Result: SUCCESS\nNumber of Words Written: 2", text(data, R.id.accessCommand1TextView));
        assertEquals("Read Data:", text(data, R.id.accessCommand2));
        assertEquals("Result: SUCCESS\nData: CAFE0001", text(data, R.id.accessCommand2TextView));
        assertEquals("Lock Status:", text(data, R.id.accessCommand3));
        assertEquals("SUCCESS", text(data, R.id.accessCommand3TextView));
        assertEquals("Kill Status:", text(data, R.id.accessCommand4));
        assertEquals("SUCCESS", text(data, R.id.accessCommand4TextView));

        // The next start of the app reads the access config back from ConfigCache.json.
        TestSupport.resetSingletons();
        // Only the singletons are reset; the files dir holding ConfigCache.json stays, so the
        // config is read back from it.
        start();
        assertEquals(4, Config.getConfigInstance().getNumAccessSequence());
        // The filter's pointer 32, entered above, comes back after the reload.
        assertEquals(32, Config.getConfigInstance().getAccessFilter(0).getMSBPtr());
        access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        clickRow(access, R.id.rv_access_command_list, 2);
        AccessCommand_Screen lock = follow(access, AccessCommand_Screen.class);
        // getSelectedItem gives the spinner's entry, compared here as its label.
        assertEquals("LOCK", ((Spinner) lock.findViewById(R.id.commandTypeSpinner)).getSelectedItem());
        assertEquals("12345678", text(lock, R.id.accessPwdEditTextView));
        assertEquals("RW", ((Spinner) lock.findViewById(R.id.actionSpinner)).getSelectedItem());
        assertTrue(((CheckBox) lock.findViewById(R.id.cbUserData)).isChecked());
        access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        clickRow(access, R.id.rv_access_command_list, 3);
        AccessCommand_Screen kill = follow(access, AccessCommand_Screen.class);
        assertEquals("KILL", ((Spinner) kill.findViewById(R.id.commandTypeSpinner)).getSelectedItem());
        assertEquals("87654321", text(kill, R.id.killPwdEditTextView));
    }

    @Test
    public void editedAndDeactivatedCommandsAndFiltersRunAsEdited() throws Exception {
        start();
        Access_Screen access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        // The preset read shows its stored word count and access password before it is edited.
        clickRow(access, R.id.rv_access_command_list, 0);
        AccessCommand_Screen read = follow(access, AccessCommand_Screen.class);
        assertEquals("Access Command 1", text(read, R.id.toolbar_title));
        assertEquals("READ", ((Spinner) read.findViewById(R.id.commandTypeSpinner)).getSelectedItem());
        assertEquals("4", text(read, R.id.wordCountEditTextView));
        assertEquals("000004D2", text(read, R.id.accessPwdEditTextView));
        // Bank position 2 and two words replace the preset values; the run below reads two words.
        fill(read, R.id.memBankSpinner, 2, R.id.wordCountEditTextView, "2", R.id.accessPwdEditTextView, "00000000");
        read.findViewById(R.id.saveAccessCommandButton).performClick();
        access = follow(read, Access_Screen.class);
        clickRow(access, R.id.rv_access_command_list, 1);
        AccessCommand_Screen write = follow(access, AccessCommand_Screen.class);
        // Unticking cbIsActive keeps the write in the sequence, so the count stays 2, but it no
        // longer runs.
        fill(write, R.id.cbIsActive, false);
        write.findViewById(R.id.saveAccessCommandButton).performClick();
        assertEquals(2, Config.getConfigInstance().getNumAccessSequence());

        access = follow(write, Access_Screen.class);
        access.findViewById(R.id.addAccessFilterButton).performClick();
        SetAccessFilter_Screen filters = follow(access, SetAccessFilter_Screen.class);
        clickRow(filters, R.id.rv_access_filter_list, 0);
        AccessFilter_Screen filter = follow(filters, AccessFilter_Screen.class);
        assertEquals("10", text(filter, R.id.ptrEditView));
        assertEquals("01020304", text(filter, R.id.tagDataEditView));
        // A non-hex digit is refused with a message and the stored data kept; the rest is saved.
        fill(filter, R.id.cbIsActive, false, R.id.tagDataEditView, "0102030G");
        filter.findViewById(R.id.saveButton).performClick();
        assertEquals("Tag Data must be hex characters", ShadowToast.getTextOfLatestToast());
        // The pattern stays [1, 2, 3, 4], the bytes of the stored 01020304, while the inactive
        // flag is saved.
        assertEquals(Arrays.asList(1, 2, 3, 4), Config.getConfigInstance().getAccessFilter(0).getTagPattern());
        assertFalse(Config.getConfigInstance().getAccessFilter(0).getIsActive());
        follow(filter, SetAccessFilter_Screen.class);

        // With the filter off every tag is accessed; only the edited read runs: two TID words.
        access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        // Multi-tag position 0 is the true entry, so all tags are accessed.
        fill(access, R.id.multiTagSpinner, 0);
        access.findViewById(R.id.startAccessButton).performClick();
        // With the filter inactive all four tags are reported.
        waitAccessDone(access, "4");
        AccessData_Screen data = tapTag(access, indexOf(access, TAG3));
        assertEquals("Read Data:", text(data, R.id.accessCommand1));
        assertEquals("Result: SUCCESS\nData: E2801105", text(data, R.id.accessCommand1TextView));
        assertEquals("EMPTY", text(data, R.id.accessCommand2TextView));
    }

    @Test
    public void commandScreenRejectsBadInputWithItsOwnMessageAndKeepsTheCommand() throws Exception {
        start();
        Access_Screen access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        access.findViewById(R.id.addNewAccessCommandButton).performClick();
        AccessCommand_Screen command = follow(access, AccessCommand_Screen.class);
        // A write (position 1) with a 4-digit password; each save is checked alone, and fixing one
        // field brings up the next message.
        fill(command, R.id.commandTypeSpinner, 1, R.id.wordPtrEditTextView, "0",
                R.id.writeDataEditTextView, "CAFE", R.id.accessPwdEditTextView, "1234");
        assertRejected(command, "Access Pwd: Must be 8 hex chars (got 4)");
        fill(command, R.id.accessPwdEditTextView, "GGGGGGGG");
        assertRejected(command, "Access Pwd: Invalid hex format");
        fill(command, R.id.accessPwdEditTextView, "00000000", R.id.writeDataEditTextView, "CAF");
        assertRejected(command, "Write Data must represent complete words (4 hex characters per word)");
        fill(command, R.id.writeDataEditTextView, "CAFG");
        assertRejected(command, "Write Data must be hex characters");
        // The rejected saves added nothing, so the two preset commands remain.
        assertEquals(2, Config.getConfigInstance().getNumAccessSequence());

        // A rejected edit that changes the command type leaves the stored command as it was.
        access = Robolectric.buildActivity(Access_Screen.class).setup().get();
        clickRow(access, R.id.rv_access_command_list, 1);
        AccessCommand_Screen write = follow(access, AccessCommand_Screen.class);
        // Row 1 is switched to kill (position 2) with a 4-digit kill password.
        fill(write, R.id.commandTypeSpinner, 2, R.id.killPwdEditTextView, "1234");
        assertRejected(write, "Kill Pwd: Must be 8 hex chars (got 4)");
        // Type 1, the write, is still stored after the failed save.
        assertEquals(1, Config.getConfigInstance().getAccessSequence(1).getAccessCmdType());

        // A saved kill password with a leading zero shows all 8 digits and saves again unchanged.
        fill(write, R.id.killPwdEditTextView, "0BADF00D", R.id.accessPwdEditTextView, "00000000");
        write.findViewById(R.id.saveAccessCommandButton).performClick();
        access = follow(write, Access_Screen.class);
        clickRow(access, R.id.rv_access_command_list, 1);
        AccessCommand_Screen kill = follow(access, AccessCommand_Screen.class);
        assertEquals("0BADF00D", text(kill, R.id.killPwdEditTextView));
        // Saving it unchanged must pass and go back to Access_Screen, which follow() checks.
        kill.findViewById(R.id.saveAccessCommandButton).performClick();
        follow(kill, Access_Screen.class);
    }

    @Test
    public void filterScreenShownBeforeTheReaderIsActivatedIgnoresSave() throws Exception {
        // Past the licence but never activated.
        TestSupport.launchBehindLicence();
        Activity filter = Robolectric.buildActivity(AccessFilter_Screen.class,
                new Intent().putExtra("preFilled", false)).setup().get();
        filter.findViewById(R.id.saveButton).performClick();
        assertNull(shadowOf(filter).getNextStartedActivity());
        assertFalse(filter.isFinishing());
    }

    // ---- steps ----

    /** Launches the app, gets behind the licence, lets the capabilities and config load, activates. */
    private MainActivity start() throws Exception {
        MainActivity main = TestSupport.launchBehindLicence().get();
        sm = QRSAppStatemachine.getSMInstance();
        TestSupport.activate(main);
        return main;
    }

    private void waitAccessDone(Access_Screen access, String unique) {
        // The unique count is compared as the text shown, so it must match exactly.
        TestSupport.waitFor(unique + " accessed tags", 10000, () -> sm.getQrsState() == 3
                && unique.equals(text(access, R.id.uniqueTagsView)));
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue, so each one is followed once;
        // when nothing was started it returns null, and the getComponent call fails.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The activity is built from the started intent, so its extras reach the new screen.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Add, the fields in order (a spinner is given time to rebuild the fields), Save. */
    private static Access_Screen add(Access_Screen access, Object... fields) {
        access.findViewById(R.id.addNewAccessCommandButton).performClick();
        AccessCommand_Screen command = follow(access, AccessCommand_Screen.class);
        fill(command, fields);
        command.findViewById(R.id.saveAccessCommandButton).performClick();
        return follow(command, Access_Screen.class);
    }

    private static void fill(Activity activity, Object... fields) {
        // The varargs alternate view id and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < fields.length; i += 2) {
            View view = activity.findViewById((Integer) fields[i]);
            if (view instanceof Spinner) {
                ((Spinner) view).setSelection((Integer) fields[i + 1]);
                // Idling after a selection lets the spinner's listener run and change the form
                // before the next field is set.
                shadowOf(Looper.getMainLooper()).idle();
            } else if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked((Boolean) fields[i + 1]);
            } else {
                ((EditText) view).setText((String) fields[i + 1]);
            }
        }
    }

    private static void assertRejected(AccessCommand_Screen command, String message) {
        command.findViewById(R.id.saveAccessCommandButton).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // No next activity shows the screen stayed open instead of going back to the list.
        assertNull(shadowOf(command).getNextStartedActivity());
    }

    private static RecyclerView laidOut(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Without measure and layout the RecyclerView has no child views, and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String rowText(Activity activity, int listId, int row) {
        // Rows are taken by child index, which equals the adapter position only while the list is
        // unscrolled and the row fits in 1920 px.
        return ((Button) laidOut(activity, listId).getChildAt(row).findViewById(R.id.btnSimpleList)).getText().toString();
    }

    private static void clickRow(Activity activity, int listId, int row) {
        laidOut(activity, listId).getChildAt(row).findViewById(R.id.btnSimpleList).performClick();
    }

    private static int indexOf(Access_Screen access, String uii) {
        ListView list = access.findViewById(R.id.listviewTagReports);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are Tag objects, compared by their UII string.
            if (uii.equals(((Tag) list.getAdapter().getItem(i)).getUIIData())) {
                return i;
            }
        }
        throw new AssertionError(uii + " not listed");
    }

    private static AccessData_Screen tapTag(Access_Screen access, int row) {
        ListView list = access.findViewById(R.id.listviewTagReports);
        // With a null view, performItemClick calls the list's item listener with position and id
        // both set to row.
        list.performItemClick(null, row, row);
        return follow(access, AccessData_Screen.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File configCache() {
        // The app's saved-config file in the application's files dir.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ConfigCache.json");
    }
}
