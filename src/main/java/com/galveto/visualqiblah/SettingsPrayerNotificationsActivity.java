/*
 * Lets the user pick the sound used for prayer notifications. There are five sources: one of seven
 * bundled adhan recordings, a system ringtone, notification sound or alarm sound, or an audio file
 * copied into app storage; the screen also sets vibration and per-prayer on/off rows. onCreate
 * builds the adhan lookup tables and listeners, then snapshots the stored settings. onResume loads
 * stored choices into the views and writes defaults for any sound that is missing or cannot be
 * resolved. Picker results arrive in onActivityResult and are written to PrayerPrefs at once; a
 * pick whose read grant fails is parked until a storage permission request (code 4) returns.
 * onPause compares the stored settings with the snapshot and, on a change, replaces the
 * notification channel.
 */
package com.galveto.visualqiblah;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galveto.visualqiblah.utils.FileUriHelper;
import com.galveto.visualqiblah.utils.PermissionHelper;

import java.io.File;
import java.util.HashMap;

public class SettingsPrayerNotificationsActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate, so the lambdas and anonymous listeners below can reach
     * resources and PrayerPrefs without qualifying the outer class.
     */
    private Context context;
    private PrayerNotificationView fajrView;
    private PrayerNotificationView zuhrView;
    private PrayerNotificationView asrView;
    private PrayerNotificationView maghribView;
    private PrayerNotificationView ishaView;
    private RadioGroup typeGroup;
    private AppCompatRadioButton adhanButton;
    private AppCompatRadioButton ringtoneButton;
    private AppCompatRadioButton notificationButton;
    private AppCompatRadioButton alarmButton;
    private AppCompatRadioButton customSoundButton;
    private SwitchCompat vibrateSwitch;
    /**
     * These three flags are set in onActivityResult when granting read access to a picked URI
     * throws SecurityException. onResumeFragments clears each one and issues the storage
     * permission request, so the request goes out once per failed pick and not on every resume.
     */
    private boolean ringtonePermissionPending;
    private boolean notificationPermissionPending;
    private boolean alarmPermissionPending;
    /**
     * The current sound of each source. The ringtone, notification and alarm URIs are passed to
     * the system picker as the existing selection, so the picker opens on the current sound.
     * onResume overwrites these fields from PrayerPrefs.
     */
    private Uri ringtoneUri = null;
    private Uri notificationUri = null;
    private Uri alarmUri = null;
    private Uri customUri = null;
    /**
     * Preview player for the adhan dialog. At most one instance is kept: the previous one is
     * stopped and released before a new one is created, and onPause releases it and sets it back
     * to null.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Indices 0 to 6 must line up across soundNames, adhanTitles, adhanNameToIndex and
     * adhanIndexToName, because the dialog's "which" index is used as the key into all four.
     */
    private CharSequence[] soundNames = new CharSequence[7];
    /**
     * Turns the stored raw resource name back into a dialog index, so the dialog opens with the
     * saved sound checked.
     */
    private HashMap<String, Integer> adhanNameToIndex = new HashMap<String, Integer>();
    /**
     * Turns a dialog index into the raw resource name, which getIdentifier resolves as "raw/" +
     * name.
     */
    private SparseArray<String> adhanIndexToName = new SparseArray<String>();
    private SparseArray<String> adhanTitles = new SparseArray<String>();
    /**
     * Each hasPending flag and its pending URI hold a picked sound whose read grant failed. They
     * stay set until the permission result for request code 4 either applies the pick or drops it.
     */
    private boolean hasPendingRingtone = false;
    private Uri pendingRingtoneUri = null;
    private boolean hasPendingNotification = false;
    private Uri pendingNotificationUri = null;
    private boolean hasPendingAlarm = false;
    private Uri pendingAlarmUri = null;
    /**
     * Snapshot of the stored settings, taken at the end of onCreate. isPrefChanged compares
     * against it. Only savedChannel is updated afterwards, once onPause has made a new channel.
     */
    private String savedChannel;
    private String savedType;
    private String savedAdhanUri;
    private String savedRingtoneUri;
    private String savedNotificationUri;
    private String savedAlarmUri;
    private String savedCustomUri;
    private boolean savedVibration;

    @Override
    protected int getLayoutId() {
        // Also passed to setContentView in onCreate.
        return R.layout.activity_settings_prayer_notifications;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;

        setContentView(getLayoutId());
        // Installs the layout's toolbar as the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Name of sounds that will be displayed in the sound picker
        soundNames[0] = context.getResources().getString(R.string.adhan_short);
        soundNames[1] = context.getResources().getString(R.string.great_mosque_mecca);
        soundNames[2] = context.getResources().getString(R.string.prophet_mosque_medina);
        soundNames[3] = context.getResources().getString(R.string.aqsa_mosque);
        soundNames[4] = context.getResources().getString(R.string.alazhar_mosque);
        soundNames[5] = context.getResources().getString(R.string.umayyad_mosque);
        soundNames[6] = context.getResources().getString(R.string.sultan_ahmed_mosque);

        //Titles and raw resource names of sounds and their indices in an array
        adhanTitles.put(0, (String) soundNames[0]);
        adhanTitles.put(1, (String) soundNames[1]);
        adhanTitles.put(2, (String) soundNames[2]);
        adhanTitles.put(3, (String) soundNames[3]);
        adhanTitles.put(4, (String) soundNames[4]);
        adhanTitles.put(5, (String) soundNames[5]);
        adhanTitles.put(6, (String) soundNames[6]);
        // These names must match files under res/raw, since every lookup resolves them through
        // getIdentifier("raw/" + name). A name with no matching file resolves to id 0.
        adhanNameToIndex.put("adhan_short", 0);
        adhanNameToIndex.put("adhan_mecca", 1);
        adhanNameToIndex.put("adhan_medina", 2);
        adhanNameToIndex.put("adhan_aqsa", 3);
        adhanNameToIndex.put("adhan_azhar", 4);
        adhanNameToIndex.put("adhan_umayyad", 5);
        adhanNameToIndex.put("adhan_sultan_ahmed", 6);
        adhanIndexToName.put(0, "adhan_short");
        adhanIndexToName.put(1, "adhan_mecca");
        adhanIndexToName.put(2, "adhan_medina");
        adhanIndexToName.put(3, "adhan_aqsa");
        adhanIndexToName.put(4, "adhan_azhar");
        adhanIndexToName.put(5, "adhan_umayyad");
        adhanIndexToName.put(6, "adhan_sultan_ahmed");

        //Views
        fajrView = findViewById(R.id.notifyOnFajr);
        zuhrView = findViewById(R.id.notifyOnZuhr);
        asrView = findViewById(R.id.notifyOnAsr);
        maghribView = findViewById(R.id.notifyOnMaghrib);
        ishaView = findViewById(R.id.notifyOnIsha);
        // the reminder rows save their notify box only once their state is loaded
        for (int id : new int[] {R.id.remindBeforeFajr, R.id.remindBeforeZuhr, R.id.remindBeforeAsr, R.id.remindBeforeMaghrib, R.id.remindBeforeIsha})
            ((BeforePrayerTimeAdjustmentView) findViewById(id)).loadNotifyState();
        // The five radio buttons below sit in this group. Its change listener writes the chosen
        // source type, while each button's click listener opens that source's picker.
        typeGroup = findViewById(R.id.radioGroupNotification);
        adhanButton = findViewById(R.id.rbAdhan);
        adhanButton.setOnClickListener(new View.OnClickListener() {
            // selectedIndex and selectedRaw live on the listener object, so they carry the dialog
            // choice from an item tap to the OK button. They are re-seeded each time the dialog
            // opens.
            private int selectedIndex;
            private String selectedRaw;

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.pref_notification_adhan);

                // The dialog preselects index 0 (short adhan) unless a raw name is stored.
                // Example: a stored "adhan_aqsa" maps to index 3, so the dialog opens with the
                // Aqsa sound checked.
                int initialSelectedIndex = 0;
                if (!PrayerPrefs.getRaw(context, "prefPrayerNotificationAdhanRaw").equals("")) {
                    initialSelectedIndex = adhanNameToIndex.get(PrayerPrefs.getRaw(context, "prefPrayerNotificationAdhanRaw"));
                }
                // Seeding both fields means that pressing OK without tapping an item saves the
                // preselected sound rather than leaving them unset.
                selectedRaw = adhanIndexToName.get(initialSelectedIndex);
                selectedIndex = initialSelectedIndex;
                dialogBuilder.setSingleChoiceItems(soundNames, initialSelectedIndex, (dialog, which) -> {
                    selectedIndex = which;
                    selectedRaw = adhanIndexToName.get(which);
                    int selectedResId = context.getResources().getIdentifier("raw/" + selectedRaw, null, context.getPackageName());
                    Uri selectedUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + selectedResId);
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), selectedUri);
                    mediaPlayer.start();
                });
                // On OK the preview is stopped but the player is kept; the next tap or onPause
                // releases it. The type, title, resource URI and raw name are then stored, and the
                // button label is refreshed.
                dialogBuilder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    }
                    PrayerPrefs.setType(context, "prefPrayerNotificationType", "adhan");
                    int selectedResId;
                    // With no raw name chosen, the stored URI falls back to adhan_short. The title
                    // still comes from selectedIndex.
                    if (selectedRaw == null || selectedRaw.equals("")) {
                        selectedResId = context.getResources().getIdentifier("raw/adhan_short", null, context.getPackageName());
                    } else {
                        selectedResId = context.getResources().getIdentifier("raw/" + selectedRaw, null, context.getPackageName());
                    }
                    Uri selectedUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + selectedResId);
                    // Title and raw name both come from the same index, so the label shown later
                    // by onResume matches the stored sound.
                    PrayerPrefs.setTitle(context, "prefPrayerNotificationAdhanTitle", adhanTitles.get(selectedIndex));
                    PrayerPrefs.setUri(context, "prefPrayerNotificationAdhanUri", selectedUri.toString());
                    PrayerPrefs.setRaw(context, "prefPrayerNotificationAdhanRaw", selectedRaw);
                    setRadioLabel(adhanButton, getString(R.string.pref_notification_adhan), adhanTitles.get(selectedIndex));
                    dialog.dismiss();
                });
                // Cancel only stops the preview and writes no adhan prefs. Any type the radio
                // group listener wrote when this button became checked stays in place.
                dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    }
                    dialog.cancel();
                });
                dialogBuilder.show();
            }
        });
        // The ringtone, notification, alarm and custom buttons each start an activity for a
        // result. Their picks return to onActivityResult under request codes 5, 6, 7 and 8.
        ringtoneButton = findViewById(R.id.rbRingtone);
        ringtoneButton.setOnClickListener(v -> {
            pickRingtone(v);
        });
        notificationButton = findViewById(R.id.rbNotification);
        notificationButton.setOnClickListener(v -> {
            pickNotificationSound(v);
        });
        alarmButton = findViewById(R.id.rbAlarm);
        alarmButton.setOnClickListener(v -> {
            pickAlarmSound(v);
        });
        customSoundButton = findViewById(R.id.rbCustom);
        customSoundButton.setOnClickListener(v -> {
            browseCustomSound(v);
        });
        // Installed only after all five buttons are looked up, because the listener compares the
        // checked id against each of them.
        setTypeListener();
        vibrateSwitch = findViewById(R.id.switchVibrate);

        // Snapshot taken before onResume writes defaults. If the current type's URI pref is empty
        // now, the default URI that onResume stores counts as a change at the next pause, and a
        // channel is created then.
        savedChannel = PrayerPrefs.getChannel(context, "prefPrayerNotificationChannel");
        savedType = PrayerPrefs.getType(context, "prefPrayerNotificationType");
        savedAdhanUri = PrayerPrefs.getUri(context, "prefPrayerNotificationAdhanUri");
        savedRingtoneUri = PrayerPrefs.getUri(context, "prefPrayerNotificationRingtoneUri");
        savedNotificationUri = PrayerPrefs.getUri(context, "prefPrayerNotificationNotificationUri");
        savedAlarmUri = PrayerPrefs.getUri(context, "prefPrayerNotificationAlarmUri");
        savedCustomUri = PrayerPrefs.getUri(context, "prefPrayerNotificationCustomUri");
        savedVibration = PrayerPrefs.getBoolean(context, "prefPrayerNotificationVibration");

    }

    @Override
    protected void onResumeFragments() {
        // Runs on every resume, after fragments resume. The permission requests prepared in
        // onActivityResult are issued from here rather than inside that callback.
        super.onResumeFragments();
        //Ask for read access to sounds that could not be granted in onActivityResult
        if (ringtonePermissionPending) {
            ringtonePermissionPending = false;
            // All three branches request the same permission under code 4, and the code 4 handler
            // applies every pending pick. So a single grant settles whichever of ringtone,
            // notification and alarm were waiting.
            PermissionHelper.requestPermission(this, 4,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                false, R.string.permission_rationale_read_uri);
        }
        if (notificationPermissionPending) {
            notificationPermissionPending = false;
            PermissionHelper.requestPermission(this, 4,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                false, R.string.permission_rationale_read_uri);
        }
        if (alarmPermissionPending) {
            alarmPermissionPending = false;
            PermissionHelper.requestPermission(this, 4,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                false, R.string.permission_rationale_read_uri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled, so backing out of any picker leaves every pref unchanged.
        if (resultCode == RESULT_OK) {
            // Result of pickRingtone. A null picked URI returns without changes.
            if (requestCode == 5) {
                Uri tempUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (tempUri == null) {
                    return;
                }
                boolean hasPermissions = true;
                // On API 23 and above, the app grants itself read access to the picked URI.
                // SecurityException parks the pick until storage permission is granted, and any
                // other exception drops the pick.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = context.getPackageName();
                    try {
                        context.grantUriPermission(packageName, tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException securityException) {
                        hasPermissions = false;
                    } catch (Exception exception) {
                        return;
                    }
                }
                if (!hasPermissions) {
                    ringtonePermissionPending = true;
                    hasPendingRingtone = true;
                    pendingRingtoneUri = tempUri;
                    return;
                }
                // Stores the type, URI and title (taken from the Ringtone's own title). The radio
                // label is not touched here, because onResume runs after this callback and
                // relabels the button from these prefs.
                ringtoneUri = tempUri;
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "ringtone");
                PrayerPrefs.setUri(context, "prefPrayerNotificationRingtoneUri", ringtoneUri.toString());
                Ringtone sound = RingtoneManager.getRingtone(context, ringtoneUri);
                PrayerPrefs.setTitle(context, "prefPrayerNotificationRingtoneTitle", sound.getTitle(context));
            }
            // Result of pickNotificationSound. It follows the same grant-or-park flow as code 5,
            // but uses the notification fields and pref keys.
            if (requestCode == 6) {
                Uri tempUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (tempUri == null) {
                    return;
                }
                boolean hasPermissions = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = context.getPackageName();
                    try {
                        context.grantUriPermission(packageName, tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException securityException) {
                        hasPermissions = false;
                    } catch (Exception exception) {
                        return;
                    }
                }
                if (!hasPermissions) {
                    notificationPermissionPending = true;
                    hasPendingNotification = true;
                    pendingNotificationUri = tempUri;
                    return;
                }
                notificationUri = tempUri;
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "notification");
                PrayerPrefs.setUri(context, "prefPrayerNotificationNotificationUri", notificationUri.toString());
                Ringtone sound = RingtoneManager.getRingtone(context, notificationUri);
                PrayerPrefs.setTitle(context, "prefPrayerNotificationNotificationTitle", sound.getTitle(context));
            }
            // Result of pickAlarmSound. It follows the same grant-or-park flow, but uses the alarm
            // fields and pref keys.
            if (requestCode == 7) {
                Uri tempUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (tempUri == null) {
                    return;
                }
                boolean hasPermissions = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = context.getPackageName();
                    try {
                        context.grantUriPermission(packageName, tempUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException securityException) {
                        hasPermissions = false;
                    } catch (Exception exception) {
                        return;
                    }
                }
                if (!hasPermissions) {
                    alarmPermissionPending = true;
                    hasPendingAlarm = true;
                    pendingAlarmUri = tempUri;
                    return;
                }
                alarmUri = tempUri;
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "alarm");
                PrayerPrefs.setUri(context, "prefPrayerNotificationAlarmUri", alarmUri.toString());
                Ringtone sound = RingtoneManager.getRingtone(context, alarmUri);
                PrayerPrefs.setTitle(context, "prefPrayerNotificationAlarmTitle", sound.getTitle(context));
            }
            // Result of the custom file chooser. The flow finds a file name, copies the chosen
            // audio into the app's external files directory, and stores the copy's path as the
            // custom URI.
            if (requestCode == 8) {
                try {
                    Uri contentUri = data.getData();
                    String file_name = null;
                    // A null MIME type means the resolver cannot describe the URI. The name then
                    // comes from the resolved file path, or, when there is none, from
                    // FilenameUtils.getName applied to the URI string.
                    String mimeType = getContentResolver().getType(contentUri);
                    if (mimeType == null) {
                        String path = FileUriHelper.getPath(this, contentUri);
                        if (path == null) {
                            file_name = org.apache.commons.io.FilenameUtils.getName(contentUri.toString());
                        } else {
                            File file = new File(path);
                            file_name = file.getName();
                        }
                    } else {
                        // With a known MIME type, the name is read from the DISPLAY_NAME column of
                        // the first row the resolver returns.
                        Uri returnUri = data.getData();
                        Cursor returnCursor = getContentResolver().query(returnUri, null, null, null, null);
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        returnCursor.moveToFirst();
                        file_name = returnCursor.getString(nameIndex);
                        returnCursor.close();
                    }
                    // The copy lands in the app-specific external directory, so the stored path
                    // stays readable after the source grant ends.
                    String destinationPath = context.getExternalFilesDir(null).toString();
                    try {
                        // The file name comes from the picked source. Canonicalizing the target
                        // and requiring its parent to equal the canonical destination directory
                        // rejects names that would resolve elsewhere. Example: "tone.mp3" passes,
                        // while "../tone.mp3" has the directory's parent as its parent, so the
                        // method returns and stores nothing.
                        File destinationFile = new File(destinationPath + "/" + file_name);
                        File destinationParent = destinationFile.getCanonicalFile().getParentFile();
                        if (destinationParent == null
                            || !destinationParent.equals(new File(destinationPath).getCanonicalFile())) {
                            return;
                        }
                        // The stored custom URI is the plain file path parsed as a URI, with no
                        // scheme.
                        customUri = Uri.parse(destinationPath + "/" + file_name);
                        // The copy runs before any pref is written, so if it throws, the catch
                        // below skips all three writes and the previous custom sound stays stored.
                        FileUriHelper.copyToFile(destinationFile, contentUri, this);
                        PrayerPrefs.setType(context, "prefPrayerNotificationType", "customSound");
                        PrayerPrefs.setUri(context, "prefPrayerNotificationCustomUri", customUri.toString());
                        PrayerPrefs.setTitle(context, "prefPrayerNotificationCustomTitle", file_name);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the type that matches the checked button. The button ids are distinct, so at most one
     * branch runs per change. onResume detaches this listener while it restores the stored check
     * and installs it again afterwards.
     */
    private void setTypeListener() {

        typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton selectedRadioButton = findViewById(typeGroup.getCheckedRadioButtonId());
            if (selectedRadioButton.getId() == adhanButton.getId()) {
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "adhan");
            }
            if (selectedRadioButton.getId() == ringtoneButton.getId()) {
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "ringtone");
            }
            if (selectedRadioButton.getId() == notificationButton.getId()) {
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "notification");
            }
            if (selectedRadioButton.getId() == alarmButton.getId()) {
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "alarm");
            }
            if (selectedRadioButton.getId() == customSoundButton.getId()) {
                PrayerPrefs.setType(context, "prefPrayerNotificationType", "customSound");
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Each prayer row reloads its on/off state from storage on every resume, which picks up
        // changes made elsewhere while this screen was hidden.
        fajrView.loadChecked();
        zuhrView.loadChecked();
        asrView.loadChecked();
        maghribView.loadChecked();
        ishaView.loadChecked();

        // Detaching the listener stops the restore below from writing the same type back. A stored
        // type outside the five cases leaves the group as it is.
        typeGroup.setOnCheckedChangeListener(null);
        switch (PrayerPrefs.getType(context, "prefPrayerNotificationType")) {

            case "adhan":
                typeGroup.check(adhanButton.getId());
                break;
            case "ringtone":
                typeGroup.check(ringtoneButton.getId());
                break;
            case "notification":
                typeGroup.check(notificationButton.getId());
                break;
            case "alarm":
                typeGroup.check(alarmButton.getId());
                break;
            case "customSound":
                typeGroup.check(customSoundButton.getId());
                break;
        }
        setTypeListener();

        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);

        // Each of the five sources goes through the same two steps. A stored, non-empty URI that
        // RingtoneManager resolves to a Ringtone is kept and labelled with the stored title, or
        // with the Ringtone's title when none is stored. Otherwise a default URI and title are
        // written and shown, so each source's URI pref is non-empty afterwards.
        boolean loadedAdhanUri = false;
        if (!PrayerPrefs.getUri(context, "prefPrayerNotificationAdhanUri").equals("")) {
            Uri saveUri = Uri.parse(PrayerPrefs.getUri(context, "prefPrayerNotificationAdhanUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(context, saveUri);
            if (ringtone != null) {
                loadedAdhanUri = true;
                if (!PrayerPrefs.getTitle(context, "prefPrayerNotificationAdhanTitle").equals("")) {
                    setRadioLabel(adhanButton, getString(R.string.pref_notification_adhan),
                        PrayerPrefs.getTitle(context, "prefPrayerNotificationAdhanTitle"));
                } else {
                    setRadioLabel(adhanButton, getString(R.string.pref_notification_adhan), ringtone.getTitle(context));
                }
            }
        }
        // The adhan default is index 0: adhan_short as an android.resource URI, with its display
        // title.
        if (!loadedAdhanUri) {
            String adhanSoundName = adhanIndexToName.get(0);
            int resId = context.getResources().getIdentifier("raw/" + adhanSoundName, null, context.getPackageName());
            Uri defaultUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            PrayerPrefs.setUri(context, "prefPrayerNotificationAdhanUri", defaultUri.toString());
            PrayerPrefs.setTitle(context, "prefPrayerNotificationAdhanTitle", adhanTitles.get(0));
            setRadioLabel(adhanButton, getString(R.string.pref_notification_adhan), adhanTitles.get(0));
        }

        boolean loadedRingtoneUri = false;
        if (!PrayerPrefs.getUri(context, "prefPrayerNotificationRingtoneUri").equals("")) {
            ringtoneUri = Uri.parse(PrayerPrefs.getUri(context, "prefPrayerNotificationRingtoneUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            if (ringtone != null) {
                loadedRingtoneUri = true;
                if (!PrayerPrefs.getTitle(context, "prefPrayerNotificationRingtoneTitle").equals("")) {
                    setRadioLabel(ringtoneButton, getString(R.string.pref_notification_ringtone),
                        PrayerPrefs.getTitle(context, "prefPrayerNotificationRingtoneTitle"));
                } else {
                    setRadioLabel(ringtoneButton, getString(R.string.pref_notification_ringtone), ringtone.getTitle(context));
                }
            }
        }
        // The ringtone default is the system default ringtone URI, and its title is stored as
        // well.
        if (!loadedRingtoneUri) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            PrayerPrefs.setUri(context, "prefPrayerNotificationRingtoneUri", ringtoneUri.toString());
            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            PrayerPrefs.setTitle(context, "prefPrayerNotificationRingtoneTitle", ringtone.getTitle(context));
            setRadioLabel(ringtoneButton, getString(R.string.pref_notification_ringtone), ringtone.getTitle(context));
        }

        boolean loadedNotificationUri = false;
        if (!PrayerPrefs.getUri(context, "prefPrayerNotificationNotificationUri").equals("")) {
            notificationUri = Uri.parse(PrayerPrefs.getUri(context, "prefPrayerNotificationNotificationUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(context, notificationUri);
            if (ringtone != null) {
                loadedNotificationUri = true;
                if (!PrayerPrefs.getTitle(context, "prefPrayerNotificationNotificationTitle").equals("")) {
                    setRadioLabel(notificationButton, getString(R.string.pref_notification_notification),
                        PrayerPrefs.getTitle(context, "prefPrayerNotificationNotificationTitle"));
                } else {
                    setRadioLabel(notificationButton, getString(R.string.pref_notification_notification), ringtone.getTitle(context));
                }
            }
        }
        // The notification default is the system default notification sound.
        if (!loadedNotificationUri) {
            notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            PrayerPrefs.setUri(context, "prefPrayerNotificationNotificationUri", notificationUri.toString());
            Ringtone ringtone = RingtoneManager.getRingtone(context, notificationUri);
            PrayerPrefs.setTitle(context, "prefPrayerNotificationNotificationTitle", ringtone.getTitle(context));
            setRadioLabel(notificationButton, getString(R.string.pref_notification_notification), ringtone.getTitle(context));
        }

        boolean loadedAlarmUri = false;
        if (!PrayerPrefs.getUri(context, "prefPrayerNotificationAlarmUri").equals("")) {
            alarmUri = Uri.parse(PrayerPrefs.getUri(context, "prefPrayerNotificationAlarmUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(context, alarmUri);
            if (ringtone != null) {
                loadedAlarmUri = true;
                if (!PrayerPrefs.getTitle(context, "prefPrayerNotificationAlarmTitle").equals("")) {
                    setRadioLabel(alarmButton, getString(R.string.pref_notification_alarm),
                        PrayerPrefs.getTitle(context, "prefPrayerNotificationAlarmTitle"));
                } else {
                    setRadioLabel(alarmButton, getString(R.string.pref_notification_alarm), ringtone.getTitle(context));
                }
            }
        }
        // The alarm default is the system default alarm sound.
        if (!loadedAlarmUri) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            PrayerPrefs.setUri(context, "prefPrayerNotificationAlarmUri", alarmUri.toString());
            Ringtone ringtone = RingtoneManager.getRingtone(context, alarmUri);
            PrayerPrefs.setTitle(context, "prefPrayerNotificationAlarmTitle", ringtone.getTitle(context));
            setRadioLabel(alarmButton, getString(R.string.pref_notification_alarm), ringtone.getTitle(context));
        }

        boolean loadedCustomUri = false;
        if (!PrayerPrefs.getUri(context, "prefPrayerNotificationCustomUri").equals("")) {
            customUri = Uri.parse(PrayerPrefs.getUri(context, "prefPrayerNotificationCustomUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(context, customUri);
            if (ringtone != null) {
                loadedCustomUri = true;
                if (!PrayerPrefs.getTitle(context, "prefPrayerNotificationCustomTitle").equals("")) {
                    setRadioLabel(customSoundButton, getString(R.string.pref_notification_custom_sound),
                        PrayerPrefs.getTitle(context, "prefPrayerNotificationCustomTitle"));
                } else {
                    setRadioLabel(customSoundButton, getString(R.string.pref_notification_custom_sound), ringtone.getTitle(context));
                }
            }
        }
        if (!loadedCustomUri) {
            // Until a file has been copied, the custom source defaults to the system default
            // ringtone URI, the same value the ringtone source falls back to.
            customUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            PrayerPrefs.setUri(context, "prefPrayerNotificationCustomUri", customUri.toString());
            Ringtone ringtone = RingtoneManager.getRingtone(context, customUri);
            PrayerPrefs.setTitle(context, "prefPrayerNotificationCustomTitle", ringtone.getTitle(context));
            setRadioLabel(customSoundButton, getString(R.string.pref_notification_custom_sound), ringtone.getTitle(context));
        }

        // The switch is set to the stored value with its listener detached, so restoring it does
        // not write the pref back. The listener is attached again right after.
        vibrateSwitch.setOnCheckedChangeListener(null);
        vibrateSwitch.setChecked(PrayerPrefs.getBoolean(context, "prefPrayerNotificationVibration"));
        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveVibrationPref(buttonView, isChecked);
        });
    }

    /**
     * Stops and releases any adhan preview before the channel check.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The channel is replaced only when isPrefChanged finds a difference from the onCreate
        // snapshot. The type string maps to an index and the index to that source's URI pref.
        // Example: "alarm" gives 3 and then the stored alarm URI. An unknown type gives -1 and an
        // empty URI, so no channel is made.
        boolean isChanged = isPrefChanged();
        if (isChanged) {
            String type = PrayerPrefs.getType(context, "prefPrayerNotificationType");
            int typeIndex = -1;
            switch (type) {
                case "adhan":
                    typeIndex = 0;
                    break;
                case "ringtone":
                    typeIndex = 1;
                    break;
                case "notification":
                    typeIndex = 2;
                    break;
                case "alarm":
                    typeIndex = 3;
                    break;
                case "customSound":
                    typeIndex = 4;
                    break;
            }
            String channelUri = "";
            switch (typeIndex) {
                case 0:
                    channelUri = PrayerPrefs.getUri(context, "prefPrayerNotificationAdhanUri");
                    break;
                case 1:
                    channelUri = PrayerPrefs.getUri(context, "prefPrayerNotificationRingtoneUri");
                    break;
                case 2:
                    channelUri = PrayerPrefs.getUri(context, "prefPrayerNotificationNotificationUri");
                    break;
                case 3:
                    channelUri = PrayerPrefs.getUri(context, "prefPrayerNotificationAlarmUri");
                    break;
                case 4:
                    channelUri = PrayerPrefs.getUri(context, "prefPrayerNotificationCustomUri");
                    break;
            }
            if (!channelUri.equals("")) {
                // The new channel is created before the old one is deleted. Its id replaces
                // savedChannel both in the field and in prefs, so a later pause deletes this
                // channel and not one already removed.
                String newChannel = NotificationChannels.createChannel(context, "Prayers", channelUri,
                    PrayerPrefs.getBoolean(context, "prefPrayerNotificationVibration"));
                NotificationChannels.deleteChannel(context, savedChannel);
                savedChannel = newChannel;
                PrayerPrefs.setChannel(context, "prefPrayerNotificationChannel", newChannel);
            }
        }
    }

    /**
     * Storage permission is checked first. Without it, a request goes out under code 3, whose
     * handler repeats the Pro check and file chooser below. With it, Pro users get an audio
     * chooser returning under code 8, and others get a purchase dialog.
     */
    private void browseCustomSound(View view) {

        int storagePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            boolean isProEnabled = isPro();
            if (isProEnabled) {
                Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooseIntent.setType("audio/*");
                chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // If no activity can handle the chooser, the exception is printed and nothing
                    // else happens.
                    startActivityForResult(Intent.createChooser(chooseIntent, getString(R.string.sound_file)), 8);
                } catch (Exception exception) {
                    System.out.println("browseClick :" + exception);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.confirm_purchase);
                builder.setMessage(R.string.miqat_pro_desc);
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    confirmPurchase(dialog, which);
                });
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    onCancelClicked(dialog, which);
                });
                builder.show();
            }
        } else {
            PermissionHelper.requestPermission(this, 3,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                false, R.string.permission_rationale_read_external_storage);
        }
    }

    /**
     * Returns true when the type or the vibration setting differs from the snapshot. Otherwise it
     * compares only the URI of the current type. Example: with the type still "adhan", choosing a
     * new alarm sound returns false, so onPause keeps the existing channel.
     */
    private boolean isPrefChanged() {

        if (!savedType.equals(PrayerPrefs.getType(context, "prefPrayerNotificationType"))) {
            return true;
        } else if (savedVibration != PrayerPrefs.getBoolean(context, "prefPrayerNotificationVibration")) {
            return true;
        } else {
            String type = PrayerPrefs.getType(context, "prefPrayerNotificationType");
            int typeIndex = -1;
            switch (type) {
                case "adhan":
                    typeIndex = 0;
                    break;
                case "ringtone":
                    typeIndex = 1;
                    break;
                case "notification":
                    typeIndex = 2;
                    break;
                case "alarm":
                    typeIndex = 3;
                    break;
                case "customSound":
                    typeIndex = 4;
                    break;
            }
            boolean result = false;
            switch (typeIndex) {
                case 0:
                    result = !savedAdhanUri.equals(PrayerPrefs.getUri(context, "prefPrayerNotificationAdhanUri"));
                    break;
                case 1:
                    result = !savedRingtoneUri.equals(PrayerPrefs.getUri(context, "prefPrayerNotificationRingtoneUri"));
                    break;
                case 2:
                    result = !savedNotificationUri.equals(PrayerPrefs.getUri(context, "prefPrayerNotificationNotificationUri"));
                    break;
                case 3:
                    result = !savedAlarmUri.equals(PrayerPrefs.getUri(context, "prefPrayerNotificationAlarmUri"));
                    break;
                case 4:
                    result = !savedCustomUri.equals(PrayerPrefs.getUri(context, "prefPrayerNotificationCustomUri"));
                    break;
            }
            return result;
        }
    }

    /**
     * The three picker methods differ only in the sound type, the existing URI and the request
     * code (5 ringtone, 6 notification, 7 alarm). The "silent" entry is hidden in each.
     */
    private void pickRingtone(View view) {

        Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        startActivityForResult(ringtoneIntent, 5);
    }

    private void pickNotificationSound(View view) {

        Intent notificationIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, notificationUri);
        startActivityForResult(notificationIntent, 6);
    }

    private void pickAlarmSound(View view) {

        Intent alarmIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        alarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        alarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        alarmIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmUri);
        startActivityForResult(alarmIntent, 7);
    }

    /**
     * Saved on every toggle. onPause later compares the stored value with the snapshot to decide
     * whether the channel needs replacing.
     */
    private void saveVibrationPref(CompoundButton buttonView, boolean checked) {

        PrayerPrefs.setBoolean(context, "prefPrayerNotificationVibration", checked);
    }

    /**
     * Labels read "<source name> (<sound title>)", with the source name from a string resource and
     * the sound title as stored or resolved.
     */
    private void setRadioLabel(RadioButton radioButton, String title, String subTitle) {

        radioButton.setText(String.format("%s (%s)", title, subTitle));
    }

    /**
     * Negative button of the purchase dialog shown by browseCustomSound.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {

        dialog.cancel();
    }

    /**
     * Positive button of that dialog. It starts the inherited purchase flow for the in-app product
     * "visual_qiblah_pro".
     */
    private void confirmPurchase(DialogInterface dialog, int which) {

        purchase("visual_qiblah_pro", "inapp");
    }

    /**
     * Code 3 resumes the custom file flow, code 4 applies picks parked by onActivityResult, and
     * every other code is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

            // Mirrors browseCustomSound once the permission is granted. If it is denied, nothing
            // is shown and no file is picked.
            case 3: {
                boolean permissionsGranted = PermissionHelper.isGranted(permissions,
                    grantResults,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionsGranted) {
                    boolean isProEnabled = isPro();
                    if (isProEnabled) {
                        Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        chooseIntent.setType("audio/*");
                        chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            startActivityForResult(Intent.createChooser(chooseIntent, getString(R.string.sound_file)), 8);
                        } catch (Exception exception) {
                            System.out.println("browseClick :" + exception);
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.confirm_purchase);
                        builder.setMessage(R.string.miqat_pro_desc);
                        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            purchasePro(dialog, which);
                        });
                        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            cancelDialog(dialog, which);
                        });
                        builder.show();
                    }
                }
                break;
            }

            case 4: {
                // The pending sounds are stored only when the read permission is granted, and each
                // flag is cleared either way, so a deferred pick is applied at most once. When
                // several are pending, the type ends as the last one applied, in the order
                // ringtone, notification, alarm.
                boolean readGranted = PermissionHelper.isGranted(permissions, grantResults,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
                if (hasPendingRingtone) {
                    if (readGranted && pendingRingtoneUri != null) {
                        // This matches the code 5 branch of onActivityResult, storing type, URI
                        // and title, but without another grantUriPermission attempt.
                        ringtoneUri = pendingRingtoneUri;
                        PrayerPrefs.setType(context, "prefPrayerNotificationType", "ringtone");
                        PrayerPrefs.setUri(context, "prefPrayerNotificationRingtoneUri", ringtoneUri.toString());
                        Ringtone sound = RingtoneManager.getRingtone(context, ringtoneUri);
                        PrayerPrefs.setTitle(context, "prefPrayerNotificationRingtoneTitle", sound.getTitle(context));
                        pendingRingtoneUri = null;
                    }
                    hasPendingRingtone = false;
                }
                if (hasPendingNotification) {
                    if (readGranted && pendingNotificationUri != null) {
                        notificationUri = pendingNotificationUri;
                        PrayerPrefs.setType(context, "prefPrayerNotificationType", "notification");
                        PrayerPrefs.setUri(context, "prefPrayerNotificationNotificationUri", notificationUri.toString());
                        Ringtone sound = RingtoneManager.getRingtone(context, notificationUri);
                        PrayerPrefs.setTitle(context, "prefPrayerNotificationNotificationTitle", sound.getTitle(context));
                        pendingNotificationUri = null;
                    }
                    hasPendingNotification = false;
                }
                if (hasPendingAlarm) {
                    if (readGranted && pendingAlarmUri != null) {
                        alarmUri = pendingAlarmUri;
                        PrayerPrefs.setType(context, "prefPrayerNotificationType", "alarm");
                        PrayerPrefs.setUri(context, "prefPrayerNotificationAlarmUri", alarmUri.toString());
                        Ringtone sound = RingtoneManager.getRingtone(context, alarmUri);
                        PrayerPrefs.setTitle(context, "prefPrayerNotificationAlarmTitle", sound.getTitle(context));
                        pendingAlarmUri = null;
                    }
                    hasPendingAlarm = false;
                }
                break;
            }
        }
    }

    /**
     * Negative button of the purchase dialog shown after a code 3 grant.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {

        dialog.cancel();
    }

    /**
     * Positive button of that dialog. It starts the same purchase as confirmPurchase.
     */
    private void purchasePro(DialogInterface dialog, int which) {

        purchase("visual_qiblah_pro", "inapp");
    }
}
