/*
 * Lets the user create, edit or remove one access command in the access sequence list that Config
 * holds. onCreate decides whether the screen edits a stored entry (preFilled, with its index) or
 * appends a new one, and wires navigation back to Access_Screen. Once the reader state machine is
 * at least activated, onPostResume binds the views, builds the command-type spinner from the
 * reader's capabilities and installs the save handler. Picking a command type runs every update*
 * method, which enables only the fields that opcode uses and refills them from the stored entry.
 * Saving goes through one save*Params method per opcode, which validates input, fills a
 * QRSReadParam, QRSWriteParam or QRSOtherParam and sets the access command type before the entry
 * is stored.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.IntParser;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAccessSequence;
import com.qti.qrs.QRSAirProtocolConfig;
import com.qti.qrs.QRSLockParam;
import com.qti.qrs.QRSMemoryBank;
import com.qti.qrs.QRSOpcode;
import com.qti.qrs.QRSOtherParam;
import com.qti.qrs.QRSReadParam;
import com.qti.qrs.QRSWriteParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AccessCommand_Screen extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private final String NA = "NOT APPLICABLE";
    /**
     * Indexed by opcode value, so position n holds the label for opcode n; for example opcode 4
     * maps to "LOCK". updateCmdTypeSpinner relies on this, so the order must match the opcode
     * numbers used throughout this class.
     */
    public List<String> opCodeToString = new ArrayList<String>(Arrays.asList("NONE",
                      "READ",
                      "WRITE",
                      "KILL",
                      "LOCK",
                      "BLOCK_ERASE",
                      "BLOCK_WRITE",
                      "BLOCK_PERMA_LOCK",
                      "GET_BLOCK_PERMA_LOCK",
                      "UNTRACEABLE",
                      "AUTHENTICATE",
                      "READ_BUFFER"));


    //UI objects
    Spinner commandTypeSpinner, memBankSpinner, actionSpinner, dataSpinner;
    EditText accessPwdView, wordCountView, wordPtrView, writeDataView, killPwdView;
    Button saveAccessCommandButton, removeButton;
    TextView tvToolbarTitle;
    ImageView myArrow;
    CheckBox cbIsActive, cbKillPwd, cbAccessPwd, cbUIIData, cbTIDData, cbUserData;
    LinearLayout llDataCheckBoxes, llDataField;

    /**
     * Opcode of the current command-type spinner choice; set by CmdTypeSpinnerSelection and read
     * by every update* method and by the save handler, so it is null until the first selection
     * event.
     */
    QRSOpcode cmdSelected;
    /**
     * Opcodes offered in the command-type spinner, in spinner order: a spinner position is an
     * index into this list, and each value is an index into opCodeToString.
     */
    List<Integer> supportedAirCommands;
    /**
     * One-item placeholder list given to spinners whose field does not apply to the selected
     * command.
     */
    List<String> unSupportedList = Collections.singletonList(NA);

    /**
     * Index of the entry in Config's access sequence list; for a new command it equals the current
     * count, which is the slot the entry is appended to.
     */
    int accessSequenceId;
    /**
     * True when editing a stored entry; decides whether fields are refilled from accessCmdSeq,
     * whether saving replaces or appends, and whether Remove is shown.
     */
    boolean preFilled;
    /**
     * The entry being edited; the save*Params methods write into it and the save handler hands it
     * to Config.
     */
    QRSAccessSequence accessCmdSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as editing a stored entry, and a missing id then falls back to
        // the count, the same index a new entry gets.
        preFilled = getIntent().getBooleanExtra("preFilled", true);
        int accessSequenceCount = Config.getConfigInstance().getNumAccessSequence();
        if (preFilled) {
            accessSequenceId = getIntent().getIntExtra("accessCommandId", accessSequenceCount);
        } else {
            accessSequenceId = accessSequenceCount;
        }

        Log.d(TAG, "prefilled: " + preFilled);
        Log.d(TAG, "accessSequenceId: " + accessSequenceId);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_access_command_screen);
        tvToolbarTitle = findViewById(R.id.toolbar_title);
        // Shows a one-based number: with two stored sequences a new command gets index 2 and the
        // title "Access Command 3".
        tvToolbarTitle.setText("Access Command " + (accessSequenceId + 1));

        // Add click listener to the arrow
        myArrow = findViewById(R.id.my_arrow);
        // Returns by starting Access_Screen explicitly and finishing this screen, the same as
        // onBackPressed and the save and remove paths.
        myArrow.setOnClickListener(v -> {
            Intent intent = new Intent(this, Access_Screen.class);
            startActivity(intent);
            finish();
        });

        removeButton = findViewById(R.id.removeButton);
        removeButton.setOnClickListener(v -> {
            // Removes by index with no confirmation step.
            Config.getConfigInstance().removeAccessSequence(accessSequenceId);
            Intent intent = new Intent(this, Access_Screen.class);
            startActivity(intent);
            finish();
        });

        // Remove is shown only for a stored entry; a new command has nothing stored at
        // accessSequenceId yet.
        if (preFilled) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default back handling is replaced by the explicit return to
        // Access_Screen.
        Intent intent = new Intent(this, Access_Screen.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);

        // Fields are only set up once the reader has reached state 3
        if (readerState < QRSAppStatemachine.STATE_ACTIVATED) {
            // Before activation none of the fields below are bound and Save gets no click handler,
            // so only the toolbar and navigation work.
            return;
        }

        // accessCmdSeq is rebuilt on every resume, and the spinners and fields below are bound
        // again from it.
        if (preFilled) {
            accessCmdSeq = Config.getConfigInstance().getAccessSequence(accessSequenceId);
        } else {
            accessCmdSeq = new QRSAccessSequence();
        }

        memBankSpinner = findViewById(R.id.memBankSpinner);
        accessPwdView = findViewById(R.id.accessPwdEditTextView);
        wordCountView = findViewById(R.id.wordCountEditTextView);
        wordPtrView = findViewById(R.id.wordPtrEditTextView);
        writeDataView = findViewById(R.id.writeDataEditTextView);
        // Removing the transformation method shows the write data as typed, without any masking
        // set in the layout.
        writeDataView.setTransformationMethod(null);
        killPwdView = findViewById(R.id.killPwdEditTextView);
        actionSpinner = findViewById(R.id.actionSpinner);
        dataSpinner = findViewById(R.id.dataFieldSpinner);
        cbIsActive = findViewById(R.id.cbIsActive);
        llDataField = findViewById(R.id.llDataField);

        llDataCheckBoxes = findViewById(R.id.llDataCheckBoxes);
        cbKillPwd = findViewById(R.id.cbKillPwd);
        cbAccessPwd = findViewById(R.id.cbAccessPwd);
        cbUIIData = findViewById(R.id.cbUIIData);
        cbTIDData = findViewById(R.id.cbTIDData);
        cbUserData = findViewById(R.id.cbUserData);

        // Must run before updateCmdTypeSpinner, which builds the spinner labels from
        // supportedAirCommands.
        updateSupportedAirCommands();
        updateCmdTypeSpinner();

        cbIsActive.setChecked(accessCmdSeq.getIsActive());

        saveAccessCommandButton = findViewById(R.id.saveAccessCommandButton);
        saveAccessCommandButton.setOnClickListener(v -> {
            Log.d(TAG, "saveAccessCommandButton: onClickListener");
            // Each save*Params returns false after showing a toast when input fails validation;
            // the handler then returns and stays on this screen without storing anything.
            switch (cmdSelected.getOpcode()) {
                case 1: // READ
                    if (!saveReadParams()) {
                        return;
                    }
                    break;

                case 2: // WRITE
                    if (!saveWriteParams()) {
                        return;
                    }
                    break;

                case 4: // LOCK
                    if (!saveLockParams()) {
                        return;
                    }
                    break;

                case 3: // KILL
                    if (!saveKillParams()) {
                        return;
                    }
                    break;

                // Opcodes above 4, offered when the reader supports them, have no save path, so
                // choosing one and pressing Save only logs.
                default:
                    Log.d(TAG, "Saving opcode: " + cmdSelected.getOpcode() + " not supported");
                    return;
            }

            // Set after the parameter methods, so a failed validation returns before the active
            // flag of the entry is touched.
            accessCmdSeq.setIsActive(cbIsActive.isChecked());
            Log.d(TAG, "Saving opcode: " + cmdSelected.getOpcode());

            // Editing replaces the entry at its index; a new entry is appended, which is why
            // accessSequenceId equals the count for new commands.
            if (preFilled) {
                Config.getConfigInstance().setAccessSequence(accessCmdSeq, accessSequenceId);
            } else {
                Config.getConfigInstance().addAccessSequence(accessCmdSeq);
            }

            Intent intentAccessCommandToAccess = new Intent(this, Access_Screen.class);
            startActivity(intentAccessCommandToAccess);
            finish();

        });
    }

    /**
     * Runs on each command-type selection; spinner position pos indexes supportedAirCommands, and
     * every update* method runs so each field matches the new opcode.
     */
    private class CmdTypeSpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            // Example: with supportedAirCommands [1,2,3,4,6], pos 4 yields opcode 6.
            cmdSelected = new QRSOpcode(supportedAirCommands.get(pos));
            updateMemBankSpinner();
            updateAccessPwdView();
            updateWordCountView();
            updateWordPtrView();
            updateWriteDataView();
            updateKillPwdView();
            updateLockParam();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

            // No trivial Implementation required
        }
    }

    /**
     * Returns true only for a non-empty string that IntParser.bound accepts; empty input fails
     * without a message, while a malformed or oversized value also shows a toast. Callers skip the
     * setter on false but still go on saving.
     */
    private boolean parseIntInput(final String inputString, final String objectName) {
        if (inputString.isEmpty()) {
            return false;
        }

        Object parseResp = IntParser.bound(inputString);
        if (IntParser.FAILED.equals(parseResp)) {
            Toast.makeText(this, "Enter a valid " + objectName + " value", Toast.LENGTH_SHORT).show();
            return false;
        } else if (IntParser.NUMBER_TOO_LARGE.equals(parseResp)) {
            Toast.makeText(this, objectName + " value is too large", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean saveKillParams() {
        QRSOtherParam killParams = new QRSOtherParam();
        // Opcode 3 is KILL in opCodeToString.
        killParams.setqRSOpcode(new QRSOpcode(3));

        // Set access password to 0 for KILL command
        Log.d(TAG, "saveKillParams: Setting access password to 0 for KILL command");
        // The access password field is disabled for KILL (see updateAccessPwdView), so a fixed 0
        // is stored instead of reading it.
        killParams.setAccessPassword(0L);

        String inputString = killPwdView.getText().toString();
        Log.d(TAG, "saveKillParams killPwd string length: " + inputString.length());

        long killPsswrd;
        try {
            // validateAndConvertPassword reports bad input through IllegalArgumentException, whose
            // message becomes the toast text.
            killPsswrd = UtilityMethods.validateAndConvertPassword(inputString);
            Log.d(TAG, "saveKillParams killPsswrd validated");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Kill Password validation failed: " + e.getMessage());
            Toast.makeText(this, "Kill Pwd: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        killParams.setKillPassword(killPsswrd);

        // Kill is stored with the other-commands type (3)
        accessCmdSeq.setAccessCmdType(3);
        accessCmdSeq.setqRSOtherParam(killParams);

        return true;
    }

    private boolean saveLockParams() {
        QRSOtherParam lockParams = new QRSOtherParam();
        lockParams.setqRSOpcode(new QRSOpcode(4));

        String inputString = accessPwdView.getText().toString();
        Log.d(TAG, "saveLockParams accessPwd string length: " + inputString.length());

        long accessPsswrd;
        try {
            accessPsswrd = UtilityMethods.validateAndConvertPassword(inputString);
            Log.d(TAG, "saveLockParams accessPsswrd validated");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Access Password validation failed: " + e.getMessage());
            Toast.makeText(this, "Access Pwd: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        lockParams.setAccessPassword(accessPsswrd);

        //lockCmdParamList contains Data Field QRSLockParam
        List<QRSLockParam> lockCmdParamList = new ArrayList<>();

        // The spinner position is the action value: 0 UNLOCK, 1 PERMA_UNLOCK, 2 RW, 3 PERMA_LOCK,
        // in the order of the list built in updateLockParam.
        int action = actionSpinner.getSelectedItemPosition();

        // Each checked box adds one QRSLockParam with the same action and its own data-field code
        // 0 to 4; e.g. RW with TID and User checked yields (2,3) and (2,4). With no box checked
        // the list stays empty and is still saved.
        if (cbKillPwd.isChecked()) {
            lockCmdParamList.add(new QRSLockParam(action, 0));
        }
        if (cbAccessPwd.isChecked()) {
            lockCmdParamList.add(new QRSLockParam(action, 1));
        }
        if (cbUIIData.isChecked()) {
            lockCmdParamList.add(new QRSLockParam(action, 2));
        }
        if (cbTIDData.isChecked()) {
            lockCmdParamList.add(new QRSLockParam(action, 3));
        }
        if (cbUserData.isChecked()) {
            lockCmdParamList.add(new QRSLockParam(action, 4));
        }

        lockParams.setLockParam(lockCmdParamList);

        // Lock is stored with the other-commands type (3)
        accessCmdSeq.setAccessCmdType(3);
        accessCmdSeq.setqRSOtherParam(lockParams);

        return true;
    }

    private boolean saveReadParams() {
        QRSReadParam readParam = new QRSReadParam();
        readParam.setOpCode(new QRSOpcode(1));

        // The spinner position is stored as the memory bank value, so the order of
        // QRSMemoryBank.getMemoryBankList() must match the bank numbers; updateMemBankSpinner uses
        // the same mapping when restoring.
        readParam.setMemBank(new QRSMemoryBank(memBankSpinner.getSelectedItemPosition()));

        String inputString = wordPtrView.getText().toString();
        // Integer.parseInt is reached only after parseIntInput accepted the text; an empty or
        // rejected value leaves the word pointer at the QRSReadParam default.
        if (parseIntInput(inputString, "Word Pointer")) {
            readParam.setWord_ptr(Integer.parseInt(inputString));
        }

        inputString = wordCountView.getText().toString();
        if (parseIntInput(inputString, "Word Count")) {
            readParam.setWord_count(Integer.parseInt(inputString));
        }

        inputString = accessPwdView.getText().toString();
        Log.d(TAG, "saveReadParams accessPwd string length: " + inputString.length());

        long accessPsswrd;
        try {
            accessPsswrd = UtilityMethods.validateAndConvertPassword(inputString);
            Log.d(TAG, "saveReadParams accessPsswrd validated");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Access Password validation failed: " + e.getMessage());
            Toast.makeText(this, "Access Pwd: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        readParam.setAccess_password(accessPsswrd);

        // Access command type 0 marks a read entry; updateCmdTypeSpinner maps it back to opcode 1.
        accessCmdSeq.setAccessCmdType(0);
        accessCmdSeq.setqRSReadParam(readParam);

        return true;
    }

    private boolean saveWriteParams() {
        QRSWriteParam writeParam = new QRSWriteParam();

        writeParam.setOpCode(new QRSOpcode(2));

        writeParam.setMemBank(new QRSMemoryBank(memBankSpinner.getSelectedItemPosition()));

        String inputString = wordPtrView.getText().toString();
        // As for reads, an empty or rejected word pointer leaves the QRSWriteParam default. Write
        // has no word count field; its length comes from the data.
        if (parseIntInput(inputString, "Word Pointer")) {
            writeParam.setWord_ptr(Integer.parseInt(inputString));
        }

        inputString = accessPwdView.getText().toString();
        Log.d(TAG, "saveWriteParams accessPwd string length: " + inputString.length());

        long accessPsswrd;
        try {
            accessPsswrd = UtilityMethods.validateAndConvertPassword(inputString);
            Log.d(TAG, "saveWriteParams accessPsswrd validated");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Access Password validation failed: " + e.getMessage());
            Toast.makeText(this, "Access Pwd: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }

        writeParam.setAccess_password(accessPsswrd);

        String writeDataStr = writeDataView.getText().toString();
        int writeDataStrLen = writeDataStr.length();
        Log.d(TAG, "saveWriteParams writeDataStrLen: " + writeDataStrLen);
        
        // Each word = 2 bytes = 4 hex characters
        if (writeDataStrLen % 4 != 0) {
            Toast.makeText(this, "Write Data must represent complete words (4 hex characters per word)",
                          Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!UtilityMethods.isHex(writeDataStr)) {
            Toast.makeText(this, "Write Data must be hex characters", Toast.LENGTH_SHORT).show();
            return false;
        }

        List<Integer> writeDataInt = new ArrayList<>();

        // Process write data in pairs of hex characters
        for (int i = 0; i < writeDataStr.length() - 1; i += 2) {
            String hexPair = writeDataStr.substring(i, i + 2);
            writeDataInt.add(Integer.parseInt(hexPair, 16));
        }

        //process remaining char if odd writeDataLen
        if (writeDataStr.length() % 2 != 0) {
            String singleHexChar = String.valueOf(writeDataStr.charAt(writeDataStr.length() - 1));
            writeDataInt.add(Integer.parseInt(singleHexChar, 16));
        }

        writeParam.setWrite_data(writeDataInt);
        // Type 1 marks a write entry, mapped back to opcode 2 when editing.
        accessCmdSeq.setAccessCmdType(1);
        accessCmdSeq.setqRSWriteParam(writeParam);

        return true;
    }

    private void updateSupportedAirCommands() {
        // Rebuilt on each resume from the reader capabilities held in Config.
        supportedAirCommands = new ArrayList<>();

        // Commands offered regardless of reader capabilities: READ, WRITE, KILL, LOCK
        supportedAirCommands.add(1);
        supportedAirCommands.add(2);
        supportedAirCommands.add(3);
        supportedAirCommands.add(4);

        // Commands offered depending on reader capabilities
        QRSAirProtocolConfig airProtocolConfig = Config.getConfigInstance().getReaderCap().getqRSAirProtocolConfig();

        if (airProtocolConfig.is_Block_erase_supported()) {
            supportedAirCommands.add(5);
        }

        if (airProtocolConfig.is_Block_write_supported()) {
            supportedAirCommands.add(6);
        }

        if (airProtocolConfig.is_Block_perma_lock_supported()) {
            supportedAirCommands.add(7);
        }

        if (airProtocolConfig.is_Untraceable_supported()) {
            supportedAirCommands.add(9);
        }

        if (airProtocolConfig.is_Authenticate_supported()) {
            supportedAirCommands.add(10);
        }

        if (airProtocolConfig.is_Read_buffer_supported()) {
            supportedAirCommands.add(11);
        }

    }

    private void updateCmdTypeSpinner() {
        commandTypeSpinner = findViewById(R.id.commandTypeSpinner);

        List<String> opCodeToStringSupported = new ArrayList<>();
        for(Integer opcode: supportedAirCommands) {
            // Label lookup by opcode value, e.g. 6 gives "BLOCK_WRITE".
            opCodeToStringSupported.add(opCodeToString.get(opcode));
        }

        ArrayAdapter commandTypeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                                                                  opCodeToStringSupported);
        commandTypeSpinner.setAdapter(commandTypeArrayAdapter);
        // The listener fills the fields for whichever command is selected, so it is installed
        // before the stored selection is applied below.
        commandTypeSpinner.setOnItemSelectedListener(new CmdTypeSpinnerSelection());

        // No prefilled data to populate UI fields
        if (!preFilled) {
            return;
        }

        // Maps the stored access command type back to an opcode: 0 read, 1 write, 2 opcode 10
        // (AUTHENTICATE), 3 the opcode kept in QRSOtherParam. Any other type leaves 0, which is
        // not in the list.
        int opcode = 0;
        switch (accessCmdSeq.getAccessCmdType()) {
            case 0:
                opcode = 1;
                break;

            case 1:
                opcode = 2;
                break;

			case 2:
				opcode = 10;
				break;

            case 3:
                // Use the actual opcode from QRSOtherParam for display purposes
                opcode = accessCmdSeq.getqRSOtherParam().getqRSOpcode().getOpcode();
                break;
        }

        // Example: a stored LOCK entry (type 3, opcode 4) gives index 3 in [1,2,3,4,...]; an
        // opcode the reader does not offer gives -1.
        int selectionIndex = supportedAirCommands.indexOf(opcode);

        //(by default opcode-1 is selected for index 0)
        if(selectionIndex > 0) {
            // Only positive indexes change the selection: index 0 (READ) is already the default,
            // and -1 keeps the default rather than passing an invalid position.
            commandTypeSpinner.setSelection(selectionIndex);
        }
    }

    private void updateMemBankSpinner() {
        // Memory bank applies to opcodes 1, 2, 5, 7 and 8 (READ, WRITE, BLOCK_ERASE,
        // BLOCK_PERMA_LOCK, GET_BLOCK_PERMA_LOCK); other commands get the one-item placeholder
        // list.
        int opcode = cmdSelected.getOpcode();

        // Enable membank only for cmds: read, write, block-erase, block-perma-lock, get-block-perma-lock
        if (opcode != 1 && opcode != 2 && opcode != 5 &&
                opcode != 7 && opcode != 8) {
            ArrayAdapter membankAdapter = new ArrayAdapter<>(this,
                                                             android.R.layout.simple_spinner_item,
                                                             unSupportedList);
            memBankSpinner.setAdapter(membankAdapter);
            return;
        }

        ArrayAdapter membankAdapter = new ArrayAdapter<>(this,
                                                         android.R.layout.simple_spinner_item,
                                                         QRSMemoryBank.getMemoryBankList());

        memBankSpinner.setAdapter(membankAdapter);

        //setting the stored Info
        if (!preFilled) {
            return;
        }

        // Restores the stored bank by using its value as the spinner position, the inverse of the
        // save methods. No stored-opcode check is made here, unlike the text fields below.
        if (accessCmdSeq.getAccessCmdType() == 0) {
            memBankSpinner.setSelection(accessCmdSeq.getqRSReadParam().getMemBank().getMemBank());
        }
        if (accessCmdSeq.getAccessCmdType() == 1) {
            memBankSpinner.setSelection(accessCmdSeq.getqRSWriteParam().getMemBank().getMemBank());
        }
        if (accessCmdSeq.getAccessCmdType() == 3) {
            memBankSpinner.setSelection(accessCmdSeq.getqRSOtherParam().getqRSMemoryBank().getMemBank());
        }
    }

    private void updateAccessPwdView() {
        int opcode = cmdSelected.getOpcode();
        // Access password applies to LOCK, READ, WRITE and BLOCK_ERASE; other commands clear and
        // disable the field.
        if (cmdSelected.getOpcode() != 4 &&
                cmdSelected.getOpcode() != 1 &&
                cmdSelected.getOpcode() != 2 &&
                cmdSelected.getOpcode() != 5
        ) {
            accessPwdView.setEnabled(false);
            accessPwdView.getText().clear();
            accessPwdView.setHint(NA);
            return;
        }

        accessPwdView.setEnabled(true);
        accessPwdView.setHint("");
        accessPwdView.getText().clear();

        //populate the stored Info
        if (!preFilled) {
            return;
        }

        // savedOpCode 0 is not a selectable opcode, so an entry of any other type never matches
        // below.
        long accessPwdSaved = -1;
        int savedOpCode = 0;
        if (accessCmdSeq.getAccessCmdType() == 0) {
            accessPwdSaved = accessCmdSeq.getqRSReadParam().getAccess_password();
            savedOpCode = accessCmdSeq.getqRSReadParam().getOpCode().getOpcode();
        }
        if (accessCmdSeq.getAccessCmdType() == 1) {
            accessPwdSaved = accessCmdSeq.getqRSWriteParam().getAccess_password();
            savedOpCode = accessCmdSeq.getqRSWriteParam().getOpCode().getOpcode();
        }
        if (accessCmdSeq.getAccessCmdType() == 3) {
            accessPwdSaved = accessCmdSeq.getqRSOtherParam().getAccessPassword();
            savedOpCode = accessCmdSeq.getqRSOtherParam().getqRSOpcode().getOpcode();
        }

        // Refills only when the stored entry has the selected opcode: an entry saved as READ shows
        // its password for READ but an empty field after switching to WRITE. UNINITIALIZED marks a
        // password never set.
        if (savedOpCode == opcode && accessPwdSaved != QRSReadParam.UNINITIALIZED) {
            accessPwdView.setText(UtilityMethods.formatPasswordForDisplay(accessPwdSaved));
        }
    }

    private void updateWordCountView() {
        int opcode = cmdSelected.getOpcode();
        // Word count applies to BLOCK_PERMA_LOCK, READ and BLOCK_ERASE.
        if (cmdSelected.getOpcode() != 7 &&
                cmdSelected.getOpcode() != 1 &&
                cmdSelected.getOpcode() != 5) {
            wordCountView.setEnabled(false);
            wordCountView.setHint(NA);
            return;
        }

        wordCountView.setEnabled(true);
        wordCountView.setHint("");
        wordCountView.getText().clear();

        if (!preFilled) {
            return;
        }

        // Write entries (type 1) have no word count, so they keep savedOpCode 0 and nothing is
        // refilled.
        int wordCountSaved = -1;
        int savedOpCode = 0;
        if (accessCmdSeq.getAccessCmdType() == 0) {
            wordCountSaved = accessCmdSeq.getqRSReadParam().getWord_count();
            savedOpCode = accessCmdSeq.getqRSReadParam().getOpCode().getOpcode();
        }
        if (accessCmdSeq.getAccessCmdType() == 3) {
            wordCountSaved = accessCmdSeq.getqRSOtherParam().getWordCount();
            savedOpCode = accessCmdSeq.getqRSOtherParam().getqRSOpcode().getOpcode();
        }

        if (savedOpCode == opcode && wordCountSaved != QRSReadParam.UNINITIALIZED) {
            wordCountView.setText(Integer.toString(wordCountSaved));
        }
    }

    private void updateWordPtrView() {
        int opcode = cmdSelected.getOpcode();
        // Word pointer applies to BLOCK_PERMA_LOCK, READ, WRITE, GET_BLOCK_PERMA_LOCK and
        // BLOCK_ERASE.
        if (cmdSelected.getOpcode() != 7 &&
                cmdSelected.getOpcode() != 1 &&
                cmdSelected.getOpcode() != 2 &&
                cmdSelected.getOpcode() != 8 &&
                cmdSelected.getOpcode() != 5) {
            wordPtrView.setEnabled(false);
            wordPtrView.setHint(NA);
            return;
        }

        wordPtrView.setEnabled(true);
        wordPtrView.setHint("");
        wordPtrView.getText().clear();

        if (!preFilled) {
            return;
        }

        int wordPtr = -1;
        int savedOpCode = 0;
        if (accessCmdSeq.getAccessCmdType() == 0) {
            wordPtr = accessCmdSeq.getqRSReadParam().getWord_ptr();
            savedOpCode = accessCmdSeq.getqRSReadParam().getOpCode().getOpcode();
        }
        if (accessCmdSeq.getAccessCmdType() == 1) {
            wordPtr = accessCmdSeq.getqRSWriteParam().getWord_ptr();
            savedOpCode = accessCmdSeq.getqRSWriteParam().getOpCode().getOpcode();
        }
        if (accessCmdSeq.getAccessCmdType() == 3) {
            wordPtr = accessCmdSeq.getqRSOtherParam().getWordPtr();
            savedOpCode = accessCmdSeq.getqRSOtherParam().getqRSOpcode().getOpcode();
        }

        // Same rule as the access password: refill only for the opcode the entry was saved with,
        // and not when the stored value is UNINITIALIZED.
        if (savedOpCode == opcode && wordPtr != QRSReadParam.UNINITIALIZED) {
            wordPtrView.setText(Integer.toString(wordPtr));
        }
    }

    private void updateWriteDataView() {
        // Write data applies only to WRITE.
        if (cmdSelected.getOpcode() != 2) {
            writeDataView.setEnabled(false);
            writeDataView.setHint(NA);
            return;
        }

        writeDataView.setEnabled(true);
        writeDataView.setHint("");
        writeDataView.getText().clear();

        if (!preFilled) {
            return;
        }

        if (accessCmdSeq.getAccessCmdType() == 1) {
            List<Integer> writedataSelected = accessCmdSeq.getqRSWriteParam().getWrite_data();

            String writedataPattern = "";
            // Each stored value becomes two uppercase hex digits, e.g. [10, 27] gives "0A1B",
            // matching the pairs parsed in saveWriteParams.
            for (int i = 0; i < writedataSelected.size(); ++i) {
                // Format each number as two-digit hex and append to the string
                String hexValue = String.format("%02X", writedataSelected.get(i));
                writedataPattern += hexValue;
            }
            writedataPattern = writedataPattern.toUpperCase();
            writeDataView.setText(writedataPattern);
        }
    }

    private void updateKillPwdView() {
        if (cmdSelected.getOpcode() != 3) {
            killPwdView.setEnabled(false);
            killPwdView.setHint(NA);
            return;
        }

        killPwdView.setEnabled(true);
        killPwdView.setHint("");
        killPwdView.getText().clear();

        if (!preFilled) {
            return;
        }

        // Kill and lock share type 3, so the stored opcode decides whether the kill password
        // belongs to this entry.
        if (accessCmdSeq.getAccessCmdType() == 3
                && accessCmdSeq.getqRSOtherParam().getqRSOpcode().getOpcode() == 3) {
            killPwdView.setText(UtilityMethods.formatPasswordForDisplay(accessCmdSeq.getqRSOtherParam().getKillPassword()));
        }
    }

    private void updateLockParam() {
        // Non-LOCK commands show placeholder spinners and the data-field row; LOCK swaps that row
        // for the five data-field checkboxes.
        if (cmdSelected.getOpcode() != 4) {
            ArrayAdapter actionAdapter = new ArrayAdapter<>(this,
                                                            android.R.layout.simple_spinner_item,
                                                            unSupportedList);
            actionSpinner.setAdapter(actionAdapter);

            ArrayAdapter dataAdapter = new ArrayAdapter<>(this,
                                                          android.R.layout.simple_spinner_item,
                                                          unSupportedList);
            dataSpinner.setAdapter(dataAdapter);

            // Hide checkboxes and show data field container for non-LOCK commands
            llDataCheckBoxes.setVisibility(View.GONE);
            llDataField.setVisibility(View.VISIBLE);
            return;
        }

        // Hard-coded lock actions
        List<String> lockParamActionList = Arrays.asList("UNLOCK", "PERMA_UNLOCK", "RW", "PERMA_LOCK");

        // Position in this list is the action value saveLockParams stores, so the order must stay
        // UNLOCK, PERMA_UNLOCK, RW, PERMA_LOCK.
        ArrayAdapter privAdapter = new ArrayAdapter<>(this,
                                                      android.R.layout.simple_spinner_item,
                                                      lockParamActionList);
        actionSpinner.setAdapter(privAdapter);

        // Show checkboxes and hide data field container for LOCK command
        llDataCheckBoxes.setVisibility(View.VISIBLE);
        llDataField.setVisibility(View.GONE);

        //retrieving saved data
        if (!preFilled) {
            return;
        }

        // Restores only a stored LOCK entry with at least one lock parameter; an entry saved with
        // no boxes checked keeps the default action and the checkbox states already on screen.
        if (accessCmdSeq.getAccessCmdType() == 3
                && accessCmdSeq.getqRSOtherParam().getqRSOpcode().getOpcode() == 4
                && !accessCmdSeq.getqRSOtherParam().getLockParam().isEmpty()) {
            // The action is read from the first parameter only; saveLockParams gives every
            // parameter the same action, so one value covers them all.
            actionSpinner.setSelection(accessCmdSeq.getqRSOtherParam().getLockParam().get(0).getAction());

            // Reset all checkboxes
            cbKillPwd.setChecked(false);
            cbAccessPwd.setChecked(false);
            cbUIIData.setChecked(false);
            cbTIDData.setChecked(false);
            cbUserData.setChecked(false);

            // Set checkbox states based on saved data
            if (accessCmdSeq.getqRSOtherParam().getLockParam() != null) {
                for (QRSLockParam lockParam : accessCmdSeq.getqRSOtherParam().getLockParam()) {
                    // Data-field codes are the inverse of saveLockParams: 0 kill password, 1
                    // access password, 2 UII, 3 TID, 4 user.
                    switch (lockParam.getData_field()) {
                        case 0:
                            cbKillPwd.setChecked(true);
                            break;
                        case 1:
                            cbAccessPwd.setChecked(true);
                            break;
                        case 2:
                            cbUIIData.setChecked(true);
                            break;
                        case 3:
                            cbTIDData.setChecked(true);
                            break;
                        case 4:
                            cbUserData.setChecked(true);
                            break;
                    }
                }
            }
        }
    }
}
