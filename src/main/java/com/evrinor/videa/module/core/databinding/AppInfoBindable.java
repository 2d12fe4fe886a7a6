/*
 * Resolves a fixed set of app.info keys to strings. A static index, filled once when the class
 * loads, maps each key to a resolver; bindValue looks the key up and hands the resolver the
 * Application stored on the shared instance. That instance is created lazily, and the Application
 * must be supplied through setApplication before keys that read it are bound. Parceling writes
 * just the type marker, and unparceling returns the same shared instance.
 */
package com.evrinor.videa.module.core.databinding;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.trie.PrefixIndex;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>An AppInfoBindable binds to application values (e.g. version number).</p>
 *
 * <p>The list of resolvable app values whose names begin with <code>app</code> is as follows:</p>
 *
 * <ul>
 * <li><code>app.info.name</code> - the name of the application (its app name string resource)</li>
 * <li><code>app.info.version</code> - the application's version name</li>
 * <li><code>app.info.buildNumber</code> - the application's version code, converted to a string</li>
 * <li><code>app.info.buildDate</code> - the time stamp of the APK's classes.dex entry, or <code>unknown</code> if it cannot be read</li>
 * <li><code>app.info.apiVersion</code> - always <code>unknown</code></li>
 * <li><code>app.info.isDebug</code> - <code>true</code> if the app is running in debug mode; <code>false</code> otherwise</li>
 * </ul>
 */
public final class AppInfoBindable implements Bindable{
	private static final String logTag = Logger.getTag(AppInfoBindable.class);
	/**
	 * Every entry is added in the static block below; bindValue does its lookups here.
	 */
	private static final PrefixIndex<ValueResolver> resolvers = new PrefixIndex<ValueResolver>();

	/*
		Key & Value constants
	 */
	public static final String KEY_APP_IS_DEBUG = "app.info.isDebug";
	public static final String KEY_APP_INFO_NAME = "app.info.name";
	public static final String KEY_APP_INFO_VERSION = "app.info.version";
	public static final String KEY_APP_INFO_BUILD_NUMBER = "app.info.buildNumber";
	public static final String KEY_APP_INFO_BUILD_DATE = "app.info.buildDate";
	public static final String KEY_APP_INFO_API_VERSION = "app.info.apiVersion";

	static{
		// This resolver and the build date resolver dereference the Application, so they fail if
		// setApplication has not been called; the others ignore it.
		resolvers.add(KEY_APP_INFO_NAME, new ValueResolver(){
			@Override
			public final String resolve(Application app, String key){
				return app.getResources().getString(AppResources.Strings.app_name);
			}
		});

		resolvers.add(KEY_APP_INFO_VERSION, new ValueResolver(){
			@Override
			public final String resolve(Application app, String key){
				return CoreConfig.versionName;
			}
		});

		resolvers.add(KEY_APP_INFO_BUILD_NUMBER, new ValueResolver(){
			@Override
			public final String resolve(Application app, String key){
				// The integer version code becomes its decimal text, e.g. 42 gives "42".
				return Integer.toString(CoreConfig.versionCode);
			}
		});

		// Opens the installed APK at its source path and formats the modification time of its
		// classes.dex entry with the default locale's short date and time pattern.
		resolvers.add(KEY_APP_INFO_BUILD_DATE, new ValueResolver(){
			@Override
			public final String resolve(Application app, String key){
				ZipFile zipFile = null;
				// Stays "unknown" if the package lookup or opening the APK throws.
				String buildDate = "unknown";

				try{
					final PackageManager pm = app.getPackageManager();
					final ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackageName(), 0);

					zipFile = new ZipFile(appInfo.sourceDir);
					final ZipEntry entry = zipFile.getEntry("classes.dex");

					buildDate = SimpleDateFormat.getInstance().format(new Date(entry.getTime()));
				}catch(PackageManager.NameNotFoundException e){
					Logger.warn(logTag, "Could not find package name", e);
				}catch(IOException e){
					Logger.warn(logTag, "Could not open dex file", e);
				}finally{
					// Closing in finally releases the file on both the success and the failure
					// path; a failed close is only logged and leaves the returned value unchanged.
					if(zipFile != null){
						try{
							zipFile.close();
						}catch(IOException e){
							Logger.warn(logTag, "Failed to close ZipFile handle", e);
						}
					}
				}

				return buildDate;
			}
		});

		resolvers.add(KEY_APP_INFO_API_VERSION, new ValueResolver(){
			@Override
			public final String resolve(Application app, String key){
				return "unknown";
			}
		});

		resolvers.add(KEY_APP_IS_DEBUG, new ValueResolver(){
			@Override
			public final String resolve(Application app, String key){
				return Boolean.toString(CoreConfig.analyticsEnabled);
			}
		});
	}

    /**
     * The holder class defers creating the instance until the first getInstance call, and JVM
     * class initialisation makes that creation happen once. The lint suppression covers the static
     * field holding an Application.
     */
    private static final class InstanceHolder{
		@SuppressLint("StaticFieldLeak")
		private static final AppInfoBindable INSTANCE = new AppInfoBindable();
	}

	public static AppInfoBindable getInstance(){
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Null until setApplication is called; since there is one shared instance, every caller sees
	 * the same value.
	 */
	private Application application;

	private AppInfoBindable(){
		this(null);
	}

	/**
	 * Both constructors are private, so outside code obtains the shared instance through
	 * getInstance.
	 */
	private AppInfoBindable(Application application){
		this.application = application;
	}

	/*
		Class
	 */
	public final void setApplication(Application application){
		this.application = application;
	}

	/*
		Bindable Implementation
	 */
	@Override
	public final BindableType getType(){
		return BindableType.APP_INFO;
	}

	@Override
	public final String bindValue(String key){
		String value = null;

		// An unknown key is logged as an error and bindValue returns null.
		final ValueResolver resolver = resolvers.find(key);
		if(resolver != null){
			value = resolver.resolve(application, key);
		}else{
			Logger.error(logTag, "Could not determine which system value you want to bind to: " + key);
		}

		return value;
	}

	@Override
	public final void dump(OutputStream out){
		// nothing to dump
	}

	/*
		Parcelable Implementation
	 */
	@Override
	public int describeContents(){
		// No special contents. writeToParcel writes only the type marker, 3 for APP_INFO.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i){
		// The marker is written as an int, e.g. 3 for APP_INFO; no other state goes into the
		// parcel.
		parcel.writeInt(getType().getMarker());
	}

	public static final Parcelable.Creator<AppInfoBindable> CREATOR = new BindableParcelCreator<AppInfoBindable>(){
		@Override
		protected AppInfoBindable createBindable(BindableType type, Parcel parcel){
			// The type and any remaining parcel data are ignored; the result is the singleton,
			// holding whatever Application it already has.
			return AppInfoBindable.getInstance();
		}

		@Override
		public AppInfoBindable[] newArray(int i){
			return new AppInfoBindable[i];
		}
	};

	/**
	 * Each resolver also receives the key, though none of the resolvers here reads it.
	 */
	private interface ValueResolver{
		String resolve(Application app, String key);
	}
}
