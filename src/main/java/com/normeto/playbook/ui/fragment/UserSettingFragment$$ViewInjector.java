/*
 * Binds UserSettingFragment's head image and user name fields, and attaches debounced click
 * handlers to the back, head and name rows. reset clears only the two fields, since the three
 * click-only views keep no reference.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class UserSettingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UserSettingFragment target, Object source) {
    View view;
    // The casts assume head_image is an ImageView and user_name a TextView in the layout; a
    // mismatch throws ClassCastException.
    view = finder.findRequiredView(source, R.id.head_image, "field 'mHeadImage'");
    target.mHeadImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = (TextView) view;
    // The remaining three ids carry only methods, so each lookup's description names the handler
    // to report if the view is missing.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.head_layout, "method 'onHeadLayoutClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onHeadLayoutClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.name_layout, "method 'onNameLayoutClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onNameLayoutClicked();
        }
      });
  }

  public static void reset(UserSettingFragment target) {
    target.mHeadImage = null;
    target.mUserName = null;
  }
}
