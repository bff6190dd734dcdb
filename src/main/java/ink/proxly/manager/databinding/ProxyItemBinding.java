/*
 * Gives typed access to the three child views of the proxy_item layout, which bind finds once by
 * id. The inflate overloads inflate that layout and pass its root to bind. bind either throws on
 * the first absent view or returns an instance whose fields are all non-null.
 */
package ink.proxly.manager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ink.proxly.manager.R;

/** ViewBinding for {@code R.layout.proxy_item}. */
public final class ProxyItemBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the given root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout piChips;

  @NonNull
  public final TextView piCreds;

  @NonNull
  public final TextView piTitle;

  private ProxyItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout piChips,
      @NonNull TextView piCreds, @NonNull TextView piTitle) {
    this.rootView = rootView;
    this.piChips = piChips;
    this.piCreds = piCreds;
    this.piTitle = piTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProxyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProxyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns this layout's root and not the parent; the parent still
    // supplies layout params, and attachToParent requires it to be non-null.
    View root = inflater.inflate(R.layout.proxy_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run as piChips, piCreds, piTitle, so if piCreds and piTitle are both missing the error
   * names piCreds.
   */
  @NonNull
  public static ProxyItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.piChips;
      LinearLayout piChips = ViewBindings.findChildViewById(rootView, id);
      if (piChips == null) {
        break missingId;
      }

      id = R.id.piCreds;
      TextView piCreds = ViewBindings.findChildViewById(rootView, id);
      if (piCreds == null) {
        break missingId;
      }

      id = R.id.piTitle;
      TextView piTitle = ViewBindings.findChildViewById(rootView, id);
      if (piTitle == null) {
        break missingId;
      }

      return new ProxyItemBinding((LinearLayout) rootView, piChips, piCreds, piTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
