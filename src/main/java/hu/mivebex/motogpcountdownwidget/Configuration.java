/*
 * Lets the user set up one home-screen widget: it reads that widget's settings from a shared
 * preference file, fills the form with them, and on Save writes the form back, broadcasts an
 * update and returns RESULT_OK with the widget id. Every setting key ends with the widget id, so
 * several widgets keep separate settings in one file. The reminder sound comes back from the
 * system ringtone picker through onActivityResult and is kept in a field until save() stores it. A
 * banner ad follows the activity's lifecycle, and a what's-new dialog may appear when the app's
 * version code is newer than the one last stored.
 */
package hu.mivebex.motogpcountdownwidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public class Configuration
  extends AppCompatActivity
{
  /**
   * Holds the activity itself so whatsNew can use it as the Context for the dialog builder and the
   * layout inflater.
   */
  private Context self;
  private Toolbar toolbar;
  private AdView adView;
  /**
   * Keeps the int default of 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, when the
   * launching intent has no extras.
   */
  private int appWidgetId;
  /**
   * The picked ringtone URI as a string, or "" when none is picked. onCreate loads it,
   * onActivityResult replaces it and save() writes it.
   */
  private String selectedReminderSound;
  private static final String TEST_DEVICE_ID = "C0824716A6B8464011722C84ABD4044F";
  private final int RC_SOUND = 1;
  /**
   * Set in whatsNew and read later by the dialog's button listener, which runs after whatsNew has
   * returned.
   */
  private int versionCode;
  /**
   * Belongs to the what's-new dialog's layout and is read only when its positive button is
   * pressed.
   */
  private CheckBox dontShowAgain;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.self = this;
    
    setContentView(R.layout.configuration);
    
    this.toolbar = findViewById(R.id.app_bar_config);
    setSupportActionBar(this.toolbar);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    // Starting with a cancelled result means backing out of this screen leaves the widget
    // unconfigured. Only save() reports success (RESULT_OK).
    setResult(RESULT_CANCELED);
    if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
    }
    // The cancelled result is set again, now with the widget id under "appWidgetId", the key
    // AppWidgetManager uses for the widget id extra.
    Intent in = new Intent();
    
    in.putExtra("appWidgetId", this.appWidgetId);
    
    setResult(RESULT_CANCELED, in);
    
    // Keys are a fixed prefix plus the widget id, so widget 42 reads "KEY_WIDGET_MODE42" and
    // "CounterP1-42". For a new widget the defaults are: mode, colour and style 1; all four
    // counters on; both reminders off with values 1 and 0; no sound; map shown.
    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MOTOGPWIDGET", MODE_PRIVATE);
    
    int mode = prefs.getInt("KEY_WIDGET_MODE" + this.appWidgetId, 1);
    int color = prefs.getInt("KEY_WIDGET_COLOR" + this.appWidgetId, 1);
    int style = prefs.getInt("KEY_WIDGET_STYLE" + this.appWidgetId, 1);
    
    boolean counterP1 = prefs.getBoolean("CounterP1-" + this.appWidgetId, true);
    boolean counterP2 = prefs.getBoolean("CounterP2-" + this.appWidgetId, true);
    boolean counterP3 = prefs.getBoolean("CounterP3-" + this.appWidgetId, true);
    boolean counterP4 = prefs.getBoolean("CounterP4-" + this.appWidgetId, true);
    
    boolean raceReminder = prefs.getBoolean("RaceReminder-" + this.appWidgetId, false);
    int raceReminderTime = prefs.getInt("RaceReminderTime-" + this.appWidgetId, 1);
    int raceReminderMin = prefs.getInt("RaceReminderMin-" + this.appWidgetId, 0);
    boolean qualReminder = prefs.getBoolean("QualReminder-" + this.appWidgetId, false);
    int qualReminderTime = prefs.getInt("QualReminderTime-" + this.appWidgetId, 1);
    int qualReminderMin = prefs.getInt("QualReminderMin-" + this.appWidgetId, 0);
    this.selectedReminderSound = prefs.getString("ReminderSound-" + this.appWidgetId, "");
    boolean showMap = prefs.getBoolean("ShowMap-" + this.appWidgetId, true);
    
    RadioGroup rgMode = findViewById(R.id.rgMode);
    RadioGroup rgColor = findViewById(R.id.rgColor);
    SeekBar sbTransp = findViewById(R.id.sbTransp);
    
    CheckBox checkBoxCountersP1 = findViewById(R.id.chbCountersP1);
    CheckBox checkBoxCountersP2 = findViewById(R.id.chbCountersP2);
    CheckBox checkBoxCountersP3 = findViewById(R.id.chbCountersP3);
    CheckBox checkBoxCountersP4 = findViewById(R.id.chbCountersP4);
    
    CheckBox checkBoxReminder1 = findViewById(R.id.chbReminderRace);
    EditText editTextReminder1 = findViewById(R.id.etReminderRace);
    final EditText editTextReminder1Min = findViewById(R.id.etReminderRaceMin);
    CheckBox checkBoxReminder2 = findViewById(R.id.chbReminderQual);
    EditText editTextReminder2 = findViewById(R.id.etReminderQual);
    final EditText editTextReminder2Min = findViewById(R.id.etReminderQualMin);
    
    Button btnReminderSound = findViewById(R.id.btnReminderSound);
    
    CheckBox checkBoxShowMap = findViewById(R.id.chbShowmap);
    
    // Radio groups are checked by view id, so the stored numbers are first mapped to button ids.
    rgMode.check(getModeID(mode));
    rgColor.check(getColorID(color));
    
    // Style is stored from 1 and the seek bar counts from 0. A stored style of 3 becomes progress
    // 2, and save() adds the 1 back.
    sbTransp.setProgress(style - 1);
    
    checkBoxCountersP1.setChecked(counterP1);
    checkBoxCountersP2.setChecked(counterP2);
    checkBoxCountersP3.setChecked(counterP3);
    checkBoxCountersP4.setChecked(counterP4);
    
    checkBoxReminder1.setChecked(raceReminder);
    // Concatenating with "" turns the int into text for the field.
    editTextReminder1.setText("" + raceReminderTime);
    editTextReminder1Min.setText("" + raceReminderMin);
    checkBoxReminder2.setChecked(qualReminder);
    editTextReminder2.setText("" + qualReminderTime);
    editTextReminder2Min.setText("" + qualReminderMin);
    
    btnReminderSound.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent soundIntent = new Intent("android.intent.action.RINGTONE_PICKER");
        soundIntent.putExtra("android.intent.extra.ringtone.TITLE", "Select Sound");
        // The picker preselects the current sound only when one has been stored.
        if (!Configuration.this.selectedReminderSound.equals("")) {
          soundIntent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(Configuration.this.selectedReminderSound));
        }
        // onActivityResult matches RC_SOUND to recognise the picker's answer.
        Configuration.this.startActivityForResult(soundIntent, RC_SOUND);
      }
    });
    checkBoxShowMap.setChecked(showMap);
    findViewById(R.id.btnCancel).setOnClickListener(this.cancelOnClickListener);
    
    // The test device list is set before the first ad request, so that request already uses it.
    List<String> testDeviceIds = new ArrayList<>();
    testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
    testDeviceIds.add(TEST_DEVICE_ID);
    RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
    MobileAds.setRequestConfiguration(configuration);
    
    this.adView = findViewById(R.id.adView_config);
    AdRequest adRequestBanner = new AdRequest.Builder().build();
    this.adView.loadAd(adRequestBanner);
    
    // Runs at the end of every onCreate, so the dialog can also reappear when the activity is
    // recreated.
    whatsNew();
  }
  
  /**
   * Leaves the preferences untouched and closes the screen with a cancelled result that carries
   * the widget id.
   */
  View.OnClickListener cancelOnClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      Intent resultValue = new Intent();
      
      resultValue.putExtra("appWidgetId", Configuration.this.appWidgetId);
      Configuration.this.setResult(RESULT_CANCELED, resultValue);
      Configuration.this.finish();
    }
  };
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.configuration, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Save and Rate are handled here; any other item goes to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.action_save: 
      save();
      return true;
    case R.id.action_rate: 
      // The market: link needs a store app. If no app handles it, ActivityNotFoundException
      // triggers the fallback to the store's web page.
      try
      {
        Intent appStore = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
        
        startActivity(appStore);
      }
      catch (ActivityNotFoundException anfe)
      {
        Intent webStore = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
        
        startActivity(webStore);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Reads every control again by id instead of keeping references from onCreate. The order
   * matters: the preferences are committed before the update broadcast, and RESULT_OK is set only
   * at the end.
   */
  private void save()
  {
    SharedPreferences prefs = getSharedPreferences("MOTOGPWIDGET", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    
    int selectedMode = getMode();
    editor.putInt("KEY_WIDGET_MODE" + this.appWidgetId, selectedMode);
    
    int selectedColor = getColor();
    editor.putInt("KEY_WIDGET_COLOR" + this.appWidgetId, selectedColor);
    
    SeekBar sbTransp = findViewById(R.id.sbTransp);
    // Progress 0 is stored as style 1.
    int selectedStyle = sbTransp.getProgress() + 1;
    editor.putInt("KEY_WIDGET_STYLE" + this.appWidgetId, selectedStyle);
    
    // Stored as 1 when mode 1 is selected and as 0 for any other mode, so mode 2 gives 0.
    editor.putInt("KEY_UPDATE_TIME" + this.appWidgetId, selectedMode == 1 ? 1 : 0);
    
    CheckBox checkBoxCountersP1 = findViewById(R.id.chbCountersP1);
    editor.putBoolean("CounterP1-" + this.appWidgetId, checkBoxCountersP1.isChecked());
    
    CheckBox checkBoxCountersP2 = findViewById(R.id.chbCountersP2);
    editor.putBoolean("CounterP2-" + this.appWidgetId, checkBoxCountersP2.isChecked());
    
    CheckBox checkBoxCountersP3 = findViewById(R.id.chbCountersP3);
    editor.putBoolean("CounterP3-" + this.appWidgetId, checkBoxCountersP3.isChecked());
    
    CheckBox checkBoxCountersP4 = findViewById(R.id.chbCountersP4);
    editor.putBoolean("CounterP4-" + this.appWidgetId, checkBoxCountersP4.isChecked());
    
    CheckBox checkBoxReminder1 = findViewById(R.id.chbReminderRace);
    editor.putBoolean("RaceReminder-" + this.appWidgetId, checkBoxReminder1.isChecked());
    // An empty field is stored as 0.
    String tmpRaceReminderTime = ((EditText)findViewById(R.id.etReminderRace)).getText().toString();
    if ((tmpRaceReminderTime.equals("")) || (tmpRaceReminderTime == null) || (tmpRaceReminderTime.length() == 0)) {
      tmpRaceReminderTime = "0";
    }
    editor.putInt("RaceReminderTime-" + this.appWidgetId, Integer.parseInt(tmpRaceReminderTime));
    
    String tmpRaceReminderMin = ((EditText)findViewById(R.id.etReminderRaceMin)).getText().toString();
    if ((tmpRaceReminderMin.equals("")) || (tmpRaceReminderMin == null) || (tmpRaceReminderMin.length() == 0)) {
      tmpRaceReminderMin = "0";
    }
    editor.putInt("RaceReminderMin-" + this.appWidgetId, Integer.parseInt(tmpRaceReminderMin));
    
    CheckBox checkBoxReminder2 = findViewById(R.id.chbReminderQual);
    editor.putBoolean("QualReminder-" + this.appWidgetId, checkBoxReminder2.isChecked());
    
    String tmpSatQualReminderTime = ((EditText)findViewById(R.id.etReminderQual)).getText().toString();
    if ((tmpSatQualReminderTime.equals("")) || (tmpSatQualReminderTime == null) || (tmpSatQualReminderTime.length() == 0)) {
      tmpSatQualReminderTime = "0";
    }
    editor.putInt("QualReminderTime-" + this.appWidgetId, Integer.parseInt(tmpSatQualReminderTime));
    
    String tmpSatQualReminderMin = ((EditText)findViewById(R.id.etReminderQualMin)).getText().toString();
    if ((tmpSatQualReminderMin.equals("")) || (tmpSatQualReminderMin == null) || (tmpSatQualReminderMin.length() == 0)) {
      tmpSatQualReminderMin = "0";
    }
    editor.putInt("QualReminderMin-" + this.appWidgetId, Integer.parseInt(tmpSatQualReminderMin));
    
    // Comes from the field, not a view, so it keeps the loaded value if the picker was never used.
    editor.putString("ReminderSound-" + this.appWidgetId, this.selectedReminderSound);
    
    CheckBox checkBoxShowMap = findViewById(R.id.chbShowmap);
    editor.putBoolean("ShowMap-" + this.appWidgetId, checkBoxShowMap.isChecked());
    
    // commit() writes synchronously, so the values are on disk before the broadcast below is sent.
    editor.commit();
    
    // Asks for an update of this one widget only, passing its id under "appWidgetId".
    Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
    intent.putExtra("appWidgetId", this.appWidgetId);
    sendBroadcast(intent);
    
    Intent resultValue = new Intent();
    
    resultValue.putExtra("appWidgetId", this.appWidgetId);
    setResult(RESULT_OK, resultValue);
    finish();
  }
  
  /**
   * Maps the checked mode button to 1 or 2. It returns 0 when neither is checked.
   */
  private int getMode()
  {
    RadioGroup mode = findViewById(R.id.rgMode);
    switch (mode.getCheckedRadioButtonId())
    {
    case R.id.radio1m: 
      return 1;
    case R.id.radio2m: 
      return 2;
    }
    return 0;
  }
  
  /**
   * Reverse of getMode: turns stored mode 1 or 2 into the id of the matching radio button.
   */
  private int getModeID(int value)
  {
    RadioButton selected = null;
    switch (value)
    {
    case 2: 
      selected = findViewById(R.id.radio2m);
      break;
    case 1: 
      selected = findViewById(R.id.radio1m);
      break;
    }
    return selected.getId();
  }
  
  /**
   * Maps the checked colour button to 1 through 4. It returns 0 when none of them is checked.
   */
  private int getColor()
  {
    RadioGroup color = findViewById(R.id.rgColor);
    switch (color.getCheckedRadioButtonId())
    {
    case R.id.radio1c: 
      return 1;
    case R.id.radio2c: 
      return 2;
    case R.id.radio3c: 
      return 3;
    case R.id.radio4c: 
      return 4;
    }
    return 0;
  }
  
  /**
   * Reverse of getColor: turns stored colour 1 to 4 into the matching radio button's id.
   */
  private int getColorID(int value)
  {
    RadioButton selected = null;
    switch (value)
    {
    case 4: 
      selected = findViewById(R.id.radio4c);
      break;
    case 3: 
      selected = findViewById(R.id.radio3c);
      break;
    case 2: 
      selected = findViewById(R.id.radio2c);
      break;
    case 1: 
      selected = findViewById(R.id.radio1c);
    }
    return selected.getId();
  }
  
  /**
   * Acts only on a successful answer to the RC_SOUND request; a cancelled picker leaves the
   * current sound as it was. A null picked URI clears the choice to "".
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    String soundTitle = "";
    Log.d("MotoGPWidget", requestCode + "");
    if ((resultCode == RESULT_OK) && 
      (requestCode == RC_SOUND))
    {
      Uri selectedUri = intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
      if (selectedUri != null)
      {
        this.selectedReminderSound = selectedUri.toString();
        // The ringtone title is looked up only for the log line below.
        Ringtone selectedRingtone = RingtoneManager.getRingtone(this, selectedUri);
        soundTitle = selectedRingtone.getTitle(this);
      }
      else
      {
        this.selectedReminderSound = "";
      }
      Log.d("MotoGPWidget", this.selectedReminderSound + " - " + soundTitle);
    }
  }
  
  /**
   * The ad is paused before the activity pauses and resumed after it resumes.
   */
  public void onPause()
  {
    this.adView.pause();
    super.onPause();
  }
  
  public void onResume()
  {
    super.onResume();
    this.adView.resume();
  }
  
  /**
   * Releases the ad view's resources before the activity is torn down.
   */
  public void onDestroy()
  {
    this.adView.destroy();
    super.onDestroy();
  }
  
  /**
   * Builds the dialog on every call but shows it only when the stored LastVersionCode is lower
   * than the installed version code.
   */
  public void whatsNew()
  {
    Context context = getApplicationContext();
    this.versionCode = Utils.getVersionCode(context);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this.self);
    View view = LayoutInflater.from(this.self).inflate(R.layout.whatsnew, null);
    
    this.dontShowAgain = view.findViewById(R.id.chbDontShow);
    
    TextView text = view.findViewById(R.id.txtWhatsnew);
    text.setText(Html.fromHtml(context.getString(R.string.whatsnew_data)));
    
    builder.setView(view);
    // Stores the current version code only if "don't show again" is ticked. Otherwise nothing is
    // saved and the dialog appears again on the next onCreate.
    builder.setPositiveButton(context.getString(R.string.about_button), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (Configuration.this.dontShowAgain.isChecked())
        {
          SharedPreferences prefs = Configuration.this.getSharedPreferences("MOTOGPWIDGET", MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("LastVersionCode", Configuration.this.versionCode);
          editor.commit();
        }
      }
    });
    SharedPreferences prefs = getSharedPreferences("MOTOGPWIDGET", MODE_PRIVATE);
    // With the default of 0 and a strict comparison, the dialog shows until a version code at
    // least as high as the installed one has been saved.
    int lastVersionCode = prefs.getInt("LastVersionCode", 0);
    if (lastVersionCode < this.versionCode) {
      builder.show();
    }
  }
}
