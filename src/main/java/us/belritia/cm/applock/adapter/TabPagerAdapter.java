/*
 * Serves a fixed list of fragments as tabs, with the title for each position read from the
 * parallel titles array.
 */
package us.belritia.cm.applock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

public final class TabPagerAdapter extends FragmentPagerAdapter {

  private ArrayList<SherlockFragment> fragments;
  /**
   * Indexed by the same position as fragments, so it needs at least as many entries as there are
   * fragments.
   */
  private String titles[];

  public TabPagerAdapter(FragmentManager fm, ArrayList<SherlockFragment> fragments, String titles[])
  {
    super(fm);
    this.fragments = fragments;
    this.titles = titles;
  }

  public final Fragment getItem(int position)
  {
    return fragments.get(position);
  }

  public final int getCount()
  {
    return fragments.size();
  }

  public final CharSequence getPageTitle(int position)
  {
    return titles[position];
  }

  public final int getItemPosition(Object object)
  {
    // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
    return POSITION_NONE;
  }
}
