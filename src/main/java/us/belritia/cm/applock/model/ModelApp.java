/*
 * Mutable record for one app: package name, label, component, install time, icon and locked flag.
 * getName and getLabel both return the label, and setTitle writes it. setInstallTime and
 * setLastModified both store into installTime.
 */
package us.belritia.cm.applock.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ModelApp implements Parcelable {
	public String packageName;
	public String label;
	public String component;
	public long installTime;
	public Drawable icon;
	public boolean locked;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLabel() {
		return label;
	}

	public void setTitle(String title) {
		this.label = title;
	}

	public String getName() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void unlock() {
		locked = false;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}

	public void setLastModified(long lastModified) {
		this.installTime = lastModified;
	}

	/**
	 * Call after packageName is set, or component becomes null.
	 */
	public void initialize() {
		component = packageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
