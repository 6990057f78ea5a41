/*
 * Gives typed access to the nine child views of the activity_spike layout, so callers avoid
 * repeated id lookups. Callers either inflate the layout through one of the inflate methods, which
 * end in bind, or pass an already inflated root straight to bind. bind looks up every child by id
 * and builds the binding only when all of them are found, treating the root itself as a
 * LinearLayout.
 */
package dev.quabebex.housewarming.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.quabebex.housewarming.R;

public final class ActivitySpikeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which satisfies the ViewBinding contract.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox desktopUa;

  @NonNull
  public final EditText ids;

  @NonNull
  public final TextView log;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final Button prepare;

  @NonNull
  public final Button start;

  @NonNull
  public final TextView track;

  @NonNull
  public final TextView verdict;

  @NonNull
  public final WebView web;

  /**
   * Private so instances come only from bind, which has already checked that every view is
   * non-null.
   */
  private ActivitySpikeBinding(@NonNull LinearLayout rootView, @NonNull CheckBox desktopUa,
      @NonNull EditText ids, @NonNull TextView log, @NonNull ScrollView logScroll,
      @NonNull Button prepare, @NonNull Button start, @NonNull TextView track,
      @NonNull TextView verdict, @NonNull WebView web) {
    this.rootView = rootView;
    this.desktopUa = desktopUa;
    this.ids = ids;
    this.log = log;
    this.logScroll = logScroll;
    this.prepare = prepare;
    this.start = start;
    this.track = track;
    this.verdict = verdict;
    this.web = web;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpikeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and never attaches, so the returned root has no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpikeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root afterwards, so the parent can still shape layout
    // parameters. When attachToParent is true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_spike, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpikeBinding bind(@NonNull View rootView) {
    // Holds the id being resolved, so after a break it names the view that was not found.
    int id;
    // Any null lookup breaks out of this labeled block, skipping the constructor call and falling
    // through to the exception.
    missingId: {
      id = R.id.desktopUa;
      CheckBox desktopUa = ViewBindings.findChildViewById(rootView, id);
      if (desktopUa == null) {
        break missingId;
      }
      id = R.id.ids;
      EditText ids = ViewBindings.findChildViewById(rootView, id);
      if (ids == null) {
        break missingId;
      }
      id = R.id.log;
      TextView log = ViewBindings.findChildViewById(rootView, id);
      if (log == null) {
        break missingId;
      }
      id = R.id.logScroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }
      id = R.id.prepare;
      Button prepare = ViewBindings.findChildViewById(rootView, id);
      if (prepare == null) {
        break missingId;
      }
      id = R.id.start;
      Button start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }
      id = R.id.track;
      TextView track = ViewBindings.findChildViewById(rootView, id);
      if (track == null) {
        break missingId;
      }
      id = R.id.verdict;
      TextView verdict = ViewBindings.findChildViewById(rootView, id);
      if (verdict == null) {
        break missingId;
      }
      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException here.
      return new ActivitySpikeBinding((LinearLayout) rootView, desktopUa, ids, log, logScroll,
          prepare, start, track, verdict, web);
    }
    // getResourceName turns the numeric id into its resource name, so a layout without the web
    // view fails with a message naming web rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
