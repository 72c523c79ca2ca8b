/*
 * Backs the settings screen for iqama alerts. The user can adjust iqama offsets for each prayer,
 * pick one of five sound sources (a bundled iqama clip, the system ringtone, notification or alarm
 * sound, or a copied audio file) and toggle vibration, and each choice is stored through
 * PrayerPrefs. onCreate wires the views and takes a snapshot of the stored type, URIs and
 * vibration flag. onResume restores the checked radio button and the labels, and writes a default
 * for any sound kind that has no playable URI. Pickers report back by request code to
 * onActivityResult or onRequestPermissionsResult, which write the chosen type, URI and title.
 * onPause compares prefs with the snapshot; if something changed, it creates a notification
 * channel for the selected sound and vibration and deletes the previous one.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galveto.visualqiblah.utils.FileUriHelper;
import com.galveto.visualqiblah.utils.PermissionHelper;

import java.io.File;
import java.util.HashMap;

/**
 * isPro() and purchase(...) are not declared in this class, so they come from BaseActivity or one
 * of its supertypes.
 */
public class SettingsIqamaNotificationsActivity extends BaseActivity {

    /**
     * Holds the activity itself, assigned in onCreate, not the application context. The
     * AlertDialog builders here take it, and they need an activity context to show a window.
     */
    private Context appContext;

    /**
     * These saved fields are a snapshot read once at the end of onCreate and never refreshed.
     * hasChanges compares the current prefs against them to decide whether onPause rebuilds the
     * notification channel.
     */
    private String savedIqamaUri;
    private String savedRingtoneUri;
    private String savedNotificationUri;
    private String savedAlarmUri;
    private String savedCustomUri;
    private boolean savedVibrate;
    private String  savedType;
    /**
     * Id of the notification channel currently in use. onPause replaces it with the id of the
     * newly created channel and stores that id in prefs too.
     */
    private String  channelId;

    /**
     * These hold the current sound URIs for each kind. onResume fills them from prefs or from
     * defaults, and the pickers pass them as EXISTING_URI so the system picker opens on the
     * current sound. customUri holds a plain file path parsed as a Uri, with no scheme.
     */
    private Uri ringtoneUri = null;
    private Uri notificationUri = null;
    private Uri alarmUri = null;
    private Uri customUri = null;

    private SwitchCompat vibrateSwitch;

    /**
     * A single preview player is shared by the iqama dialog. Each new preview releases the
     * previous player, and onPause stops, releases and nulls it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Four parallel lookups are indexed 0, 1 and 2, filled in onCreate in the same order: display
     * name, raw resource name and title by index, plus raw name back to index. The stored raw pref
     * is mapped through nameToIndex to preselect the dialog item, so all four must stay aligned.
     */
    private CharSequence[] soundNames = new CharSequence[3];
    private HashMap<String, Integer> nameToIndex = new HashMap<>();
    private SparseArray<String> indexToRawName = new SparseArray<>();
    private SparseArray<String> indexToTitle   = new SparseArray<>();

    /**
     * Only five of these views have their notify state reloaded in onResume. juma is left out,
     * since onCreate hides its notify checkbox.
     */
    private IqamaTimesAdjustmentView fajr, zuhr, juma, asr, maghrib, isha;

    /**
     * The checked button in this group mirrors prefIqamaNotificationType. attachTypeListener
     * writes the type whenever the check changes, and onResume sets the check from the stored
     * type.
     */
    private RadioGroup             notificationGroup;
    private AppCompatRadioButton   iqamaButton;
    private AppCompatRadioButton   ringtoneButton;
    private AppCompatRadioButton   notificationButton;
    private AppCompatRadioButton   alarmButton;
    private AppCompatRadioButton   customButton;

    /**
     * Retry flags and pending URIs carry a pick across the permission request. They are set in
     * onActivityResult, read in onResumeFragments(), and cleared once request code 4 returns.
     */
    private boolean ringtonePermissionRetry;
    private boolean notificationPermissionRetry;
    private boolean alarmPermissionRetry;
    private boolean ringtoneUriPending;
    private Uri     pendingRingtoneUri;
    private boolean notificationUriPending;
    private Uri     pendingNotificationUri;
    private boolean alarmUriPending;
    private Uri     pendingAlarmUri;

    @Override
    protected void onResumeFragments() {
        // Runs on every resume. A retry flag that onActivityResult set while the system picker was
        // on screen is therefore acted on once this activity is in the foreground again.
        super.onResumeFragments();
        // Ask for the read permission for each picked sound whose URI permission
        // could not be granted in onActivityResult.
        if (ringtonePermissionRetry) {
            // Each flag is cleared before its request is sent. The resume that follows the
            // permission dialog then does not ask again for the same pick.
            ringtonePermissionRetry = false;
            PermissionHelper.requestPermission(this, 4 /* RINGTONE_RETRY_PERMISSION_REQUEST_CODE */,
                    Manifest.permission.READ_EXTERNAL_STORAGE, false,
                    R.string.permission_rationale_read_uri);
        }
        if (notificationPermissionRetry) {
            notificationPermissionRetry = false;
            PermissionHelper.requestPermission(this, 4 /* RINGTONE_RETRY_PERMISSION_REQUEST_CODE */,
                    Manifest.permission.READ_EXTERNAL_STORAGE, false,
                    R.string.permission_rationale_read_uri);
        }
        if (alarmPermissionRetry) {
            alarmPermissionRetry = false;
            PermissionHelper.requestPermission(this, 4 /* RINGTONE_RETRY_PERMISSION_REQUEST_CODE */,
                    Manifest.permission.READ_EXTERNAL_STORAGE, false,
                    R.string.permission_rationale_read_uri);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings_iqama_notifications;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled; a cancelled picker leaves the fields and prefs unchanged.
        // Request codes 5, 6 and 7 come from the ringtone, notification and alarm pickers, and 8
        // comes from the audio file chooser.
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            boolean granted;
            switch (requestCode) {
                case 5:
                    uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The system picker can return no URI, and then nothing is stored.
                    if (uri == null) break;
                    // From API 23 the app tries to grant itself read access to the picked URI. A
                    // SecurityException defers the pick until the permission request in onResumeFragments()
                    // returns. Any other exception drops the pick without touching the prefs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String pkg = appContext.getPackageName();
                        granted = true;
                        try {
                            appContext.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException se) {
                            granted = false;
                        } catch (Exception e) {
                            break;
                        }

                        if (!granted) {
                            ringtonePermissionRetry = true;
                            ringtoneUriPending = true;
                            pendingRingtoneUri = uri;
                            break;
                        }
                    }
                    // The type, URI and title are written at once. onResume, which runs after this
                    // result, reads them back to check the ringtone radio button and relabel it.
                    ringtoneUri = uri;
                    PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "ringtone");
                    PrayerPrefs.setUri(appContext,"prefIqamaNotificationRingtoneUri", ringtoneUri.toString());
                    {
                        // The title comes from the system Ringtone for the picked URI, so the
                        // button label shows the name the system uses for that sound.
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, ringtoneUri);
                        PrayerPrefs.setTitle(appContext,"prefIqamaNotificationRingtoneTitle", ringtone.getTitle(appContext));
                    }
                    break;

                // Mirrors the ringtone case, but uses the notification keys and the notification
                // retry and pending fields.
                case 6:
                    uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri == null) break;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String pkg = appContext.getPackageName();
                        granted = true;
                        try {
                            appContext.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException se) {
                            granted = false;
                        } catch (Exception e) {
                            break;
                        }

                        if (!granted) {
                            notificationPermissionRetry = true;
                            notificationUriPending = true;
                            pendingNotificationUri = uri;
                            break;
                        }
                    }
                    notificationUri = uri;
                    PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "notification");
                    PrayerPrefs.setUri(appContext,"prefIqamaNotificationNotificationUri", notificationUri.toString());
                    {
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, notificationUri);
                        PrayerPrefs.setTitle(appContext, "prefIqamaNotificationNotificationTitle", ringtone.getTitle(appContext));
                    }
                    break;

                // Mirrors the ringtone case, but uses the alarm keys and the alarm retry and
                // pending fields.
                case 7:
                    uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri == null) break;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String pkg = appContext.getPackageName();
                        granted = true;
                        try {
                            appContext.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException se) {
                            granted = false;
                        } catch (Exception e) {
                            break;
                        }

                        if (!granted) {
                            alarmPermissionRetry = true;
                            alarmUriPending = true;
                            pendingAlarmUri = uri;
                            break;
                        }
                    }
                    alarmUri = uri;
                    PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "alarm");
                    PrayerPrefs.setUri(appContext,"prefIqamaNotificationAlarmUri", alarmUri.toString());
                    {
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, alarmUri);
                        PrayerPrefs.setTitle(appContext,"prefIqamaNotificationAlarmTitle", ringtone.getTitle(appContext));
                    }
                    break;

                // Copies the chosen audio into the app's external files directory under its own
                // file name. The stored custom URI then points at that copy rather than at the
                // source content.
                case 8:
                    try {

                        Uri songUri  = intent.getData();
                        String toSaveAsName;
                        if (getContentResolver().getType(songUri) == null) {
                            String path = FileUriHelper.getPath(this, intent.getData());
                            toSaveAsName = (path == null) ?  org.apache.commons.io.FilenameUtils.getName(songUri.toString())
                                                       : new File(path).getName();
                        } else {
                            Uri uri1 = intent.getData();
                            String displayName = null;

                            // A URI that the resolver types is named by the DISPLAY_NAME column of
                            // the first row of the query.
                            Cursor cursor = getContentResolver().query(uri1, null, null, null, null);
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            displayName = cursor.getString(nameIndex);
                            cursor.close();

                            // Wrapping the display name in File and taking getName keeps only its
                            // last path segment; for example "music/adhan.mp3" becomes
                            // "adhan.mp3".
                            toSaveAsName = (displayName == null) ? null : new File(displayName).getName();
                        }

                        String destination = this.getExternalFilesDir(null).toString();
                        try {
                            // The copy target is the destination directory plus the extracted
                            // name.
                            File toSaveAs = new File(destination + "/" + toSaveAsName);
                            // isDirectChild compares canonical paths, so a name that resolves
                            // outside the destination directory (such as "..") ends the case
                            // without copying or saving anything.
                            if (!isDirectChild(new File(destination), toSaveAs)) {
                                break;
                            }
                            customUri = Uri.parse(destination + "/" + toSaveAsName);
                            // The copy runs before the prefs are written. If it throws, the catch
                            // below skips all three writes, and the previously stored custom sound
                            // stays in effect.
                            FileUriHelper.copyToFile(toSaveAs, intent.getData(), this);
                            PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "customSound");
                            PrayerPrefs.setUri(appContext, "prefIqamaNotificationCustomUri", customUri.toString());
                            PrayerPrefs.setTitle(appContext, "prefIqamaNotificationCustomTitle", toSaveAsName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Later code uses the activity through this field both as a Context and as the dialog
        // owner.
        appContext = SettingsIqamaNotificationsActivity.this;

        setContentView(getLayoutId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These indices are the item positions in the iqama sound dialog, and the later lookup
        // maps rely on them.
        this.soundNames[0] = appContext.getResources().getString(R.string.iqama_short);
        this.soundNames[1] = appContext.getResources().getString(R.string.great_mosque_mecca);
        this.soundNames[2] = appContext.getResources().getString(R.string.prophet_mosque_medina);

        this.indexToTitle.put(0, (String)this.soundNames[0]);
        this.indexToTitle.put(1, (String)this.soundNames[1]);
        this.indexToTitle.put(2, (String)this.soundNames[2]);

        // The keys must match raw resource names, because the dialog resolves them with
        // getIdentifier("raw/" + name). The stored raw pref is looked up here to find the dialog
        // index.
        this.nameToIndex.put("iqama_short", 0);
        this.nameToIndex.put("iqama_mecca", 1);
        this.nameToIndex.put("iqama_medina", 2);

        this.indexToRawName.put(0, "iqama_short");
        this.indexToRawName.put(1, "iqama_mecca");
        this.indexToRawName.put(2, "iqama_medina");

        fajr    = (IqamaTimesAdjustmentView) findViewById(R.id.adjustFajrIqama);
        zuhr    = (IqamaTimesAdjustmentView) findViewById(R.id.adjustZuhrIqama);
        juma    = (IqamaTimesAdjustmentView) findViewById(R.id.adjustJumaIqama);
        // Juma's row does not offer the notify checkbox, which matches its absence from the notify
        // reload in onResume.
        juma.hideNotifyCheckBox();
        asr     = (IqamaTimesAdjustmentView) findViewById(R.id.adjustAsrIqama);
        maghrib = (IqamaTimesAdjustmentView) findViewById(R.id.adjustMaghribIqama);
        isha    = (IqamaTimesAdjustmentView) findViewById(R.id.adjustIshaIqama);

        ((Button) findViewById(R.id.btnReset)).setOnClickListener(this::resetAdjustments);

        notificationGroup = (RadioGroup) findViewById(R.id.radioGroupNotification);
        iqamaButton = (AppCompatRadioButton) findViewById(R.id.rbIqama);

        // The fields of this anonymous listener hold the dialog's current choice. onClick seeds
        // them from prefs, each item tap updates them through previewIqamaSound, and the positive
        // button stores them through confirmIqamaSound.
        iqamaButton.setOnClickListener(new View.OnClickListener() {

            int iqamaIndex;
            String iqamaRawName;

            // Cancel stops a playing preview but leaves the player allocated. The next preview or
            // onPause releases it.
            private void stopAndCancel(DialogInterface di, int i) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                di.cancel();
            }

            private void previewIqamaSound(DialogInterface di, int iqamaIndex) {
                this.iqamaIndex   = iqamaIndex;
                this.iqamaRawName = indexToRawName.get(iqamaIndex);
                int id = appContext.getResources()
                        .getIdentifier("raw/"+this.iqamaRawName, null,
                                appContext.getPackageName());


                Uri preview = Uri.parse("android.resource://" + appContext.getPackageName()
                        + "/" + id);

                // The old player is stopped and released before a new one is created, so at most
                // one preview plays and no player is left unreleased.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(getApplicationContext(), preview);
                mediaPlayer.start();
            }

            private void confirmIqamaSound(DialogInterface di, int i) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
                // The type is stored as iqama on confirm, even if the group listener has already
                // written it when the radio button was clicked.
                PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "iqama");

                int id;
                // With no tapped or stored choice, the short clip (index 0) is used as the
                // fallback resource.
                if (this.iqamaRawName == null || this.iqamaRawName.equals("")) {
                    id = appContext.getResources().getIdentifier("raw/iqama_short",
                            null, appContext.getPackageName());
                } else {
                    id = appContext.getResources().getIdentifier("raw/"+this.iqamaRawName,
                            null, appContext.getPackageName());
                }

                Uri preview = Uri.parse("android.resource://" + appContext.getPackageName()
                        + "/" + id);

                // The raw name is stored next to the URI and title so that the next onClick can
                // map it back through nameToIndex and open the dialog on the same item.
                PrayerPrefs.setTitle(appContext, "prefIqamaNotificationIqamaTitle", indexToTitle.get(this.iqamaIndex));
                PrayerPrefs.setUri(appContext, "prefIqamaNotificationIqamaUri", preview.toString());
                PrayerPrefs.setRaw(appContext, "prefIqamaNotificationIqamaRaw", this.iqamaRawName);
                // Showing a dialog does not pause or resume the activity, so onResume will not run
                // to relabel the button; the label is updated here.
                setButtonLabel(iqamaButton, getString(R.string.pref_notification_iqama),
                        indexToTitle.get(this.iqamaIndex));
                di.dismiss();
            }

            @Override
            public void onClick(View view) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);

                dialogBuilder.setTitle(R.string.pref_notification_iqama);
                int index = 0;

                // An empty stored raw name opens the dialog on index 0. Otherwise the stored name
                // is mapped back to its index.
                if (!PrayerPrefs.getRaw(appContext, "prefIqamaNotificationIqamaRaw").equals("")) {
                    index = nameToIndex.get(
                            PrayerPrefs.getRaw(appContext, "prefIqamaNotificationIqamaRaw"));
                }

                // Seeding both fields means that pressing OK without tapping an item stores the
                // preselected sound.
                this.iqamaRawName = indexToRawName.get(index);
                this.iqamaIndex   = index;

                // A tap on an item only previews it and does not close the dialog. The positive
                // button commits the choice and the negative button stops the preview.
                dialogBuilder.setSingleChoiceItems(soundNames, index, (di, i) -> previewIqamaSound(di, i));
                dialogBuilder.setPositiveButton(android.R.string.yes, (di, i) -> confirmIqamaSound(di, i));
                dialogBuilder.setNegativeButton(android.R.string.cancel,(di, i) -> stopAndCancel(di, i));

                dialogBuilder.show();
            }
        });

        ringtoneButton = (AppCompatRadioButton) findViewById(R.id.rbRingtone);
        // Clicking one of these radio buttons also checks it, so the group listener records the
        // type before the picker returns. The picker result then writes it again along with the
        // URI.
        ringtoneButton.setOnClickListener((view) -> pickRingtone(view));

        notificationButton = (AppCompatRadioButton) findViewById(R.id.rbNotification);
        notificationButton.setOnClickListener((view) -> pickNotificationRingtone(view));

        alarmButton = (AppCompatRadioButton) findViewById(R.id.rbAlarm);
        alarmButton.setOnClickListener((view) -> pickAlarmRingtone(view));

        customButton = (AppCompatRadioButton) findViewById(R.id.rbCustom);
        customButton.setOnClickListener((view) -> onBrowseClick(view));

        // The listener is attached here for the first time. onResume detaches and reattaches it
        // around restoring the checked button.
        attachTypeListener();

        this.vibrateSwitch = (SwitchCompat) findViewById(R.id.switchVibrate);

        // This snapshot is taken once, before the first onResume, and hasChanges later compares
        // against it.
        channelId        = PrayerPrefs.getChannel(appContext,        "prefIqamaNotificationChannel");
        savedType        = PrayerPrefs.getType(appContext,        "prefIqamaNotificationType");
        savedIqamaUri    = PrayerPrefs.getUri(appContext,        "prefIqamaNotificationIqamaUri");
        savedRingtoneUri = PrayerPrefs.getUri(appContext,        "prefIqamaNotificationRingtoneUri");
        savedNotificationUri = PrayerPrefs.getUri(appContext,  "prefIqamaNotificationNotificationUri");
        savedAlarmUri    = PrayerPrefs.getUri(appContext,        "prefIqamaNotificationAlarmUri");
        savedCustomUri   = PrayerPrefs.getUri(appContext,        "prefIqamaNotificationCustomUri");
        savedVibrate     = PrayerPrefs.getBoolean(appContext, "prefIqamaNotificationVibration");

    }

    @Override
    protected void onPause() {

        super.onPause();
        // The preview is stopped and the player freed whenever the screen loses focus, including
        // while a system picker is open.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // If the type, the vibration and the URI in use all match the snapshot, the existing
        // channel is kept.
        if (!hasChanges()) return;

        String soundUri = "";
        // Only the URI for the selected type matters for the channel. An unrecognised type leaves
        // soundUri empty, so the method returns below.
        switch (PrayerPrefs.getType(appContext, "prefIqamaNotificationType")) {
            case "iqama":
                soundUri = PrayerPrefs.getUri(appContext, "prefIqamaNotificationIqamaUri");
                break;
            case "ringtone":
                soundUri = PrayerPrefs.getUri(appContext, "prefIqamaNotificationRingtoneUri");
                break;
            case "notification":
                soundUri = PrayerPrefs.getUri(appContext, "prefIqamaNotificationNotificationUri");
                break;
            case "alarm":
                soundUri = PrayerPrefs.getUri(appContext, "prefIqamaNotificationAlarmUri");
                break;
            case "customSound":
                soundUri = PrayerPrefs.getUri(appContext, "prefIqamaNotificationCustomUri");
                break;
        }

        if (soundUri.equals("")) {
            //If they didn't get a sound uri back
            return;
        }

        boolean vibrate    = PrayerPrefs.getBoolean(appContext, "prefIqamaNotificationVibration");
        // From Android O, a channel's sound and vibration cannot be changed once it is created.
        // The new channel is therefore made with the current settings before the old one is
        // deleted.
        String  newChannel = NotificationChannels.createChannel(appContext, "Iqama", soundUri, vibrate);

        NotificationChannels.deleteChannel(appContext, channelId);

        this.channelId = newChannel;

        // The new id is kept both in the field and in prefs, so the next change deletes this
        // channel.
        PrayerPrefs.setChannel(appContext, "prefIqamaNotificationChannel", newChannel);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 3 comes from onBrowseClick. When the read permission is granted, the flow continues
        // as onBrowseClick would: a purchase prompt for non-pro users, or the audio chooser. A
        // denial does nothing.
        switch (requestCode) {

            case 3: // READ EXTERNAL STORAGE
                if (!PermissionHelper.isGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    break;
                }

                if (!isPro()) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.appContext);

                    dialogBuilder.setTitle(R.string.confirm_purchase);
                    dialogBuilder.setMessage(R.string.miqat_pro_desc);

                    dialogBuilder.setPositiveButton(android.R.string.yes, (di, i) -> launchPurchase(di, i));
                    dialogBuilder.setNegativeButton(android.R.string.cancel, (di, i) -> cancelDialog(di, i));

                    dialogBuilder.show();

                } else {
                    // This is the same chooser as in onBrowseClick. Its result comes back with
                    // request code 8 and is handled by the custom-sound case of onActivityResult.
                    Intent filePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    filePickIntent.setType("audio/*");
                    filePickIntent.addCategory(Intent.CATEGORY_OPENABLE);

                    try {
                        this.startActivityForResult(Intent.createChooser(filePickIntent,
                                this.getString(R.string.sound_file)), 8);
                    } catch (Exception ex) {
                        System.out.println("browseClick :"+ex);
                    }
                }
                break;

            // One request code serves all three sound types, so a single grant commits every
            // pending pick in this order: ringtone, notification, alarm. When several are pending,
            // the type written last (alarm) is the one left selected. A denial drops them all.
            case 4: // Read permission for picked sound URIs
                // The grant result is read once and applied to every pending pick below.
                boolean readGranted = PermissionHelper.isGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (ringtoneUriPending) {
                    if (readGranted && pendingRingtoneUri != null) {
                        ringtoneUri = pendingRingtoneUri;
                        PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "ringtone");
                        PrayerPrefs.setUri(appContext,"prefIqamaNotificationRingtoneUri", ringtoneUri.toString());
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, ringtoneUri);
                        PrayerPrefs.setTitle(appContext,"prefIqamaNotificationRingtoneTitle", ringtone.getTitle(appContext));
                        // The pending URI is cleared only after it is committed, but the pending
                        // flag below is cleared either way. A denial therefore discards the pick,
                        // and the previously stored sound stays selected.
                        pendingRingtoneUri = null;
                    }
                    ringtoneUriPending = false;
                }
                if (notificationUriPending) {
                    if (readGranted && pendingNotificationUri != null) {
                        notificationUri = pendingNotificationUri;
                        PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "notification");
                        PrayerPrefs.setUri(appContext,"prefIqamaNotificationNotificationUri", notificationUri.toString());
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, notificationUri);
                        PrayerPrefs.setTitle(appContext, "prefIqamaNotificationNotificationTitle", ringtone.getTitle(appContext));
                        pendingNotificationUri = null;
                    }
                    notificationUriPending = false;
                }
                if (alarmUriPending) {
                    if (readGranted && pendingAlarmUri != null) {
                        alarmUri = pendingAlarmUri;
                        PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "alarm");
                        PrayerPrefs.setUri(appContext,"prefIqamaNotificationAlarmUri", alarmUri.toString());
                        Ringtone ringtone = RingtoneManager.getRingtone(appContext, alarmUri);
                        PrayerPrefs.setTitle(appContext,"prefIqamaNotificationAlarmTitle", ringtone.getTitle(appContext));
                        pendingAlarmUri = null;
                    }
                    alarmUriPending = false;
                }
                break;

            default:
                // Any other request code is passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The notify state of each prayer view is reloaded on each resume so that it reflects
        // prefs.
        fajr.loadNotifyState();
        zuhr.loadNotifyState();
        asr.loadNotifyState();
        maghrib.loadNotifyState();
        isha.loadNotifyState();

        // The listener is removed so that check() below does not write the type back to prefs
        // while restoring it.
        notificationGroup.setOnCheckedChangeListener(null);
        // The stored type is mapped to a slot and then to a button. An unrecognised type leaves
        // -1, and no button is checked.
        int checked = -1;
        switch (PrayerPrefs.getType(appContext, "prefIqamaNotificationType")) {
            case "iqama":
                checked = 0;
                break;
            case "ringtone":
                checked = 1;
                break;
            case "notification":
                checked = 2;
                break;
            case "alarm":
                checked = 3;
                break;
            case "customSound":
                checked = 4;
                break;
        }

        switch (checked) {
            case 0:
                notificationGroup.check(iqamaButton.getId());
                break;
            case 1:
                notificationGroup.check(ringtoneButton.getId());
                break;
            case 2:
                notificationGroup.check(notificationButton.getId());
                break;
            case 3:
                notificationGroup.check(alarmButton.getId());
                break;
            case 4:
                notificationGroup.check(customButton.getId());
                break;
        }

        // The listener is reattached only after the check is restored, so later user taps are
        // written to prefs again.
        attachTypeListener();

        RingtoneManager ringtoneManager = new RingtoneManager(this.appContext);
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);

        /**
         * Iqama type Sound
         *    Load iqama sound
         *    Update label with name
         */
        boolean hit = false;
        // Each of the five sound kinds follows the same pattern. A stored URI that RingtoneManager
        // can open keeps its stored title, or uses the ringtone's own title when none is stored.
        // Otherwise a default URI and title are written to prefs. Because the snapshot was taken
        // in onCreate, a default written here for the selected type counts as a change in onPause.
        if (!PrayerPrefs.getUri(this.appContext, "prefIqamaNotificationIqamaUri").equals("")) {

            Uri iqamaUri = Uri.parse(PrayerPrefs.getUri(this.appContext, "prefIqamaNotificationIqamaUri"));
            // The label is set from the stored title before the URI is checked. If the URI turns
            // out not to be playable, the fallback below overwrites it.
            setButtonLabel(iqamaButton, getString(R.string.pref_notification_iqama),
                    PrayerPrefs.getTitle(appContext, "prefIqamaNotificationIqamaTitle"));

            Ringtone ringtone = RingtoneManager.getRingtone(appContext, iqamaUri);
            if (ringtone != null) {
                hit = true;

                if (!PrayerPrefs.getTitle(appContext, "prefIqamaNotificationIqamaTitle").equals("")) {
                    setButtonLabel(iqamaButton, getString(R.string.pref_notification_iqama),
                            PrayerPrefs.getTitle(appContext, "prefIqamaNotificationIqamaTitle"));
                } else {
                    setButtonLabel(iqamaButton, getString(R.string.pref_notification_iqama),
                            ringtone.getTitle(appContext));
                }
            }
        }

        // With no playable iqama URI, index 0 (iqama_short) becomes the stored URI and title.
        if (!hit) {
            int id;
            String rawName = indexToRawName.get(0);
            id = appContext.getResources().getIdentifier("raw/"+rawName, null,
                    appContext.getPackageName());

            Uri preview = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + id);
            PrayerPrefs.setUri(appContext, "prefIqamaNotificationIqamaUri", preview.toString());
            PrayerPrefs.setTitle(appContext, "prefIqamaNotificationIqamaTitle", indexToTitle.get(0));
            setButtonLabel(iqamaButton, getString(R.string.pref_notification_iqama),
                    indexToTitle.get(0));
        }


        /**
         * Ringtone Type Sound
         *    Load ringtone sound
         *    Update label with name
         */
        hit = false;
        if (!PrayerPrefs.getUri(appContext, "prefIqamaNotificationRingtoneUri").equals("")) {

            // The field is refreshed from prefs, so a URI committed in onActivityResult or
            // onRequestPermissionsResult becomes the EXISTING_URI for the next picker launch.
            ringtoneUri = Uri.parse(PrayerPrefs.getUri(appContext, "prefIqamaNotificationRingtoneUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(appContext, ringtoneUri);
            if (ringtone != null) {
                hit = true;
                if (!PrayerPrefs.getTitle(appContext, "prefIqamaNotificationRingtoneTitle").equals("")) {
                    setButtonLabel(ringtoneButton, getString(R.string.pref_notification_ringtone),
                                PrayerPrefs.getTitle(appContext, "prefIqamaNotificationRingtoneTitle"));
                } else {
                    setButtonLabel(ringtoneButton, getString(R.string.pref_notification_ringtone),
                                ringtone.getTitle(appContext));
                }
            }
        }

        if (!hit) {
            // Falls back to the system's default ringtone URI and stores it with its title.
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            PrayerPrefs.setUri(appContext, "prefIqamaNotificationRingtoneUri", ringtoneUri.toString());

            Ringtone ringtone = RingtoneManager.getRingtone(appContext, ringtoneUri);
            PrayerPrefs.setTitle(appContext, "prefIqamaNotificationRingtoneTitle", ringtone.getTitle(appContext));
            
            setButtonLabel(ringtoneButton, getString(R.string.pref_notification_ringtone),
                    ringtone.getTitle(appContext));
        }

        /**
         * Notification Type Sound
         *    Load notification sound
         *    Update label with name
         */
        hit = false;

        if (!PrayerPrefs.getUri(appContext, "prefIqamaNotificationNotificationUri").equals("")) {

            notificationUri = Uri.parse(PrayerPrefs.getUri(appContext, "prefIqamaNotificationNotificationUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(appContext, notificationUri);
            if (ringtone != null) {
                hit = true;

                if (!PrayerPrefs.getTitle(appContext, "prefIqamaNotificationNotificationTitle").equals("")) {
                    setButtonLabel(notificationButton, getString(R.string.pref_notification_notification),
                            PrayerPrefs.getTitle(appContext, "prefIqamaNotificationNotificationTitle"));
                } else {
                    setButtonLabel(notificationButton, getString(R.string.pref_notification_notification),
                                ringtone.getTitle(appContext));
                }
            }
        }

        if (!hit) {
            // Falls back to the system's default notification sound.
            notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            PrayerPrefs.setUri(appContext, "prefIqamaNotificationNotificationUri", notificationUri.toString());

            Ringtone ringtone = RingtoneManager.getRingtone(appContext, notificationUri);
            PrayerPrefs.setTitle(appContext, "prefIqamaNotificationNotificationTitle", ringtone.getTitle(appContext));

            setButtonLabel(notificationButton, this.getString(R.string.pref_notification_notification),
                    ringtone.getTitle(appContext));
        }

        /**
         * Alarm Type Sound
         *    Load alarm sound
         *    Update label with name
         */
        hit = false;

        if (!PrayerPrefs.getUri(appContext, "prefIqamaNotificationAlarmUri").equals("")) {

            alarmUri = Uri.parse(PrayerPrefs.getUri(appContext, "prefIqamaNotificationAlarmUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(appContext, alarmUri);
            if (ringtone != null) {
                hit = true;
                if (!PrayerPrefs.getTitle(appContext, "prefIqamaNotificationAlarmTitle").equals("")) {
                    setButtonLabel(alarmButton, this.getString(R.string.pref_notification_alarm),
                            PrayerPrefs.getTitle(appContext, "prefIqamaNotificationAlarmTitle"));
                } else {
                    setButtonLabel(alarmButton, getString(R.string.pref_notification_alarm), ringtone.getTitle(appContext));
                }

            }
        }

        if (!hit) {
            // Falls back to the system's default alarm sound.
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            PrayerPrefs.setUri(appContext, "prefIqamaNotificationAlarmUri", alarmUri.toString());

            Ringtone ringtone = RingtoneManager.getRingtone(appContext, alarmUri);
            PrayerPrefs.setTitle(appContext, "prefIqamaNotificationAlarmTitle", ringtone.getTitle(appContext));

            setButtonLabel(alarmButton, this.getString(R.string.pref_notification_alarm),
                    ringtone.getTitle(appContext));
        }

        /**
         * Custom Type Sound
         *    Load custom sound
         *    Update label with name
         */
        hit = false;

        if (!PrayerPrefs.getUri(appContext, "prefIqamaNotificationCustomUri").equals("")) {

            // The custom URI is a plain file path, and RingtoneManager is given it as is.
            customUri = Uri.parse(PrayerPrefs.getUri(appContext, "prefIqamaNotificationCustomUri"));
            Ringtone ringtone = RingtoneManager.getRingtone(appContext, customUri);
            if (ringtone != null) {
                hit = true;
                if (!PrayerPrefs.getTitle(appContext, "prefIqamaNotificationCustomTitle").equals("")) {
                    setButtonLabel(customButton, getString(R.string.pref_notification_custom_sound),
                            PrayerPrefs.getTitle(appContext, "prefIqamaNotificationCustomTitle"));
                } else {
                    setButtonLabel(customButton, getString(R.string.pref_notification_custom_sound),
                            ringtone.getTitle(appContext));
                }
            }
        }

        if (!hit) {
            // Without a playable custom file, the custom slot falls back to the default ringtone
            // URI rather than to a file.
            customUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            PrayerPrefs.setUri(appContext, "prefIqamaNotificationCustomUri", customUri.toString());

            Ringtone ringtone = RingtoneManager.getRingtone(appContext, customUri);
            PrayerPrefs.setTitle(appContext, "prefIqamaNotificationCustomTitle", ringtone.getTitle(appContext));

            setButtonLabel(customButton, getString(R.string.pref_notification_custom_sound),
                    ringtone.getTitle(appContext));
        }

        // The listener is detached while syncing the switch, so setChecked does not write the same
        // value back to prefs.
        vibrateSwitch.setOnCheckedChangeListener(null);
        vibrateSwitch.setChecked(PrayerPrefs.getBoolean(appContext,
                "prefIqamaNotificationVibration"));
        vibrateSwitch.setOnCheckedChangeListener(this::setVibration);
    }

    /**
     * Resets all six views, including juma.
     */
    private void resetAdjustments(View view) {
        fajr.resetToDefault();
        zuhr.resetToDefault();
        juma.resetToDefault();
        asr.resetToDefault();
        maghrib.resetToDefault();
        isha.resetToDefault();
    }

    private void pickRingtone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // EXISTING_URI preselects the current sound, and request code 5 routes the result to the
        // ringtone case.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The silent option is hidden, so the picker cannot return a "none" choice through this
        // path.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        this.startActivityForResult(intent, 5);
    }

    /**
     * Same as pickRingtone, but for notification sounds, with request code 6 handled by case 6.
     */
    private void pickNotificationRingtone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, notificationUri);
        this.startActivityForResult(intent, 6);
    }

    /**
     * Same as pickRingtone, but for alarm sounds, with request code 7 handled by case 7.
     */
    private void pickAlarmRingtone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmUri);
        this.startActivityForResult(intent, 7);
    }

    private void confirmPurchase(DialogInterface di, int i) {
        purchase("visual_qiblah_pro", "inapp");
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /* ------------------------ CUSTOM SOUND FILE --------------------------- */

    private void onBrowseClick(View view) {

        // The storage permission is checked first. If it is missing, request code 3 is sent and
        // the flow continues in onRequestPermissionsResult, not here.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(
                appContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            PermissionHelper.requestPermission(this, 3,
                    Manifest.permission.READ_EXTERNAL_STORAGE, false,
                    R.string.permission_rationale_read_external_storage);
            return;
        }

        // The custom sound is offered only to pro users. Others get a purchase prompt, and the
        // chooser does not open.
        if (!isPro()) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.appContext);

            dialogBuilder.setTitle(R.string.confirm_purchase);
            dialogBuilder.setMessage(R.string.miqat_pro_desc);

            dialogBuilder.setPositiveButton(android.R.string.yes, (di, i) -> confirmPurchase(di, i));
            dialogBuilder.setNegativeButton(android.R.string.cancel, (di, i) -> dismissDialog(di, i));

            dialogBuilder.show();

        } else {
            // Asks for any openable audio content. The result arrives in onActivityResult with
            // request code 8.
            Intent filePickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            filePickIntent.setType("audio/*");
            filePickIntent.addCategory(Intent.CATEGORY_OPENABLE);

            try {
                this.startActivityForResult(Intent.createChooser(
                        filePickIntent, getString(R.string.sound_file)), 8);
            } catch (Exception ex) {
                // If no app can handle the chooser, the exception is printed and nothing else
                // happens.
                System.out.println("browseClick :"+ex);
            }
        }
    }

    private void launchPurchase(DialogInterface dialogInterface, int i) {
        purchase("visual_qiblah_pro", "inapp");
    }

    /**
     * Both paths are canonicalised, which resolves "." and ".." and symlinks, before the file's
     * parent is compared with the directory. For example, with dir /x/files: /x/files/a.mp3 gives
     * true, and /x/files/sub/a.mp3 gives false. A canonicalisation failure throws IOException,
     * which the custom-sound case catches.
     */
    private static boolean isDirectChild(File dir, File file) throws java.io.IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    private void setButtonLabel(RadioButton button, String label, String value) {
        // Combines the sound kind and the current sound into one label; for example "Ringtone" and
        // "Chime" give "Ringtone (Chime)".
        button.setText(String.format("%s (%s)", label, value));
    }

    /**
     * Only the pref is written here. The channel is rebuilt with the new vibration setting in
     * onPause, where hasChanges sees it differ from the snapshot.
     */
    private void setVibration(CompoundButton compoundButton, boolean checked) {
        PrayerPrefs.setBoolean(SettingsIqamaNotificationsActivity.this.appContext,
                "prefIqamaNotificationVibration", checked);
    }

    /**
     * A change of type or vibration alone counts as a change. Otherwise only the URI of the
     * selected type is compared; for example, with the type left as alarm, a new ringtone URI
     * returns false, since the channel does not use it. An unrecognised type returns false.
     */
    private boolean hasChanges() {

        if (!savedType.equals(PrayerPrefs.getType(appContext, "prefIqamaNotificationType"))
              || savedVibrate != PrayerPrefs.getBoolean(appContext, "prefIqamaNotificationVibration")) {
            return true;
        }

        switch (PrayerPrefs.getType(appContext, "prefIqamaNotificationType")) {
            case "iqama":        return !savedIqamaUri.equals(
                                      PrayerPrefs.getUri(appContext, "prefIqamaNotificationIqamaUri")
                                  );

            case "ringtone":     return !savedRingtoneUri.equals(
                                      PrayerPrefs.getUri(appContext, "prefIqamaNotificationRingtoneUri")
                                  );

            case "notification": return !savedNotificationUri.equals(
                                      PrayerPrefs.getUri(appContext, "prefIqamaNotificationNotificationUri")
                                  );

            case "alarm":        return !savedAlarmUri.equals(
                                      PrayerPrefs.getUri(appContext, "prefIqamaNotificationAlarmUri")
                                  );

            case "customSound":  return !savedCustomUri.equals(
                                      PrayerPrefs.getUri(appContext, "prefIqamaNotificationCustomUri")
                                  );
            default:
                return false;
        }
    }

    private void attachTypeListener() {
        // The index argument is ignored; the listener reads the checked id from the group and
        // stores the type string that matches that button. onResume maps these same strings back
        // to buttons.
        this.notificationGroup.setOnCheckedChangeListener((group, index) -> {

            int selectedId = this.notificationGroup.getCheckedRadioButtonId();
            RadioButton chosen = (RadioButton) findViewById(selectedId);

            if (chosen.getId() == iqamaButton.getId()) {
                PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "iqama");
            }
            if (chosen.getId() == ringtoneButton.getId()) {
                PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "ringtone");
            }
            if (chosen.getId() == notificationButton.getId()) {
                PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "notification");
            }
            if (chosen.getId() == alarmButton.getId()) {
                PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "alarm");
            }
            if (chosen.getId() == customButton.getId()) {
                PrayerPrefs.setType(appContext, "prefIqamaNotificationType", "customSound");
            }

        });
    }

}
