/*
 * Binds RecordBindBgMusicFragment's annotated fields and click handlers to views found by id in a
 * source. inject looks up the list, title and back views with findRequiredView and casts the first
 * two to their field types. It sends list item clicks to OnItemClick and back clicks to onBack.
 * reset nulls the two view fields and does not remove the listeners.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class RecordBindBgMusicFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RecordBindBgMusicFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bg_music_list, "field 'mListView' and method 'OnItemClick'");
    target.mListView = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // Only the clicked position is forwarded; the parent, row view and row id given to
          // onItemClick are dropped.
          target.OnItemClick(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    // The back view is not stored in a field. It only gets a debouncing listener, so a burst of
    // taps does not call onBack repeatedly.
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBack();
        }
      });
  }

  public static void reset(RecordBindBgMusicFragment target) {
    target.mListView = null;
    target.mTitle = null;
  }
}
