/*
 * Binds the nineteen child views of the fragment_network_settings layout under a LinearLayout
 * root. These are a back button, Ethernet toggle, ping and save buttons, IP, mask, gateway, two
 * DNS and ping host fields, a DHCP spinner, a static-IP group, and texts for Ethernet status, MAC,
 * IP, mask, gateway, DNS and ping result. inflate builds the layout and delegates to bind. bind
 * finds the views one at a time, in field order, and calls the private constructor only when all
 * nineteen exist. A missing view ends binding with a NullPointerException naming it.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

public final class FragmentNetworkSettingsBinding implements ViewBinding {
  /**
   * The root is kept private and is exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnEthToggle;

  @NonNull
  public final Button btnPing;

  @NonNull
  public final Button btnSaveEthernet;

  @NonNull
  public final EditText etDns1;

  @NonNull
  public final EditText etDns2;

  @NonNull
  public final EditText etGateway;

  @NonNull
  public final EditText etIp;

  @NonNull
  public final EditText etMask;

  @NonNull
  public final EditText etPingHost;

  @NonNull
  public final Spinner spinnerDhcp;

  @NonNull
  public final LinearLayout staticIpFields;

  @NonNull
  public final TextView tvEthDns;

  @NonNull
  public final TextView tvEthGateway;

  @NonNull
  public final TextView tvEthIp;

  @NonNull
  public final TextView tvEthMac;

  @NonNull
  public final TextView tvEthMask;

  @NonNull
  public final TextView tvEthStatus;

  @NonNull
  public final TextView tvPingResult;

  /**
   * This constructor is private, so instances come only from bind, which has already checked that
   * every argument is non-null.
   */
  private FragmentNetworkSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnEthToggle, @NonNull Button btnPing,
      @NonNull Button btnSaveEthernet, @NonNull EditText etDns1, @NonNull EditText etDns2,
      @NonNull EditText etGateway, @NonNull EditText etIp, @NonNull EditText etMask,
      @NonNull EditText etPingHost, @NonNull Spinner spinnerDhcp,
      @NonNull LinearLayout staticIpFields, @NonNull TextView tvEthDns,
      @NonNull TextView tvEthGateway, @NonNull TextView tvEthIp, @NonNull TextView tvEthMac,
      @NonNull TextView tvEthMask, @NonNull TextView tvEthStatus, @NonNull TextView tvPingResult) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnEthToggle = btnEthToggle;
    this.btnPing = btnPing;
    this.btnSaveEthernet = btnSaveEthernet;
    this.etDns1 = etDns1;
    this.etDns2 = etDns2;
    this.etGateway = etGateway;
    this.etIp = etIp;
    this.etMask = etMask;
    this.etPingHost = etPingHost;
    this.spinnerDhcp = spinnerDhcp;
    this.staticIpFields = staticIpFields;
    this.tvEthDns = tvEthDns;
    this.tvEthGateway = tvEthGateway;
    this.tvEthIp = tvEthIp;
    this.tvEthMac = tvEthMac;
    this.tvEthMask = tvEthMask;
    this.tvEthStatus = tvEthStatus;
    this.tvPingResult = tvPingResult;
  }

  /**
   * Returns the root passed to bind, which is the inflated layout's own root when the binding was
   * created through inflate.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNetworkSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: with no parent the inflater has nothing to derive layout params from, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNetworkSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout's own root for bind; when
    // attachToParent is true the view is added afterward, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_network_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNetworkSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last value can still be read after a break.
    int id;
    // Each lookup first stores its id, and a miss breaks out with id naming that view. For
    // example, if et_gateway and tv_eth_mac are both absent, the break happens at et_gateway and
    // tv_eth_mac is never searched.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_eth_toggle;
      Button btnEthToggle = rootView.findViewById(id);
      if (btnEthToggle == null) {
        break missingId;
      }

      id = R.id.btn_ping;
      Button btnPing = rootView.findViewById(id);
      if (btnPing == null) {
        break missingId;
      }

      id = R.id.btn_save_ethernet;
      Button btnSaveEthernet = rootView.findViewById(id);
      if (btnSaveEthernet == null) {
        break missingId;
      }

      id = R.id.et_dns1;
      EditText etDns1 = rootView.findViewById(id);
      if (etDns1 == null) {
        break missingId;
      }

      id = R.id.et_dns2;
      EditText etDns2 = rootView.findViewById(id);
      if (etDns2 == null) {
        break missingId;
      }

      id = R.id.et_gateway;
      EditText etGateway = rootView.findViewById(id);
      if (etGateway == null) {
        break missingId;
      }

      id = R.id.et_ip;
      EditText etIp = rootView.findViewById(id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.et_mask;
      EditText etMask = rootView.findViewById(id);
      if (etMask == null) {
        break missingId;
      }

      id = R.id.et_ping_host;
      EditText etPingHost = rootView.findViewById(id);
      if (etPingHost == null) {
        break missingId;
      }

      id = R.id.spinner_dhcp;
      Spinner spinnerDhcp = rootView.findViewById(id);
      if (spinnerDhcp == null) {
        break missingId;
      }

      id = R.id.static_ip_fields;
      LinearLayout staticIpFields = rootView.findViewById(id);
      if (staticIpFields == null) {
        break missingId;
      }

      id = R.id.tv_eth_dns;
      TextView tvEthDns = rootView.findViewById(id);
      if (tvEthDns == null) {
        break missingId;
      }

      id = R.id.tv_eth_gateway;
      TextView tvEthGateway = rootView.findViewById(id);
      if (tvEthGateway == null) {
        break missingId;
      }

      id = R.id.tv_eth_ip;
      TextView tvEthIp = rootView.findViewById(id);
      if (tvEthIp == null) {
        break missingId;
      }

      id = R.id.tv_eth_mac;
      TextView tvEthMac = rootView.findViewById(id);
      if (tvEthMac == null) {
        break missingId;
      }

      id = R.id.tv_eth_mask;
      TextView tvEthMask = rootView.findViewById(id);
      if (tvEthMask == null) {
        break missingId;
      }

      id = R.id.tv_eth_status;
      TextView tvEthStatus = rootView.findViewById(id);
      if (tvEthStatus == null) {
        break missingId;
      }

      id = R.id.tv_ping_result;
      TextView tvPingResult = rootView.findViewById(id);
      if (tvPingResult == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups return non-null; casting the root throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentNetworkSettingsBinding((LinearLayout) rootView, btnBack, btnEthToggle,
          btnPing, btnSaveEthernet, etDns1, etDns2, etGateway, etIp, etMask, etPingHost, spinnerDhcp,
          staticIpFields, tvEthDns, tvEthGateway, tvEthIp, tvEthMac, tvEthMask, tvEthStatus,
          tvPingResult);
    }
    // Resolves the failed id to its resource name; getResourceName throws
    // Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
