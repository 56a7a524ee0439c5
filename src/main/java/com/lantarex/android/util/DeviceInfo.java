package com.lantarex.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lantarex.android.locale.LanguageCode;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {

	private DeviceInfo() {}

	private static final String TAG = DeviceInfo.class.getName();
	public static final LanguageCode LOCALE;

	static {
		// Computed once at class load, so a later change of the device locale is not reflected.
		LOCALE = determineLocale();
	}

	/**
	 * Determines if the requested permission has been granted
	 *
	 * @param permission Name of the permission (from {@link android.Manifest.permission}) to be checked
	 */
	public static boolean hasPermission(Context ctx, String permission) {
		// Checks the permission for this app's own process and user id.
		return ctx.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Retrieve the current device description
	 */
	public static String getDeviceDescription() {
		return "Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ')';
	}

	/**
	 * Retrieve the list of paths to external storage roots, only if the root directory cannot be listed
	 * @param ctx A context to use
	 * @return An array of file objects, or null if the root directory can be listed
	 */
	public static File[] getExternalStorageDirs(Context ctx) {
		// Returns null when the root directory can be listed; storage roots are looked up only
		// when it cannot.
		File[] dirs = null;
		File parent = new File("/");

		if (parent.listFiles() == null) {
			dirs = getExternalStorageRoots(ctx);
		}

		return dirs;
	}

	/**
	 * Retrieve the list of paths to external storage roots
	 * @param ctx A context to use
	 * @return An array of file objects
	 */
	public static File[] getExternalStorageRoots(Context ctx) {
		File[] dirs;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// Entries are null for storage that is currently unavailable, and those are skipped
			// below.
			dirs = ctx.getExternalFilesDirs(null);
			List<File> ret = new ArrayList<File>(dirs.length);

			for(File dir : dirs) {
				if (dir == null)
					continue;

				String temp = dir.getAbsolutePath();
				// Strips "Android/data/" and everything after it, leaving the storage root; e.g.
				// /storage/emulated/0/Android/data/app/files becomes /storage/emulated/0/.
				temp = temp.replaceFirst("(Android\\/data\\/).*$", "");
				ret.add(new File(temp));
			}

			dirs = ret.toArray(new File[ret.size()]);
		} else {
			dirs = new File[] {
					Environment.getExternalStorageDirectory()
			};
		}

		return dirs;
	}

	/**
	 * @return CPU architecture identifier
	 */
	public static String getCpuAbi() {
		return android.os.Build.CPU_ABI;
	}

	/**
	 * @return A fixed identifier string
	 */
	public static String getConstantId() {
		return "2166554623";
	}

	/**
	 * @return Operating system version string
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * @return The locale name of the current device
	 */
	public static String getLocaleName() {
		return LOCALE.toString();
	}

	/**
	 * @param ctx Context to use for obtaining version info
	 * @return Version of the currently installed app instance
	 */
	public static String getAppVersion(Context ctx) {
		String versionStr;
		try {
			versionStr = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logError(TAG, "Unable to find version information!");
			versionStr = "INVALID VERSION!";
		}

		return versionStr;
	}

	/**
	 * Retrieve the display rotation in terms of degrees based on constants provided by Android
	 *
	 * @param displayRotation The display rotation which was retrieved using {@link android.view.Display#getRotation()}
	 * @return Returns screen rotation in degrees. One of 0, 90, 180, or 270.
	 */
	public static int rotationDegrees(int displayRotation) {
		switch (displayRotation){
		case Surface.ROTATION_90: return 90;
		case Surface.ROTATION_180: return 180;
		case Surface.ROTATION_270: return 270;
		case Surface.ROTATION_0: return 0;
		// Any unrecognised value is treated as no rotation.
		default: return 0;
		}
	}

	/** Find the physical dimensions of the screen, include the navigation bar. */
	public static Point getRawDisplaySize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// The real size is available from API 17. Older releases reach hidden methods by
		// reflection. If that fails, they fall back to the size without the navigation bar, so the
		// bar then measures as zero.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			display.getRealSize(size);
		} else {
			try {
				size.x = (int) Reflection.callMethod(Display.class, display, "getRawWidth");
				size.y = (int) Reflection.callMethod(Display.class, display, "getRawHeight");
			} catch (Exception e) {
				Logger.logDebug(TAG, e);
				display.getSize(size);
			}
		}
		return size;
	}

	/** Find the dimensions of the screen, exclude the navigation bar. */
	public static Point getDisplaySize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/** Size of the navigation bar. */
	public static Point getNavigationBarSize(Context ctx) {
		Point ds = getDisplaySize(ctx);
		Point rds = getRawDisplaySize(ctx);
		// Only a bar that shortens the height counts; e.g. 1280 usable against 1344 raw gives (0,
		// 64). A bar at the side yields (0, 0).
		return ds.y < rds.y ?
				new Point(0, rds.y - ds.y) : new Point();
	}

	/** Returns true if device is likely to be a tablet */
	public static boolean isTablet(Context ctx) {
		Resources res = ctx.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// Pixels are converted to dp; e.g. 1200x1920 at density 2.0 gives 600x960 dp, whose
		// shorter side meets the 600 dp threshold.
		int screenWidth = (int)(dm.widthPixels / dm.density);
		int screenHeight = (int)(dm.heightPixels / dm.density);
		return Math.min(screenWidth, screenHeight) >= 600;
	}
	
	/** Returns the identification string for this device profile */
	public static String getDeviceClass(Context ctx, boolean hasNavButton) {
		// Produces one of four strings, such as "androidtablet-navbar" or "android-no_navbar".
		// "navbar" requires hasNavButton and zero on-screen bar height.
		return (isTablet(ctx) ?
				"androidtablet" :
				"android") + "-" + 
				(hasNavButton && getNavigationBarSize(ctx).y == 0 ?
						"navbar" :
						"no_navbar");
				
	}
	
	/** Returns the user agent used by the web browser, if available */
	public static String getUserAgent() {
		// Null if the system property is not set.
		return System.getProperty("http.agent");
	}

	/**
	 * Retrieve the name of the user.
	 * First try the display name of the user's own contact profile
	 * If this is not found, then try the name of the first Google account, then the phone number
	 * Otherwise create a string describing the SIM or phone state, such as "Locked SIM Card"
	 *
	 * @param ctx Context to use to retrieve the username
	 * @return A String representing the username
	 */
	public static String getUserName(Context ctx) {
		String username;

		// Get the display name of the user's profile
		if (hasPermission(ctx, "android.permission.READ_CONTACTS")) {
			Cursor emailCursor = ctx.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);

			// Check if anything was returned and make sure a row can be read
			if (emailCursor != null && emailCursor.getCount() > 0 && emailCursor.moveToFirst()) {
				username = emailCursor.getString(emailCursor.getColumnIndex("display_name"));

				emailCursor.close();

				// A null or empty display name falls through to the account lookup.
				if (username != null && username.length() > 0) {
					return username;
				}
			} else if (emailCursor != null) { // Close the cursor if nothing could be read
				emailCursor.close();
			}
		}

		// Get Google account
		Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");

		// The first com.google account in the order AccountManager returns is used.
		if (accounts.length > 0){
			username = accounts[0].name;

			// Return the account name
			return username;
		} else { // If there was no google account
			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

			// Try to get username from phone SIM
			if (hasPermission(ctx, "android.permission.READ_PHONE_STATE")) {
				username = telephonyManager.getLine1Number();

				// If username was returned in phone SIM
				if (username != null && username.length() > 0){
					return username;
				}
			}

			// Reached only when there is no Google account and no number could be read.
			switch (telephonyManager.getSimState()) {
			case TelephonyManager.SIM_STATE_UNKNOWN:
				username = "SIM Unknown";
				break;

			case TelephonyManager.SIM_STATE_ABSENT:
				username = "Android Device";
				break;

			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				username = "SIM Pin Required";
				break;

			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				username = "SIM PUK Required";
				break;

			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				username = "Locked SIM Card";
				break;

			default:
				// Any other SIM state is described by the phone type
				switch (telephonyManager.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_GSM:
					username = "Unknown GSM Issue";
					break;

				case TelephonyManager.PHONE_TYPE_CDMA:
					username = "Unknown CDMA Issue";
					break;

				default:
					username = "Unknown Phone Type";
					break;
				}
				break;
			}

			// After the SIM state, the username is guaranteed to be non-null
			return username;
		}
	}

	private static LanguageCode determineLocale() {
		String languageCode = Locale.getDefault().toString();
		Logger.logInfo(TAG, "Determined that device locale is " + languageCode);

		// Locale.toString() is empty for a locale with no language or region, and that case maps
		// to EN_US.
		if (languageCode == null || languageCode.length() == 0) {
			return LanguageCode.EN_US;
		} else {
			// Lowercasing with Locale.US keeps the result independent of the default locale's case
			// rules, such as the Turkish dotted i.
			languageCode = languageCode.toLowerCase(Locale.US);
			Logger.logDebug(TAG, "Calculating closest match to " + languageCode);
			
			// First check for catchall language codes
			if (languageCode.startsWith("en")) {
				return LanguageCode.EN_US;
			} else if (languageCode.startsWith("de")) {
				return LanguageCode.DE;
			} else if (languageCode.startsWith("fi")) {
				return LanguageCode.FI;
			} else if (languageCode.startsWith("fr")) {
				return LanguageCode.FR;
			} else if (languageCode.startsWith("it")) {
				return LanguageCode.IT;
			} else if (languageCode.startsWith("nl")) {
				return LanguageCode.NL;
			} else if (languageCode.startsWith("tr")) {
				return LanguageCode.TR;
			} else if (languageCode.startsWith("ja")) {
				return LanguageCode.JA;
			} else if (languageCode.startsWith("sv")) {
				return LanguageCode.SV_SE;
			}
			// Check for Spain/Spanish
			else if (languageCode.startsWith("es")) {
				// Different Spanish translations are used depending on the region
				if (languageCode.equals("es_es")) {
					return LanguageCode.ES_SP; // This is for mainland Spain
				} else {
					return LanguageCode.ES;
				}
			}
			// Check for Portuguese/Brazil
			else if (languageCode.startsWith("pt")) {
				// Different Portuguese translations are used depending on the region
				if (languageCode.equals("pt_br")) {
					return LanguageCode.PT_BR; // This is Brazilian Portuguese
				} else if (languageCode.equals("pt_pt")) {
					return LanguageCode.PT_PT; // This is for Portugal
				} else {
					return LanguageCode.PT_BR; // We didn't match one exactly, default to Brazil
				}
			}
			// Check for Chinese variants
			else if (languageCode.startsWith("zh")) {
				// Traditional and Simplified are distinguished
				// For each variation, there is a region, but for simplicity we ignore it
				if (languageCode.startsWith("zh_tw")) { // Match traditional, also zh_tw_#hant
					return LanguageCode.ZH;
				} else {
					return LanguageCode.ZH_HANS; // Default to Simplified, either confirmed to be zh_cn, or we took a wild guess
				}
			}

			Logger.logError(TAG, "Unable to find a match, returning EN_US for locale: " + languageCode);
			return LanguageCode.EN_US;
		}
	}

	/**
	 * @return The hostname of the local machine, or an empty string if no hostname can be found.
	 */
	public static String getHostnameOrEmpty() {
		// Callers get "" rather than null when no host name was found.
		String hostname = findLocalHostName();

		if (hostname == null) {
			return "";
		} else {
			return hostname;
		}
	}

	/**
	 * Find the name of the local host
	 *
	 * @return String containing the host name if found, null otherwise
	 */
	private static String findLocalHostName() {
		// When several non-loopback addresses have names, the last one visited wins.
		String hostname = null;

		try {
			for (final Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				final NetworkInterface cur = interfaces.nextElement();

				for (final Enumeration<InetAddress> addrs = cur
						.getInetAddresses(); addrs.hasMoreElements();) {
					final InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress()) {
						// An address whose canonical name equals its literal form has no
						// resolvable name. getCanonicalHostName may perform a reverse lookup and
						// block on the network.
						if (addr.getCanonicalHostName().equals(
								addr.getHostAddress())) {
							// This is not what we want, not a real host name.
						} else {
							hostname = addr.getHostName();
						}
					}
				}
			}
		} catch (final SocketException ex) {
			Logger.logWarning(TAG, ex);
		}

		return hostname;
	}
}
