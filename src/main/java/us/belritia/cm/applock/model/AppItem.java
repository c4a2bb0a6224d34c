/*
 * Plain holder for one installed app's package name, display title, status text and icon.
 */
package us.belritia.cm.applock.model;

import android.graphics.drawable.Drawable;

public final class AppItem {
  public String     packageName;
  public String     title;
  public String     status;
  public Drawable   icon;
}
