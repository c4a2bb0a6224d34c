package us.belritia.cm.applock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

public final class TabPagerAdapter extends FragmentPagerAdapter {

  private ArrayList<SherlockFragment> fragments;
  private String titles[];

  public TabPagerAdapter(FragmentManager fragmentmanager, ArrayList<SherlockFragment> arraylist, String as[])
  {
    super(fragmentmanager);
    fragments = arraylist;
    titles = as;
  }

  public final Fragment getItem(int i)
  {
    return (Fragment)fragments.get(i);
  }

  public final int getCount()
  {
    return fragments.size();
  }

  /**
   * titles is indexed in step with fragments, so it needs at least getCount() entries.
   */
  public final CharSequence getPageTitle(int i)
  {
    return titles[i];
  }

  public final int getItemPosition(Object obj)
  {
    // POSITION_NONE makes the pager recreate its fragments on every notifyDataSetChanged.
    return -2;
  }
}
