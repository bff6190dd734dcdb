/*
 * Holds typed references to the views of the activity_main layout so callers need no id lookups of
 * their own. Both inflate overloads inflate that layout and pass its root to bind. bind looks up
 * each of the fourteen child views by id and throws on the first one absent. Otherwise it builds
 * one instance through the private constructor. getRoot returns the ScrollView that bind was
 * given.
 */
package ink.proxly.manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ink.proxly.manager.R;

/** ViewBinding for {@code R.layout.activity_main}. */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the view handed to bind, typed as ScrollView because bind casts it to that type; every
   * public field is a view found beneath it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The public fields are final and set once from views that bind has already checked, so callers
   * can read them without null checks.
   */
  @NonNull
  public final LinearLayout boughtList;

  @NonNull
  public final LinearLayout boughtSection;

  @NonNull
  public final Button btnAddManual;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final EditText email;

  @NonNull
  public final LinearLayout loginCard;

  @NonNull
  public final TextView loginMsg;

  @NonNull
  public final EditText mHost;

  @NonNull
  public final EditText mPass;

  @NonNull
  public final EditText mPort;

  @NonNull
  public final EditText mUser;

  @NonNull
  public final LinearLayout manualList;

  @NonNull
  public final EditText password;

  /**
   * The constructor is private, so instances come only from bind, which has found every argument
   * before calling it.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout boughtList,
      @NonNull LinearLayout boughtSection, @NonNull Button btnAddManual, @NonNull Button btnLogin,
      @NonNull TextView btnLogout, @NonNull EditText email, @NonNull LinearLayout loginCard,
      @NonNull TextView loginMsg, @NonNull EditText mHost, @NonNull EditText mPass,
      @NonNull EditText mPort, @NonNull EditText mUser, @NonNull LinearLayout manualList,
      @NonNull EditText password) {
    this.rootView = rootView;
    this.boughtList = boughtList;
    this.boughtSection = boughtSection;
    this.btnAddManual = btnAddManual;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.email = email;
    this.loginCard = loginCard;
    this.loginMsg = loginMsg;
    this.mHost = mHost;
    this.mPass = mPass;
    this.mPort = mPort;
    this.mUser = mUser;
    this.manualList = manualList;
    this.password = password;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root takes no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because with true the inflater would return
    // the parent instead of the layout's own root, which bind needs. The parent is still passed so
    // the root gets layout params suited to it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must not be null, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field-name order, so when several views are missing the error names the
   * earliest: if both email and mHost are absent, the message reports email.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.boughtList;
      LinearLayout boughtList = ViewBindings.findChildViewById(rootView, id);
      if (boughtList == null) {
        break missingId;
      }

      id = R.id.boughtSection;
      LinearLayout boughtSection = ViewBindings.findChildViewById(rootView, id);
      if (boughtSection == null) {
        break missingId;
      }

      id = R.id.btnAddManual;
      Button btnAddManual = ViewBindings.findChildViewById(rootView, id);
      if (btnAddManual == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.loginCard;
      LinearLayout loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) {
        break missingId;
      }

      id = R.id.loginMsg;
      TextView loginMsg = ViewBindings.findChildViewById(rootView, id);
      if (loginMsg == null) {
        break missingId;
      }

      id = R.id.mHost;
      EditText mHost = ViewBindings.findChildViewById(rootView, id);
      if (mHost == null) {
        break missingId;
      }

      id = R.id.mPass;
      EditText mPass = ViewBindings.findChildViewById(rootView, id);
      if (mPass == null) {
        break missingId;
      }

      id = R.id.mPort;
      EditText mPort = ViewBindings.findChildViewById(rootView, id);
      if (mPort == null) {
        break missingId;
      }

      id = R.id.mUser;
      EditText mUser = ViewBindings.findChildViewById(rootView, id);
      if (mUser == null) {
        break missingId;
      }

      id = R.id.manualList;
      LinearLayout manualList = ViewBindings.findChildViewById(rootView, id);
      if (manualList == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new ActivityMainBinding((ScrollView) rootView, boughtList, boughtSection, btnAddManual,
          btnLogin, btnLogout, email, loginCard, loginMsg, mHost, mPass, mPort, mUser, manualList,
          password);
    }
    // Only a break reaches this line, so id holds the lookup that failed; its resource name makes
    // the exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
