/*
 * Gathers a snapshot of device state into an ActionListing of titled sections, and carries out
 * kill, uninstall and clear-data requests on single items. The snapshot covers build and screen
 * details, battery, radio, memory, storage, installed packages, running processes, and device and
 * phone identifiers. The constructor registers a battery receiver and a signal-strength listener,
 * and caches their latest values in fields that the power and radio sections read at build time.
 * buildReport builds every section once, groups the results into four Sections and records a
 * provider per section name, so getData can later rebuild one section with fresh values and swap
 * it into the stored report. buildReport must therefore run before getData, and the withActions
 * flag it sets also shapes every later rebuild.
 */
package com.lantarex.android.sccbackend.actions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lantarex.android.session.AppService;
import com.lantarex.android.sccbackend.actions.ActionListing.Action;
import com.lantarex.android.sccbackend.actions.ActionListing.Action.ActionLabel;
import com.lantarex.android.sccbackend.actions.ActionListing.Action.ActionIcon;
import com.lantarex.android.sccbackend.actions.ActionListing.ColumnFormat;
import com.lantarex.android.sccbackend.actions.ActionListing.Section;
import com.lantarex.android.sccbackend.actions.ActionListing.Table;
import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.StringCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInfoCollector
{
  /**
   * Internal code for the action string passed to performAction; any string other than the three
   * recognised names stays UNKNOWN_ACTION.
   */
  private enum PerformAction
  {
    UNKNOWN_ACTION, KILL_PROCESS, UNINSTALL_APP, CLEAN_DATA
  }

  /**
   * Outcome of performAction: an empty message means success, and any non-empty message is the
   * error text for the failure.
   */
  public static class ActionResult
  {
    public String message = "";

    public ActionResult()
    {
      // success
    }

    /**
     * A null message leaves the default empty string in place, so new ActionResult(null) reports
     * success just like the no-argument constructor.
     */
    public ActionResult(String message)
    {
      if (message != null)
        this.message = message;
    }

    /**
     * Success is decided only by message length, so an error result must carry at least one
     * character.
     */
    public boolean isSuccess()
    {
      return message.length() == 0;
    }
  }

  /**
   * Each provider below wraps one build method, so findSection can produce a fresh Action for a
   * section name without knowing which method builds it. buildReport maps each provider under the
   * name of the action its method returned.
   */
  private class BillingIdsProvider implements SectionProvider
  {

    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildBillingSection();
    }
  }

  private class DeviceInfoProvider implements SectionProvider
  {
    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildDeviceSection();
    }
  }

  /**
   * Rebuilds the "General" section via buildGeneralSection().
   */
  private class GeneralProvider implements SectionProvider
  {

    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildGeneralSection();
    }
  }

  private class InstalledAppsProvider implements SectionProvider
  {
    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildInstalledAppsSection();
    }
  }

  private class MemoryProvider implements SectionProvider
  {

    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildMemorySection();
    }
  }

  private class ProcessListProvider implements SectionProvider
  {

    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildProcessSection();
    }
  }

  private class PowerProvider implements SectionProvider
  {
    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildPowerSection();
    }
  }

  private class RadioProvider implements SectionProvider
  {

    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildRadioSection();
    }
  }

  private class StorageProvider implements SectionProvider
  {

    @Override
    public Action build()
    {
      return SystemInfoCollector.this.buildStorageSection();
    }
  }

  /**
   * Builds a new Action for one section each time it is called; implementations read live device
   * state, so two calls can return different values.
   */
  private interface SectionProvider
  {
    public Action build();
  }

  /**
   * Extras of the most recent battery-changed broadcast. It stays null until the receiver first
   * fires, and buildPowerSection then reports every value as "Unknown".
   */
  private Bundle batteryExtras;

  private Context context;

  /**
   * Maps a section's action name to the provider that rebuilds it; it is filled by buildReport and
   * read by findSection, so lookups before buildReport find nothing.
   */
  private HashMap<String, SectionProvider> sectionProviders = new HashMap<String, SectionProvider>();

  /**
   * Latest signal strength from the listener, or null until the first callback; only the CDMA
   * branch of buildRadioSection reads it.
   */
  private SignalStrength signalStrength;

  /**
   * Set by buildReport from the detail level. When true, the app and process tables gain ItemID
   * and Actions columns and their sections gain action labels. Rebuilds through getData reuse the
   * value from the last buildReport call.
   */
  private boolean withActions;
  /**
   * Report from the last buildReport call; getData updates it in place and then reads from it.
   */
  private ActionListing report;

  public SystemInfoCollector(Context context)
  {
    this.context = context;

    // The receiver overwrites batteryExtras with each battery broadcast, so the power section sees
    // the newest readings. ACTION_BATTERY_CHANGED is sticky, so the current state is delivered
    // after registering rather than only at the next change.
    BroadcastReceiver receiver = new BroadcastReceiver()
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        batteryExtras = intent.getExtras();
      }

    };

    context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    // PhoneStateListener binds its callbacks to the looper of the thread that creates it, so a
    // looper is prepared when this runs on a thread without one.
    if (Looper.myLooper() == null)
      Looper.prepare();

    PhoneStateListener listener = new PhoneStateListener()
    {
      @Override
      public void onSignalStrengthsChanged(SignalStrength signalStrength)
      {
        SystemInfoCollector.this.signalStrength = signalStrength;
      }
    };

    TelephonyManager phoneStateManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

    // Signal-strength updates arrive through this registration and keep the signalStrength field
    // current.
    phoneStateManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
  }

  public ActionListing buildReport(int detailLevel)
  {
    // Any positive detail level turns on the action columns; 0 or a negative value gives read-only
    // tables.
    withActions = detailLevel > 0;

    ActionListing report = new ActionListing();

    // Each section is built once here and its name registered with a matching provider; a second
    // buildReport call replaces the providers stored under the same names.
    Action generalAction = buildGeneralSection();
    sectionProviders.put(generalAction.getName(), new GeneralProvider());

    Action powerAction = buildPowerSection();
    sectionProviders.put(powerAction.getName(), new PowerProvider());

    Action radioAction = buildRadioSection();
    sectionProviders.put(radioAction.getName(), new RadioProvider());

    Action memoryAction = buildMemorySection();
    sectionProviders.put(memoryAction.getName(), new MemoryProvider());

    Action storageAction = buildStorageSection();
    sectionProviders.put(storageAction.getName(), new StorageProvider());

    Action installedAppsAction = buildInstalledAppsSection();
    sectionProviders.put(installedAppsAction.getName(), new InstalledAppsProvider());

    Action processAction = buildProcessSection();
    sectionProviders.put(processAction.getName(), new ProcessListProvider());

    Action deviceAction = buildDeviceSection();
    sectionProviders.put(deviceAction.getName(), new DeviceInfoProvider());

    Action billingAction = buildBillingSection();
    sectionProviders.put(billingAction.getName(), new BillingIdsProvider());

    // The same Action objects appear in more than one Section. The general, power, radio, memory
    // and storage actions are shared between Overview and the full snapshot, and installed apps
    // between Applications and the full snapshot.
    Section generalSection = new Section(1, "Overview");
    generalSection.addActions(generalAction, powerAction, radioAction, memoryAction, storageAction);

    Section appSection = new Section(2, "Applications");
    appSection.addActions(processAction, installedAppsAction);

    Section snapshotSection = new Section(3, "csi_system_snapshot");
    snapshotSection.addActions(deviceAction, billingAction);

    Section fullSnapshot = new Section(4, "csi_system_snapshot_full");
    fullSnapshot.addActions(generalAction, powerAction, radioAction, memoryAction, storageAction, installedAppsAction);

    report.addSections(generalSection, appSection, snapshotSection, fullSnapshot);

    // Stored so that getData can later replace one section inside this same report.
    this.report = report;

    return report;
  }

  @SuppressLint("DefaultLocale")
  protected Action buildGeneralSection()
  {
    // Entries go into a HashMap, so their iteration order is not the insertion order used below.
    Map<String, Object> data = new HashMap<String, Object>();

    try
    {
      // Reads the versionName of this app's own package; if the package lookup fails, the entry
      // reads "Unknown" instead.
      data.put("Build", this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
    } catch (NameNotFoundException e)
    {
      Logger.logWarning(this, e);
      data.put("Build", "Unknown");
    }

    // Any failure reading the Android ID is only logged at debug level, and the entry is left out
    // of the map.
    try
    {
      data.put("Android ID", Secure.getString(this.context.getContentResolver(), Secure.ANDROID_ID));
    } catch (Exception ex)
    {
      Logger.logDebug(this, ex);
    }

    data.put("Carrier", android.os.Build.BRAND);
    data.put("Device Manufacturer", android.os.Build.MANUFACTURER);
    data.put("Device Name", android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")");
    data.put("OS Version", android.os.Build.VERSION.RELEASE);

    // Width and height come from the default display in pixels; xdpi is the horizontal physical
    // density, appended as a float.
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager winManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    winManager.getDefaultDisplay().getMetrics(metrics);
    data.put("Device Screen", String.valueOf(metrics.widthPixels) + " x " + metrics.heightPixels + " @ " + metrics.xdpi + "dpi");

    // zeroFill builds the pattern "%02d", because the doubled percent escapes to a literal one, so
    // each field pads to two digits.
    String zeroFill = String.format("%%0%dd", 2);
    // For 3725000 ms of elapsed realtime, uptime is 3725 s, giving hours 1, minutes 125 / 60 = 2
    // and seconds 5, shown as "01:02:05". Hours are not wrapped at 24, so 100 hours or more print
    // three digits.
    long uptime = SystemClock.elapsedRealtime() / 1000;
    String elapsedSeconds = String.format(zeroFill, uptime % 60);
    String elapsedMins = String.format(zeroFill, (uptime % 3600) / 60);
    String elapsedHours = String.format(zeroFill, uptime / 3600);
    data.put("Uptime", elapsedHours + ":" + elapsedMins + ":" + elapsedSeconds);

    return Action.createList(1, "General", data);
  }

  /**
   * Shorter device summary for the snapshot Section; a failure reading the Android ID leaves that
   * key out and logs a warning.
   */
  protected Action buildDeviceSection()
  {
    Map<String, Object> data = new HashMap<String, Object>();

    data.put("Device Name", android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")");

    try
    {
      data.put("Android ID", Secure.getString(this.context.getContentResolver(), Secure.ANDROID_ID));
    } catch (Exception ex)
    {
      Logger.logWarning(this, "Unable to get android ID string.");
    }

    data.put("Version OS", android.os.Build.VERSION.RELEASE);

    return Action.createList(1, "Device Info", data);
  }

  /**
   * Phone number and device ID are added only when READ_PHONE_STATE is granted; without it the
   * section is built from an empty map. Either getter can return null, which is stored as is.
   */
  protected Action buildBillingSection()
  {
    Map<String, Object> data = new HashMap<String, Object>();
    TelephonyManager phoneManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    if (DeviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
    {
      data.put("Phone Number", phoneManager.getLine1Number());
      data.put("Network ID", phoneManager.getDeviceId());
    }

    return Action.createList(2, "Billing Identifiers", data);
  }

  protected Action buildInstalledAppsSection()
  {
    List<List<Object>> appData = new ArrayList<List<Object>>();

    PackageManager manager = this.context.getPackageManager();
    // The flags request permission, signature, intent-filter and receiver details, but only
    // requestedPermissions is read below.
    List<PackageInfo> packages = manager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES | PackageManager.GET_INTENT_FILTERS
        | PackageManager.GET_RECEIVERS);
    for (PackageInfo packageInfo : packages)
    {
      List<Object> packageData = new ArrayList<Object>();
      // Packages without a name are skipped entirely, so no row is produced for them.
      if (packageInfo.packageName == null)
        continue;
      // A label-loading failure falls back to the package name, so the Name cell is still filled
      // and the row keeps its column count.
      try
      {
        packageData.add(packageInfo.applicationInfo.loadLabel(manager));
      } catch (Exception ex)
      {
        Logger.logWarning(this, "Unable to load label for " + packageInfo.packageName);
        packageData.add(packageInfo.packageName);
      }
      // Row layout matches the table headers below: label, package, version and boot flag, then
      // ItemID and Actions only when withActions is set.
      packageData.add(packageInfo.packageName);
      packageData.add(packageInfo.versionName);
      boolean hasBootCompletePermission = false;
      // A null requested permissions array is replaced with an empty one so the loop below runs
      // zero times.
      if (packageInfo.requestedPermissions == null)
        packageInfo.requestedPermissions = new String[0];
      // Stops at the first RECEIVE_BOOT_COMPLETED request. The Run at Startup cell is "Yes" when
      // that request is found and empty otherwise.
      for (String permission : packageInfo.requestedPermissions)
      {
        if (permission.equals(Manifest.permission.RECEIVE_BOOT_COMPLETED))
        {
          hasBootCompletePermission = true;
          break;
        }
      }
      packageData.add(hasBootCompletePermission ? "Yes" : "");
      // The ItemID cell is the package name, which is what the uninstall and clear_data branches
      // of performAction expect as targetId. The clear_data entry appears only when this app holds
      // CLEAR_APP_USER_DATA, the same check that adds the clear-data label below.
      if (withActions)
      {
        packageData.add(packageInfo.packageName);
        List<String> actions = new ArrayList<String>();
        actions.add("uninstall");
        if (DeviceInfo.hasPermission(context, "android.permission.CLEAR_APP_USER_DATA")) //$NON-NLS-1$
          actions.add("clear_data");
        packageData.add(StringCodec.encodeList(actions));
      }
      appData.add(packageData);
    }

    String sectionTitle = "Installed Applications";
    Table installedAppTable;
    // Header and format arrays must match the length of each row; the two extra columns are added
    // only together with the extra row cells above.
    if (withActions)
    {
      installedAppTable = new Table(
          new String[] { "Name", "Package", "Version", "Run at Startup", "ItemID", "Actions" }, new ColumnFormat[] {
              null, null, null, ColumnFormat.TRANSLATABLE, ColumnFormat.ITEMID, ColumnFormat.ACTIONS }, appData);
    } else
    {
      installedAppTable = new Table(
          new String[] { "Name", "Package", "Version", "Run at Startup" }, new ColumnFormat[] { null, null, null, ColumnFormat.TRANSLATABLE }, appData);
    }
    Action installedAppsSection = Action.createTable(2, sectionTitle, installedAppTable);
    // The labels describe actions a row may offer; their names "uninstall" and "clear_data" must
    // match the strings put in each row and the cases in performAction.
    if (withActions)
    {
      installedAppsSection.getChildren().add(
          new ActionLabel(DefaultStrings.UNINSTALL_APP_LABEL.localize(), DefaultStrings.UNINSTALL_APP_LABEL.localize(), DefaultStrings.UNINSTALL_APP_DESC.localize(),
              DefaultStrings.UNINSTALL_APP_CONFIRM.localize(), ActionIcon.PROGRAM_UNINSTALL, "uninstall"));
      if (DeviceInfo.hasPermission(context, "android.permission.CLEAR_APP_USER_DATA")) //$NON-NLS-1$
        installedAppsSection.getChildren().add(
            new ActionLabel(DefaultStrings.CLEAR_DATA_LABEL.localize(), DefaultStrings.CLEAR_DATA_LABEL.localize(), DefaultStrings.CLEAR_DATA_DESC.localize(), DefaultStrings.CLEAR_DATA_CONFIRM
                .localize(), ActionIcon.SERVICE_RESTART, "clear_data"));

    }
    return installedAppsSection;
  }

  /**
   * The id must have exactly two dot-separated parts. The second part must be a section name
   * registered by buildReport, else it is rejected like a malformed id, and the first part is
   * passed to report.updateAction. buildReport must have run first, since it sets report.
   */
  public String getData(String id)
  {
    // Splits on a literal dot: "x.y" gives two parts, while "a.b.c" gives three and "a." gives one
    // because trailing empty strings are dropped, so both of those are rejected.
    String[] idNums = id.split("\\.");
    if (idNums.length != 2)
      throw new IllegalArgumentException("listing sent to getData is malformed.");

    // findSection throws for an unknown name before the report is touched, so a bad id leaves the
    // report unchanged.
    Action newSection = findSection(idNums[1]);
    report.updateAction(idNums[0], newSection);

    // The full id, not just its parts, is passed back to report.getData after the section has been
    // replaced.
    return report.getData(id);
  }

  private Action findSection(String idNum)
  {
    // Lookup is by the exact action name registered in buildReport.
    SectionProvider provider = sectionProviders.get(idNum);
    if (provider == null)
      throw new IllegalArgumentException("section sent to getData is unknown.");
    return provider.build();
  }

  protected Action buildMemorySection()
  {
    Map<String, Object> memData = new HashMap<String, Object>();
    // availMem is filled in by getMemoryInfo and reported as a decimal string of bytes.
    ActivityManager activityService = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
    MemoryInfo memInfo = new MemoryInfo();
    activityService.getMemoryInfo(memInfo);

    memData.put("Free Bytes", Long.toString(memInfo.availMem));

    return Action.createList(4, "Memory", memData);
  }

  protected Action buildPowerSection()
  {
    Map<String, Object> powerData = new HashMap<String, Object>();
    // The value -1 marks a missing extra. Values are read only when batteryExtras exists;
    // otherwise every field keeps "Unknown".
    int health = -1;
    int level = -1;
    int scale = -1;
    int status = -1;
    int pluggedType = -1;

    String batteryCharge = "Unknown";
    String batteryHealth = "Unknown";
    String batteryStatus = "Unknown";
    String batteryTech = "Unknown";
    String batteryTemp = "Unknown";
    String batteryVolt = "Unknown";
    String powerSource = "Unknown";

    if (this.batteryExtras != null)
    {
      health = this.batteryExtras.getInt(BatteryManager.EXTRA_HEALTH, health);
      level = this.batteryExtras.getInt(BatteryManager.EXTRA_LEVEL, level);
      scale = this.batteryExtras.getInt(BatteryManager.EXTRA_SCALE, scale);
      status = this.batteryExtras.getInt(BatteryManager.EXTRA_STATUS, status);
      pluggedType = this.batteryExtras.getInt(BatteryManager.EXTRA_PLUGGED, pluggedType);

      // Charge is a whole percentage rounded down: level 45 of scale 100 gives 45, and level 3 of
      // scale 4 gives 75. A missing level or a non-positive scale keeps "Unknown" and avoids
      // dividing by zero.
      if (level >= 0 && scale > 0)
        batteryCharge = Long.toString((level * 100) / scale);
      // Health codes not listed here, including the -1 default, leave "Unknown"; the same applies
      // to status below.
      if (health == BatteryManager.BATTERY_HEALTH_DEAD)
        batteryHealth = "Dead";
      else if (health == BatteryManager.BATTERY_HEALTH_GOOD)
        batteryHealth = "Good";
      else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
        batteryHealth = "Overheated";
      else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
        batteryHealth = "Over-voltage";
      else if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN)
        batteryHealth = "Unknown";
      else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
        batteryHealth = "Unspecified Failure";

      if (status == BatteryManager.BATTERY_STATUS_CHARGING)
        batteryStatus = "Charging";
      else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
        batteryStatus = "Discharging";
      else if (status == BatteryManager.BATTERY_STATUS_FULL)
        batteryStatus = "Full";
      else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
        batteryStatus = "Not Charging";
      else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN)
        batteryStatus = "Unknown";

      // Technology is taken as is and may be null if the extra is absent. Temperature arrives in
      // tenths of a degree and voltage in millivolts, so 315 becomes "31.5 C" and 4123 becomes
      // "4.123 V". A missing extra turns into -0.1 C or -0.001 V.
      batteryTech = this.batteryExtras.getString(BatteryManager.EXTRA_TECHNOLOGY);
      batteryTemp = Double.toString(this.batteryExtras.getInt(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0) + " C";
      batteryVolt = Double.toString(this.batteryExtras.getInt(BatteryManager.EXTRA_VOLTAGE, -1) / 1000.0) + " V";

      // A plugged value of 0 means no external power. Any code other than AC or USB, including the
      // -1 default, is reported as "Unknown".
      if (pluggedType == 0)
        powerSource = "On Battery";
      else if (pluggedType == BatteryManager.BATTERY_PLUGGED_AC)
        powerSource = "On AC Power";
      else if (pluggedType == BatteryManager.BATTERY_PLUGGED_USB)
        powerSource = "On USB Power";
      else
        powerSource = "Unknown";
    }

    powerData.put("Battery Charge", batteryCharge);
    powerData.put("Battery Health", batteryHealth);
    powerData.put("Battery Status", batteryStatus);
    powerData.put("Battery Technology", batteryTech);
    powerData.put("Battery Temperature", batteryTemp);
    powerData.put("Battery Voltage", batteryVolt);
    powerData.put("Power Source", powerSource);

    return Action.createList(2, "Power", powerData);
  }

  protected Action buildProcessSection()
  {
    PackageManager manager = this.context.getPackageManager();
    ActivityManager activityService = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

    List<List<Object>> processData = new ArrayList<List<Object>>();
    List<RunningAppProcessInfo> processList = activityService.getRunningAppProcesses();
    // Whether this app holds REAL_GET_TASKS picks the listing path. Without it on API 21 or later,
    // rows come from parsing ps output; otherwise they come from getRunningAppProcesses.
    boolean hasRealGetTasks = manager.checkPermission("android.permission.REAL_GET_TASKS", this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

    if (!hasRealGetTasks && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      Logger.logInfo(this, "Using limited process list.");
      // Only rows whose owner field matches a per-app user name are kept, such as "u0_a57" for the
      // first pattern or "app_42" for the second. Rows owned by names like root or system are left
      // out.
      String regex;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        regex = "u\\d+_a\\d+";
      else
        regex = "app_\\d+";

      BufferedReader psReader = null;
      Process psProcess = null;
      try
      {
        // Output is read line by line and split on runs of spaces. Field 0 is used as the owner,
        // field 5 as the bg or fg state, and field 9 as the package name.
        psProcess = Runtime.getRuntime().exec("toolbox ps -P");
        psReader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
        String line;
        while ((line = psReader.readLine()) != null)
        {
          List<Object> processEntry = new ArrayList<Object>();
          String[] lineParts = line.split(" +");
          // The length check guarantees that field 9 exists, and skipping rows named toolbox drops
          // the ps command itself from the list.
          if (lineParts.length > 9 && lineParts[0].matches(regex) && !lineParts[9].equals("toolbox"))
          {
            // When the name is not an installed package, the Name cell is empty and the UserID
            // cell falls back to the owner string from field 0 instead of the numeric uid. That
            // column can therefore mix Integer and String values.
            ApplicationInfo appInfo = null;
            try
            {
              appInfo = manager.getApplicationInfo(lineParts[9], 0);
              processEntry.add(appInfo.loadLabel(manager));
            } catch (NameNotFoundException e)
            {
              processEntry.add("");
            }
            processEntry.add(lineParts[9]);
            if (appInfo == null) // Fallback to pid owner.
              processEntry.add(lineParts[0]);
            else
              processEntry.add(Integer.valueOf(appInfo.uid));

            String processState;
            // Only "bg" and "fg" map to a state; anything else leaves the State cell empty and
            // offers no kill action.
            switch (lineParts[5])
            {
              case "bg":
                processState = "Background";
                break;
              case "fg":
                processState = "Foreground";
                break;
              default:
                processState = "";
                break;
            }
            processEntry.add(processState);

            if (withActions)
            {
              processEntry.add(lineParts[9]);

              List<String> actions = new ArrayList<String>();
              // Kill is offered only for background rows, matching the killBackgroundProcesses
              // call used by performAction.
              if (lineParts[5].equals("bg"))
                actions.add("kill");
              processEntry.add(StringCodec.encodeList(actions));
            }
            processData.add(processEntry);
          }
        }
      } catch (IOException e)
      {
        // The IOException is only logged and rows already parsed are kept, so a failure partway
        // through the read yields a partial table.
        Logger.logError(this, "Error getting process list.");
      } finally
      {
        // The reader is closed and the ps process destroyed on every exit path, so no child
        // process is left running.
        if (psReader != null)
          try
          {
            psReader.close();
          } catch (Exception ex)
          {
            Logger.logError(this, "Error closing and destroying top process.");
          }
        if (psProcess != null)
          psProcess.destroy();
      }
    } else
    {
      Logger.logInfo(this, "Using privileged process list.");
      // On the privileged path there is one row per running process. The label lookup treats the
      // process name as a package name and leaves Name empty when that fails, for example for a
      // name with a ":remote" suffix.
      for (RunningAppProcessInfo info : processList)
      {
        List<Object> processEntry = new ArrayList<Object>();
        try
        {
          processEntry.add(manager.getApplicationLabel(manager.getApplicationInfo(info.processName, 0)).toString());
        } catch (Exception ex)
        {
          processEntry.add("");
        }
        processEntry.add(info.processName);
        processEntry.add(Integer.toString(info.uid));

        String processState = "";
        // Importance values not listed here, such as IMPORTANCE_PERCEPTIBLE, leave State empty.
        switch (info.importance)
        {
          case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
            processState = "Empty";
            break;
          case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
            processState = "Background";
            break;
          case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
            processState = "Service";
            break;
          case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
            processState = "Visible";
            break;
          case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            processState = "Foreground";
            break;
        }
        processEntry.add(processState);

        if (withActions)
        {
          // ItemID is the process name, which performAction passes to killBackgroundProcesses and
          // then looks for in the running list to confirm the kill.
          processEntry.add(String.valueOf(info.processName));

          List<String> actions = new ArrayList<String>();
          if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
            actions.add("kill");
          processEntry.add(StringCodec.encodeList(actions));
        }
        processData.add(processEntry);
      }
    }

    String sectionTitle = "Process List";
    Table processTable;
    // The ItemID and Actions columns exist only with withActions, matching the extra cells added
    // to each row above.
    if (withActions)
    {
      processTable = new Table(
          new String[] { "Name", "Package", "UserID", "State", "ItemID", "Actions" }, new ColumnFormat[] { null, null, null,
              null, ColumnFormat.ITEMID, ColumnFormat.ACTIONS }, processData);
    } else
    {
      processTable = new Table(new String[] { "Name", "Package", "UserID", "State" }, new ColumnFormat[] { null, null, null, null }, processData);
    }

    Action processSection = Action.createTable(1, sectionTitle, processTable);
    if (withActions)
    {
      processSection.getChildren().add(
          new ActionLabel(DefaultStrings.KILL_PROCESS_LABEL.localize(), DefaultStrings.KILL_PROCESS_LABEL.localize(), DefaultStrings.KILL_PROCESS_DESC.localize(), DefaultStrings.KILL_PROCESS_CONFIRM
              .localize(), ActionIcon.PROCESS_KILL, "kill"));
    }
    return processSection;
  }

  protected Action buildRadioSection()
  {
    Map<String, Object> radioData = new HashMap<String, Object>();

    // Phone number and device ID are read only with READ_PHONE_STATE; without it the device ID
    // stays null and no IMEI or MEID entry is written.
    String networkNumber = "";
    String networkId = null;
    String phoneType = "";
    String networkType = "";

    TelephonyManager phoneManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    if (DeviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
    {
      networkNumber = phoneManager.getLine1Number();
      radioData.put("Phone Number", networkNumber);
    }
    // Phone type decides both the label and the key for the device ID: GSM uses "GSM IMEI" and
    // CDMA uses "CDMA MEID/ESN". A type with no case below, such as SIP, adds no Phone Type entry
    // at all.
    int phoneTypeCode = phoneManager.getPhoneType();
    if (DeviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
      networkId = phoneManager.getDeviceId();
    switch (phoneTypeCode)
    {
      case TelephonyManager.PHONE_TYPE_NONE:
        phoneType = "None";
        radioData.put("Phone Type", phoneType);
        break;
      case TelephonyManager.PHONE_TYPE_GSM:
        phoneType = "GSM";
        radioData.put("Phone Type", phoneType);
        if (networkId != null)
          radioData.put("GSM IMEI", networkId);
        break;
      case TelephonyManager.PHONE_TYPE_CDMA:
        phoneType = "CDMA";
        radioData.put("Phone Type", phoneType);
        if (networkId != null)
          radioData.put("CDMA MEID/ESN", networkId);
        // Signal strength comes from the listener registered in the constructor and is absent
        // until its first callback.
        if (this.signalStrength != null)
          radioData.put("CDMA RSSI (dBm)", Integer.toString(this.signalStrength.getCdmaDbm()));
        break;
    }

    radioData.put("Network Operator", phoneManager.getNetworkOperatorName());
    radioData.put("Network Operator Code", phoneManager.getNetworkOperator());

    // Network type codes without a case here leave Network Type as an empty string.
    switch (phoneManager.getNetworkType())
    {
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        networkType = "1xRTT";
        break;
      case TelephonyManager.NETWORK_TYPE_CDMA:
        networkType = "CDMA";
        break;
      case TelephonyManager.NETWORK_TYPE_EDGE:
        networkType = "EDGE";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        networkType = "EVDO r0";
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        networkType = "EVDO rA";
        break;
      case TelephonyManager.NETWORK_TYPE_GPRS:
        networkType = "GPRS";
        break;
      case TelephonyManager.NETWORK_TYPE_HSDPA:
        networkType = "HSDPA";
        break;
      case TelephonyManager.NETWORK_TYPE_HSPA:
        networkType = "HSPA";
        break;
      case TelephonyManager.NETWORK_TYPE_HSUPA:
        networkType = "HSUPA";
        break;
      case TelephonyManager.NETWORK_TYPE_IDEN:
        networkType = "IDEN";
        break;
      case TelephonyManager.NETWORK_TYPE_UMTS:
        networkType = "UMTS";
        break;
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        networkType = "Unknown";
        break;
    }

    radioData.put("Network Type", networkType);

    return Action.createList(3, "Radio", radioData);
  }

  protected Action buildStorageSection()
  {
    List<List<Object>> storageData = new ArrayList<List<Object>>();

    // The system root directory is placed first, followed by each external storage root returned
    // by DeviceInfo, so the table always has at least one row.
    File[] containers = DeviceInfo.getExternalStorageRoots(this.context);
    File[] allContainers = new File[containers.length + 1];
    allContainers[0] = Environment.getRootDirectory();
    System.arraycopy(containers, 0, allContainers, 1, containers.length);

    for (File containerDir : allContainers)
    {
      List<Object> containerData = new ArrayList<Object>();

      containerData.add(containerDir.getAbsolutePath());

      // Sizes multiply the block size by block counts in long arithmetic. With 4096-byte blocks,
      // 1000 total and 250 free, Size is 4096000 and Free is 1024000 bytes. Used is then (int)(100
      // * 3072000 / 4096000) = 75 percent, rounded down.
      StatFs containerStats = new StatFs(containerDir.getAbsolutePath());
      long bsize = containerStats.getBlockSize();
      long totalBytes = bsize * containerStats.getBlockCount();
      long freeBytes = bsize * containerStats.getFreeBlocks();
      containerData.add(Long.toString(totalBytes));
      containerData.add(Long.toString(freeBytes));
      containerData.add(Long.toString((int) (100. * (totalBytes - freeBytes) / totalBytes)));
      storageData.add(containerData);
    }

    // The table's column formats mark Size and Free as BYTES and Used as PERCENT.
    return Action.createTable(5, "Storage", new Table(new String[] { "Device", "Size", "Free", "Used" }, new ColumnFormat[] { null, ColumnFormat.BYTES, ColumnFormat.BYTES, ColumnFormat.PERCENT },
        storageData));
  }

  /**
   * Arguments are checked in order (missing action, blank action, missing item, blank item), and
   * the first problem found is returned as the error. Known action names map to an enum; an
   * unrecognised one yields "Unknown action." without touching the device.
   */
  public ActionResult performAction(String idString, String targetId)
  {
    PerformAction action = PerformAction.UNKNOWN_ACTION;

    if (idString == null)
    {
      return new ActionResult("Missing action.");
    }

    if (idString.length() == 0)
    {
      return new ActionResult("Action is blank.");
    }

    if (targetId == null)
    {
      return new ActionResult("Missing item.");
    }

    if (targetId.length() == 0)
    {
      return new ActionResult("Item is blank.");
    }

    switch (idString)
    {
      case "kill":
      {
        action = PerformAction.KILL_PROCESS;
        break;
      }

      case "uninstall":
      {
        action = PerformAction.UNINSTALL_APP;
        break;
      }

      case "clear_data":
      {
        action = PerformAction.CLEAN_DATA;
        break;
      }
    }

    switch (action)
    {
      case UNKNOWN_ACTION:
      {
        return new ActionResult("Unknown action.");
      }

      case KILL_PROCESS:
      {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
        {
          return new ActionResult("Unable to fetch Activity Manager.");
        }
        // Success is judged afterwards by looking for the target in the current process list, and
        // stays true unless the name is still present. If the ps listing throws, the error is only
        // logged and the result still reports success.
        manager.killBackgroundProcesses(targetId);
        boolean success = true;
        // The same condition as buildProcessSection picks the source. The privileged list compares
        // names case-insensitively, while the ps path compares field 9 exactly.
        if (DeviceInfo.hasPermission(context, "android.permission.REAL_GET_TASKS") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
          List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
          for (RunningAppProcessInfo info : processes)
          {
            if (info.processName.equalsIgnoreCase(targetId))
            {
              success = false;
              break;
            }
          }
        } else
        {
          BufferedReader psReader = null;
          Process psProcess = null;
          try
          {
            psProcess = Runtime.getRuntime().exec("toolbox ps -P");
            psReader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()));
            String line;
            while ((line = psReader.readLine()) != null)
            {
              String[] lineParts = line.split(" +");
              if (lineParts.length > 9 && lineParts[9].equals(targetId))
              {
                success = false;
                break;
              }
            }
          } catch (IOException ioe)
          {
            Logger.logError(this, "Error getting process list.");
          } finally
          {
            if (psReader != null)
              try
              {
                psReader.close();
              } catch (Exception ex)
              {
                Logger.logError(this, "Error closing and destroying top process.");
              }
            try
            {
              if (psProcess != null)
                psProcess.destroy(); // This ensures there are no
                                      // lingering
                                      // shells.
            } catch (Exception ex)
            {
              Logger.logError(this, "Error closing and destroying top process.");
            }
          }
        }

        if (success)
        {
          return new ActionResult();
        } else
        {
          return new ActionResult("The OS failed to kill the process.");
        }
      }

      case UNINSTALL_APP:
      {
        // Opens the system uninstall screen for the package; NEW_TASK is required to start an
        // activity from a non-Activity context. Success here means only that the screen was
        // started, not that the package was removed.
        Intent deleteIntent = new Intent(Intent.ACTION_DELETE);
        deleteIntent.setData(Uri.parse("package:" + targetId));
        deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(deleteIntent);
        return new ActionResult();
      }

      case CLEAN_DATA:
      {
        try
        {
          // clearApplicationUserData with an IPackageDataObserver argument is not in the public
          // API, so it is looked up by reflection. The observer is a proxy whose callbacks do
          // nothing and return null.
          Class<?> packageDataObserverType = Class.forName("android.content.pm.IPackageDataObserver");
          ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          Method clearUserDataMethod = manager.getClass().getMethod("clearApplicationUserData", String.class, packageDataObserverType);

          Object observer = Proxy.newProxyInstance(AppService.class.getClassLoader(), new Class[] { packageDataObserverType }, new InvocationHandler()
          {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
            {
              return null;
            }
          });
          // Success is returned as soon as the call returns, without waiting for the observer.
          // Errors thrown inside the call arrive as InvocationTargetException. Any of the four
          // caught reflection failures is logged, and the method falls through to the failure
          // result below.
          clearUserDataMethod.invoke(manager, targetId, observer);
          return new ActionResult();
        } catch (NoSuchMethodException e)
        {
          Logger.logWarning(this, e);
        } catch (IllegalAccessException e)
        {
          Logger.logWarning(this, e);
        } catch (InvocationTargetException e)
        {
          Logger.logWarning(this, e);
        } catch (ClassNotFoundException e)
        {
          Logger.logWarning(this, e);
        }
        return new ActionResult("Unable to clear user data.");
      }
    }
    return null;
  }
}
