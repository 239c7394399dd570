/*
 * Binds the member-detail fragment to its inflated layout. inject looks up each view by resource
 * id, stores five of them into the fragment's fields and attaches debounced click listeners that
 * forward to changeAliasName, onBack and onRemove. reset clears the stored view fields.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class StoreMemberDetailFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StoreMemberDetailFragment target, Object source) {
    View view;
    // The description passed to findRequiredView names the field or method that needs the view,
    // for the error raised when the id is missing. The alias view is both stored in a field and
    // made clickable.
    view = finder.findRequiredView(source, R.id.alias_name, "field 'mAliasName' and method 'changeAliasName'");
    target.mAliasName = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.changeAliasName();
        }
      });
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_image, "field 'mUserImage'");
    target.mUserImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.read_detail_list, "field 'mPlayHistory'");
    target.mPlayHistory = (ListView) view;
    view = finder.findRequiredView(source, R.id.list_empty_tip, "field 'mEmpty'");
    target.mEmpty = view;
    // The back and remove-member views are only wired to methods and are not kept in fields.
    view = finder.findRequiredView(source, R.id.back, "method 'onBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBack();
        }
      });
    view = finder.findRequiredView(source, R.id.remove_member, "method 'onRemove'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRemove();
        }
      });
  }

  /**
   * Nulls the five view fields that inject set; the click listeners stay attached to the views and
   * are not removed here.
   */
  public static void reset(StoreMemberDetailFragment target) {
    target.mAliasName = null;
    target.mUserName = null;
    target.mUserImage = null;
    target.mPlayHistory = null;
    target.mEmpty = null;
  }
}
