/*
 * Lets the user choose the sound and vibration for nafl prayer notifications and stores each
 * choice in PrayerPrefs. Tapping a sound radio opens the system ringtone picker (request codes 5,
 * 6 and 7). For the custom radio, pro users who have read access get a chooser for an audio file
 * (code 8), and the chosen file is copied into app storage. When a picked sound cannot be read,
 * the pick is held as pending: onResumeFragments requests permission with code 4, and
 * onRequestPermissionsResult commits the pick. onResume redraws the labels from saved values,
 * falling back to system defaults, and onPause replaces the notification channel when settings
 * differ from those read in onCreate.
 */
package com.galveto.visualqiblah;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galveto.visualqiblah.utils.FileUriHelper;
import com.galveto.visualqiblah.utils.PermissionHelper;

import java.io.File;
import java.io.IOException;

public class SettingsNaflPrayerNotificationsActivity extends BaseActivity {

  /**
   * Same object as this, held as a Context for the PrayerPrefs, RingtoneManager and dialog calls.
   */
  private Context context;

  /**
   * Rows for the individual notification times; each onResume reloads their checked state.
   */
  private PrayerNotificationView sunriseView;
  private PrayerNotificationView duhaView;
  private PrayerNotificationView midnightView;
  private PrayerNotificationView qiyamView;

  /**
   * One radio per sound source. A click opens that source's picker, while a change of checked
   * button only updates the stored type.
   */
  private RadioGroup notificationGroup;
  private AppCompatRadioButton ringtoneRadio;
  private AppCompatRadioButton notificationRadio;
  private AppCompatRadioButton alarmRadio;
  private AppCompatRadioButton customRadio;
  /**
   * Last known sound per source, filled from prefs in onResume or from a pick, and passed to the
   * picker as the preselected sound.
   */
  private Uri ringtoneUri = null;
  private Uri notificationUri = null;
  private Uri alarmUri = null;
  private Uri customUri = null;

  private SwitchCompat vibrateSwitch;

  /**
   * Stopped in onPause if it is still playing.
   */
  private MediaPlayer player = null;

  /**
   * onActivityResult sets each need flag when a picked URI could not be read, and
   * onResumeFragments clears it as it asks for permission. The matching pending flag and URI hold
   * the pick until the code 4 result arrives.
   */
  private boolean needRingtoneRead;
  private boolean pendingRingtone = false;
  private Uri pendingRingtoneUri = null;
  private boolean needNotificationRead;
  private boolean pendingNotification = false;
  private Uri pendingNotificationUri = null;
  private boolean needAlarmRead;
  private boolean pendingAlarm = false;
  private Uri pendingAlarmUri = null;

  /**
   * Snapshot of the stored settings taken in onCreate. needsSave compares the current prefs
   * against it, and only the channel id is refreshed after a rebuild.
   */
  private String notificationChannel;
  private String notificationType;
  private String ringtoneUriPref;
  private String notificationUriPref;
  private String alarmUriPref;
  private String customUriPref;
  private boolean vibration;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    // getLayoutId is called here, so the layout comes from the override below.
    setContentView(getLayoutId());
    Toolbar tb = findViewById(R.id.toolbar);
    setSupportActionBar(tb);
    sunriseView = findViewById(R.id.notifyOnSunrise);
    duhaView = findViewById(R.id.notifyOnDuha);
    midnightView = findViewById(R.id.notifyOnMidnight);
    qiyamView = findViewById(R.id.notifyOnQiyam);

    notificationGroup = findViewById(R.id.radioGroupNotification);
    ringtoneRadio = findViewById(R.id.rbRingtone);
    // A click handler runs even when its radio is already checked, so tapping the selected source
    // still reopens its picker.
    ringtoneRadio.setOnClickListener(this::pickRingtone);
    notificationRadio = findViewById(R.id.rbNotification);
    notificationRadio.setOnClickListener(this::pickNotification);
    alarmRadio = findViewById(R.id.rbAlarm);
    alarmRadio.setOnClickListener(this::pickAlarm);
    customRadio = findViewById(R.id.rbCustom);
    customRadio.setOnClickListener(this::browseSound);
    // The checked-change listener is attached separately so that onResume can detach it while it
    // restores the stored type.
    setupRadioListener();

    vibrateSwitch = findViewById(R.id.switchVibrate);
    // Remember the stored settings so onPause can tell whether the channel must be rebuilt
    notificationChannel = PrayerPrefs.getChannel(context,"prefNaflPrayerNotificationChannel");
    notificationType = PrayerPrefs.getType(context,"prefNaflPrayerNotificationType");
    ringtoneUriPref = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationRingtoneUri");
    notificationUriPref = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationNotificationUri");
    alarmUriPref = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationAlarmUri");
    customUriPref = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationCustomUri");
    vibration = PrayerPrefs.getBoolean(context,"prefNaflPrayerNotificationVibration");

  }

  // Permission requests flagged in onActivityResult are issued here (request code 4)
  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // Each flag is cleared before its request, so a later resume does not ask again. All three
    // share code 4, whose result handler commits whichever picks are pending.
    if (needRingtoneRead) {
      needRingtoneRead = false;
      PermissionHelper.requestPermission(
          this,
          4,
          Manifest.permission.READ_EXTERNAL_STORAGE,
          false,
          R.string.permission_rationale_read_uri);
    }
    if (needNotificationRead) {
      needNotificationRead = false;
      PermissionHelper.requestPermission(
              this,
              4,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              false,
              R.string.permission_rationale_read_uri);
    }
    if (needAlarmRead) {
      needAlarmRead = false;
      PermissionHelper.requestPermission(
              this,
              4,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              false,
              R.string.permission_rationale_read_uri);
    }
  }

  /**
   * Returns false when the stored type and vibration still match the onCreate snapshot and the
   * stored URI of that type also matches. Example: the snapshot is ringtone with URI A and the
   * user then picks ringtone B. Type and vibration match, but A differs from B, so the result is
   * true and onPause rebuilds the channel.
   */
  private boolean needsSave() {
    boolean needsSave = true;
    if (notificationType.equals(PrayerPrefs.getType(context, "prefNaflPrayerNotificationType"))
            && vibration == PrayerPrefs.getBoolean(context,"prefNaflPrayerNotificationVibration")) {
      // Only the URI of the active type is compared, so a changed URI for an inactive source does
      // not count. An unknown type with matching type and vibration also counts as unchanged.
      switch (PrayerPrefs.getType(context, "prefNaflPrayerNotificationType")) {
        case "ringtone":
          if (ringtoneUriPref.equals(
                  PrayerPrefs.getUri(
                          context,
                          "prefNaflPrayerNotificationRingtoneUri"))) {
            needsSave = false;
          }
          break;
        case "notification":
          if (notificationUriPref.equals(
                  PrayerPrefs.getUri(
                          context,
                          "prefNaflPrayerNotificationNotificationUri"))) {
            needsSave = false;
          }
          break;
        case "alarm":
          if (alarmUriPref.equals(
                  PrayerPrefs.getUri(
                          context,
                          "prefNaflPrayerNotificationAlarmUri"))) {
            needsSave = false;
          }
          break;
        case "customSound":
          if (customUriPref.equals(
                  PrayerPrefs.getUri(
                          context,
                          "prefNaflPrayerNotificationCustomUri"))) {
            needsSave = false;
          }
          break;
        default:
          needsSave = false;
      }
    }
    return needsSave;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_settings_nafl_prayer_notifications;
  }

  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    // Cancelled pickers return other codes and leave every setting as it was.
    if (responseCode == RESULT_OK) {
      Uri uri;
      // Below Android 6.0 read access is treated as already held. From 6.0 the flag becomes true
      // only once the self-grant below succeeds.
      boolean hasPermissionAfterPicking = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
      switch (requestCode) {
        case 5:
          uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          // A null picked URI leaves the current ringtone choice untouched.
          if (uri == null) {
            return;
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.context.getPackageName();
            try {
              // A SecurityException leaves the flag false, so the pick becomes pending. Any other
              // exception drops the pick entirely.
              this.context.grantUriPermission(packageName, uri,
                      Intent.FLAG_GRANT_READ_URI_PERMISSION);
              hasPermissionAfterPicking = true;
            } catch (SecurityException e) {

            } catch (Exception e) {
              return;
            }
          }
          // A pending pick is saved later by onRequestPermissionsResult, and only if storage read
          // permission is granted.
          if (!hasPermissionAfterPicking) {
            needRingtoneRead = true;
            pendingRingtone = true;
            pendingRingtoneUri = uri;
          } else {
            // Saving the pick also makes ringtone the active type. The title is stored so onResume
            // can label the radio without looking it up again.
            ringtoneUri = uri;
            PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","ringtone");
            PrayerPrefs.setUri(context,
                    "prefNaflPrayerNotificationRingtoneUri",ringtoneUri.toString());
            Ringtone sound = RingtoneManager.getRingtone(context, ringtoneUri);
            String title = sound.getTitle(context);
            PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationRingtoneTitle",title);
          }
          break;
        case 6:
          // Same flow as code 5, for the notification picker and its prefs.
          uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          if (uri == null) {
            return;
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.context.getPackageName();
            try {
              this.context.grantUriPermission(packageName, uri,
                      Intent.FLAG_GRANT_READ_URI_PERMISSION);
              hasPermissionAfterPicking = true;
            } catch (SecurityException e) {

            } catch (Exception e) {
              return;
            }
          }
          if (!hasPermissionAfterPicking) {
            needNotificationRead = true;
            pendingNotification = true;
            pendingNotificationUri = uri;
          } else {
            notificationUri = uri;
            PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","notification");
            PrayerPrefs.setUri(context,
                    "prefNaflPrayerNotificationNotificationUri",notificationUri.toString());
            Ringtone sound = RingtoneManager.getRingtone(context, notificationUri);
            String title = sound.getTitle(context);
            PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationNotificationTitle",title);
          }
          break;
        case 7:
          // Same flow as code 5, for the alarm picker and its prefs.
          uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          if (uri == null) {
            return;
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.context.getPackageName();
            try {
              this.context.grantUriPermission(packageName, uri,
                      Intent.FLAG_GRANT_READ_URI_PERMISSION);
              hasPermissionAfterPicking = true;
            } catch (SecurityException e) {

            } catch (Exception e) {
              return;
            }
          }
          if (!hasPermissionAfterPicking) {
            needAlarmRead = true;
            pendingAlarm = true;
            pendingAlarmUri = uri;
          } else {
            alarmUri = uri;
            PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","alarm");
            PrayerPrefs.setUri(context,
                    "prefNaflPrayerNotificationAlarmUri",alarmUri.toString());
            Ringtone sound = RingtoneManager.getRingtone(context, alarmUri);
            String title = sound.getTitle(context);
            PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationAlarmTitle",title);
          }
          break;
        // Custom sound: resolve a file name, copy the file into the external files directory and
        // make it the active type.
        case 8:
          try {
            uri = intent.getData();
            ContentResolver cR = getContentResolver();
            String type = cR.getType(uri);
            String fileName;
            // With no MIME type, the name comes from a file path if FileUriHelper resolves one,
            // else from the text after the last separator of the URI string. Otherwise it comes
            // from the DISPLAY_NAME column of the first query row.
            if (type == null) {
              String filePath = FileUriHelper.getPath(this, uri);
              if (filePath == null) {
                fileName = org.apache.commons.io.FilenameUtils.getName(uri.toString());
              } else {
                File file = new File(filePath);
                fileName = file.getName();
              }
            } else {
              Uri returnUri = intent.getData();
              Cursor returnCursor = getContentResolver().query(returnUri,
                      null, null, null, null);
              int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
              returnCursor.moveToFirst();
              fileName = returnCursor.getString(nameIndex);
              returnCursor.close();
            }
            // Keeps only the last path element, so a name like a/b/tone.mp3 becomes tone.mp3 and
            // directory parts never reach the target path.
            if (fileName != null) {
              fileName = new File(fileName).getName();
            }
            // getExternalFilesDir returns null when shared storage is unavailable. The outer catch
            // then logs the error and nothing is saved.
            File filesDir = getExternalFilesDir(null);
            String internalPath = filesDir.toString();
            try {
              // Copy the chosen sound into the app's external files directory
              File targetFile = new File(internalPath + "/" + fileName);
              // A target that does not resolve to a child of the files directory, such as the name
              // "..", leaves the previous custom sound in place.
              if (!isInsideDirectory(filesDir, targetFile)) {
                break;
              }
              // The stored URI is the bare file path parsed as a Uri, with no scheme. Prefs are
              // written only after the copy returns, so a copy that throws leaves them unchanged.
              customUri = Uri.parse(internalPath + "/" + fileName);
              FileUriHelper.copyToFile(targetFile,
                      uri, this);
              PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","customSound");
              PrayerPrefs.setUri(context,
                      "prefNaflPrayerNotificationCustomUri",customUri.toString());
              PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationCustomTitle",fileName);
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
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      // Read access for a picked ringtone, notification or alarm sound
      case 4:
        // Any pick held as pending is saved once the code 4 request is granted, and a single
        // result can commit up to three pending picks. A denial drops them.
        boolean readGranted = PermissionHelper.isGranted(permissions, grantResults,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Mirrors the granted branch of onActivityResult for the ringtone source, then clears the
        // held URI.
        if (readGranted && pendingRingtone && pendingRingtoneUri != null) {
          ringtoneUri = pendingRingtoneUri;
          PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","ringtone");
          PrayerPrefs.setUri(context,
                  "prefNaflPrayerNotificationRingtoneUri",ringtoneUri.toString());
          Ringtone sound = RingtoneManager.getRingtone(context, ringtoneUri);
          String title = sound.getTitle(context);
          PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationRingtoneTitle",title);
          pendingRingtoneUri = null;
        }
        pendingRingtone = false;
        if (readGranted && pendingNotification && pendingNotificationUri != null) {
          notificationUri = pendingNotificationUri;
          PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","notification");
          PrayerPrefs.setUri(context,
                  "prefNaflPrayerNotificationNotificationUri",notificationUri.toString());
          Ringtone sound = RingtoneManager.getRingtone(context, notificationUri);
          String title = sound.getTitle(context);
          PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationNotificationTitle",title);
          pendingNotificationUri = null;
        }
        pendingNotification = false;
        if (readGranted && pendingAlarm && pendingAlarmUri != null) {
          alarmUri = pendingAlarmUri;
          PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","alarm");
          PrayerPrefs.setUri(context,
                  "prefNaflPrayerNotificationAlarmUri",alarmUri.toString());
          Ringtone sound = RingtoneManager.getRingtone(context, alarmUri);
          String title = sound.getTitle(context);
          PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationAlarmTitle",title);
          pendingAlarmUri = null;
        }
        pendingAlarm = false;
        break;
      // Storage read access for browsing a custom sound
      case 3:
        // Reached when browseSound lacked permission. On grant it repeats browseSound's pro check
        // and chooser; on denial nothing happens.
        if (PermissionHelper.isGranted(
                        permissions,
                        grantResults,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
          if(!isPro()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.confirm_purchase);
            dialog.setMessage(R.string.miqat_pro_desc);
            dialog.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
              // Starts the in-app purchase of the pro item; the chooser is not opened in the same
              // step.
              purchase("visual_qiblah_pro", "inapp");
            });
            dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
              dialog12.cancel();
            });
            dialog.show();
          } else {
            Intent intent;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
              startActivityForResult(Intent.createChooser(intent,
                      getString(R.string.sound_file)), 8);
            } catch (Exception e) {
              // A failure to launch the chooser is only logged.
              System.out.println("browseClick :" + e);
            }
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * Routes group changes to onTypeChecked. onResume calls this again after restoring the selection
   * with the listener removed.
   */
  private void setupRadioListener() {
    notificationGroup.setOnCheckedChangeListener((group, checkedId) -> {
      onTypeChecked(group, checkedId);
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (player != null) {
      if (player.isPlaying()) {
        player.stop();
      }
    }
    // Replace the notification channel when the sound or vibration setting changed
    if(needsSave()) {
      String type = PrayerPrefs.getType(context,"prefNaflPrayerNotificationType");
      String uri;
      // Picks the saved URI of the active source. An unknown type yields an empty string, and the
      // channel is then left as it is.
      switch (type) {
        case "ringtone":
          uri = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationRingtoneUri");
          break;
        case "notification":
          uri = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationNotificationUri");
          break;
        case "alarm":
          uri = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationAlarmUri");
          break;
        case "customSound":
          uri = PrayerPrefs.getUri(context,"prefNaflPrayerNotificationCustomUri");
          break;
        default:
          uri = "";
      }
      if(!uri.equals("")) {
        // The new channel is created before the old id is deleted. Both the field and the pref are
        // updated, so the next rebuild deletes this channel.
        String newChannel = NotificationChannels.createChannel(context,
                "Nafl Prayers and Other Times", uri,
                PrayerPrefs.getBoolean(context,
                "prefNaflPrayerNotificationVibration"));
        NotificationChannels.deleteChannel(context, notificationChannel);
        notificationChannel = newChannel;
        PrayerPrefs.setChannel(context,"prefNaflPrayerNotificationChannel",
                newChannel);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Row states are reloaded on every resume, so changes made elsewhere show up on return.
    sunriseView.loadChecked();
    duhaView.loadChecked();
    midnightView.loadChecked();
    qiyamView.loadChecked();
    // The listener is removed while the stored type is checked, so onTypeChecked does not write
    // the type back during the restore. A default type leaves the group as it was.
    notificationGroup.setOnCheckedChangeListener(null);
    String type = PrayerPrefs.getType(context,"prefNaflPrayerNotificationType");
    switch (type) {
      case "ringtone":
        notificationGroup.check(ringtoneRadio.getId());
        break;
      case "notification":
        notificationGroup.check(notificationRadio.getId());
        break;
      case "alarm":
        notificationGroup.check(alarmRadio.getId());
        break;
      case "customSound":
        notificationGroup.check(customRadio.getId());
        break;
      default:
        break;
    }
    setupRadioListener();
    RingtoneManager ringtoneManager = new RingtoneManager(context);
    ringtoneManager.setType(RingtoneManager.TYPE_ALL);
    // For each source, the saved URI is used if RingtoneManager returns a Ringtone for it, and a
    // saved title is preferred for the label. An empty URI or a null Ringtone resets the source to
    // a system default and stores that default's title.
    boolean ringOk = false;
    if (!PrayerPrefs.getUri(context,"prefNaflPrayerNotificationRingtoneUri").equals("")) {
      ringtoneUri = Uri.parse(PrayerPrefs.getUri(context,
              "prefNaflPrayerNotificationRingtoneUri"));
      Ringtone sound = RingtoneManager.getRingtone(context, ringtoneUri);
      if (sound != null) {
        ringOk = true;
        if (!PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationRingtoneTitle").equals("")) {
          setRadioLabel(ringtoneRadio, getString(R.string.pref_notification_ringtone),
                  PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationRingtoneTitle"));
        } else {
          setRadioLabel(ringtoneRadio, getString(R.string.pref_notification_ringtone),
                  sound.getTitle(context));
        }
      }
    }
    if (!ringOk) {
      // Fallback to the system default ringtone, whose title is saved and shown.
      ringtoneUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
      PrayerPrefs.setUri(context,
              "prefNaflPrayerNotificationRingtoneUri",ringtoneUri.toString());
      Ringtone sound = RingtoneManager.getRingtone(context, ringtoneUri);
      String title = sound.getTitle(context);
      PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationRingtoneTitle",title);
      setRadioLabel(ringtoneRadio, getString(R.string.pref_notification_ringtone),
              sound.getTitle(context));
    }
    boolean notificationOk = false;
    if (!PrayerPrefs.getUri(context,"prefNaflPrayerNotificationNotificationUri").equals("")) {
      notificationUri = Uri.parse(PrayerPrefs.getUri(context,
              "prefNaflPrayerNotificationNotificationUri"));
      Ringtone sound = RingtoneManager.getRingtone(context, notificationUri);
      if (sound != null) {
        notificationOk = true;
        if (!PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationNotificationTitle").equals("")) {
          setRadioLabel(notificationRadio, getString(R.string.pref_notification_notification),
                  PrayerPrefs.getTitle(context,
                          "prefNaflPrayerNotificationNotificationTitle"));
        } else {
          setRadioLabel(notificationRadio, getString(R.string.pref_notification_notification),
                  sound.getTitle(context));
        }
      }
    }
    if (!notificationOk) {
      // Fallback to the system default notification sound.
      notificationUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
      PrayerPrefs.setUri(context,
              "prefNaflPrayerNotificationNotificationUri",notificationUri.toString());
      Ringtone sound = RingtoneManager.getRingtone(context, notificationUri);
      String title = sound.getTitle(context);
      PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationNotificationTitle",title);
      setRadioLabel(notificationRadio, getString(R.string.pref_notification_notification),
              sound.getTitle(context));
    }
    boolean alarmOk = false;
    if (!PrayerPrefs.getUri(context,"prefNaflPrayerNotificationAlarmUri").equals("")) {
      alarmUri = Uri.parse(PrayerPrefs.getUri(context,
              "prefNaflPrayerNotificationAlarmUri"));
      Ringtone sound = RingtoneManager.getRingtone(context, alarmUri);
      if (sound != null) {
        alarmOk = true;
        if (!PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationAlarmTitle").equals("")) {
          setRadioLabel(alarmRadio, getString(R.string.pref_notification_alarm),
                  PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationAlarmTitle"));
        } else {
          setRadioLabel(alarmRadio, getString(R.string.pref_notification_alarm),
                  sound.getTitle(context));
        }
      }
    }
    if (!alarmOk) {
      // Fallback to the system default alarm sound.
      alarmUri = android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI;
      PrayerPrefs.setUri(context,
              "prefNaflPrayerNotificationAlarmUri",alarmUri.toString());
      Ringtone sound = RingtoneManager.getRingtone(context, alarmUri);
      String title = sound.getTitle(context);
      PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationAlarmTitle",title);
      setRadioLabel(alarmRadio, getString(R.string.pref_notification_alarm),
              sound.getTitle(context));
    }
    boolean customOk = false;
    // A custom URI is a bare file path; it is kept when RingtoneManager returns a Ringtone for it.
    if (!PrayerPrefs.getUri(context,"prefNaflPrayerNotificationCustomUri").equals("")) {
      customUri = Uri.parse(PrayerPrefs.getUri(context,
              "prefNaflPrayerNotificationCustomUri"));
      Ringtone sound = RingtoneManager.getRingtone(context, customUri);
      if (sound != null) {
        customOk = true;
        if (!PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationCustomTitle").equals("")) {
          setRadioLabel(customRadio, getString(R.string.pref_notification_custom_sound),
                  PrayerPrefs.getTitle(context,"prefNaflPrayerNotificationCustomTitle"));
        } else {
          setRadioLabel(customRadio, getString(R.string.pref_notification_custom_sound),
                  sound.getTitle(context));
        }
      }
    }
    if (!customOk) {
      // The custom source falls back to the default ringtone URI rather than a copied file.
      customUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
      PrayerPrefs.setUri(context,
              "prefNaflPrayerNotificationCustomUri",customUri.toString());
      Ringtone sound = RingtoneManager.getRingtone(context, customUri);
      String title = sound.getTitle(context);
      PrayerPrefs.setTitle(context,"prefNaflPrayerNotificationCustomTitle",title);
      setRadioLabel(customRadio, getString(R.string.pref_notification_custom_sound),
              sound.getTitle(context));
    }
    // Detached for the same reason as the radio group: setChecked must not write the vibration
    // pref back during the restore.
    vibrateSwitch.setOnCheckedChangeListener(null);
    vibrateSwitch.setChecked(PrayerPrefs.getBoolean(
            context,"prefNaflPrayerNotificationVibration"));
    vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      onNotifyChanged(buttonView, isChecked);
    });
  }

  /**
   * Compares canonical paths, so symbolic links and ".." segments are resolved first. Requiring a
   * separator after the base rejects the directory itself and siblings that share a prefix. With
   * base /x/files, /x/files/a.mp3 passes, but /x/files2/a.mp3 and /x/files fail.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    return path.startsWith(base + File.separator);
  }

  /**
   * Saves the vibration flag at once; onPause picks up the change through needsSave.
   */
  private void onNotifyChanged(CompoundButton button, boolean isChecked) {
    PrayerPrefs.setBoolean(context,"prefNaflPrayerNotificationVibration",isChecked);
  }

  /**
   * The label becomes the main text followed by the sound title in brackets, e.g. "Ringtone
   * (Chimes)".
   */
  private void setRadioLabel(RadioButton rb, String mainLabel, String subLabel) {
    rb.setText(String.format("%s (%s)", mainLabel, subLabel));
  }

  /**
   * Reads the group's checked button rather than checkedId. The button ids are distinct, so at
   * most one of the four ifs writes the type. Only the type changes; the URI saved earlier for
   * that source stays as it is.
   */
  private void onTypeChecked(RadioGroup radioGroup, int checkedId) {
    RadioButton radioButton = findViewById(notificationGroup.getCheckedRadioButtonId());

    if (radioButton.getId()==ringtoneRadio.getId()) {
      PrayerPrefs.setType(context, "prefNaflPrayerNotificationType","ringtone");
    }
    if (radioButton.getId()==notificationRadio.getId()) {
      PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","notification");
    }
    if (radioButton.getId()==alarmRadio.getId()) {
      PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","alarm");
    }
    if (radioButton.getId()==customRadio.getId()) {
      PrayerPrefs.setType(context,"prefNaflPrayerNotificationType","customSound");
    }
  }

  /**
   * Opens the system ringtone picker with the current sound preselected and no silent entry. The
   * result arrives in onActivityResult with code 5.
   */
  private void pickRingtone(View v) {
    Intent intent = new Intent(
            RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_TYPE,
            RingtoneManager.TYPE_RINGTONE);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
    startActivityForResult(intent, 5);
  }

  /**
   * Same as pickRingtone but for notification sounds, answered with code 6.
   */
  private void pickNotification(View v) {
    Intent intent = new Intent(
            RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_TYPE,
            RingtoneManager.TYPE_NOTIFICATION);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, notificationUri);
    startActivityForResult(intent, 6);
  }

  /**
   * Same as pickRingtone but for alarm sounds, answered with code 7.
   */
  private void pickAlarm(View v) {
    Intent intent = new Intent(
            RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_TYPE,
            RingtoneManager.TYPE_ALARM);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(
            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmUri);
    startActivityForResult(intent, 7);
  }

  /**
   * With read permission, non-pro users get a purchase prompt and pro users an audio chooser
   * answered with code 8. Without it, permission is requested with code 3 and the flow resumes in
   * onRequestPermissionsResult.
   */
  private void browseSound(View v) {
    if (ActivityCompat.checkSelfPermission(context,
            Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
      if (!isPro()) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.confirm_purchase);
        dialog.setMessage(R.string.miqat_pro_desc);
        dialog.setPositiveButton(android.R.string.yes, (dialog1, which) -> {
          purchase("visual_qiblah_pro", "inapp");
        });
        dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
          dialog12.cancel();
        });
        dialog.show();
      } else {
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
          startActivityForResult(Intent.createChooser(intent,
                  getString(R.string.sound_file)), 8);
        } catch (Exception e) {
          System.out.println("browseClick :" + e);
        }
      }
    } else {
      PermissionHelper.requestPermission(
              this,
              3,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              false,
              R.string.permission_rationale_read_external_storage);
    }
  }
}
