/*
 * Shows the device's Ethernet state and lets the user turn the port on or off, choose DHCP or a
 * static address, and ping a host. onViewCreated wires each section and then calls
 * refreshConnectionInfo. The same refresh also runs from a connectivity broadcast receiver
 * (registered in onResume, removed in onPause) and two seconds after a save. Ping runs on a worker
 * thread and posts its result through the shared main-looper handler. onDestroyView clears that
 * handler and nulls the binding, so any late callback must check _binding.
 */
package com.dravadex.terminal.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.databinding.FragmentNetworkSettingsBinding
import com.dravadex.terminal.hardware.DeviceInfoProvider
import com.dravadex.terminal.hardware.NetworkInfoProvider
import com.dravadex.terminal.ui.keyboard.KeyboardType

/**
 * 网络设置 Fragment。
 *
 * 支持 DHCP / 静态 IP 切换、Ping 测试、开关物理网口
 */
class NetworkSettingsFragment : Fragment() {

    /**
     * Non-null only from onCreateView until onDestroyView.
     */
    private var _binding: FragmentNetworkSettingsBinding? = null
    /**
     * Throws outside the view's lifetime, so code that may run after onDestroyView reads _binding
     * instead.
     */
    private val binding get() = _binding!!
    /**
     * Runs on the main looper, so posted work can touch views; it carries both the delayed refresh
     * after saving and the ping results.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val connectivityReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Uses binding; this is safe only because the receiver is registered solely between
            // onResume and onPause, while the view exists.
            refreshConnectionInfo()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNetworkSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBackButton()
        setupEthernetSection()
        setupPingTool()
        setupKeyboard()
        // Runs last so the status labels and empty static fields are filled once the listeners are
        // in place.
        refreshConnectionInfo()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    // ── 以太网配置 ───────────────────────────────────────────────

    private fun setupEthernetSection() {
        // 显示以太网 MAC 地址
        binding.tvEthMac.text = DeviceInfoProvider.ethMac

        // Toggles by reading the current state and writing its opposite, then updates only the
        // status label, not the address details.
        binding.btnEthToggle.setOnClickListener {
            val currentState = DeviceInfoProvider.isEthernetEnabled
            DeviceInfoProvider.setEthernetEnabled(!currentState)
            refreshEthernetStatus()
        }

        // DHCP / Static 切换
        val dhcpMode = arrayOf(getString(R.string.network_dhcp), getString(R.string.network_static))
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, dhcpMode)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerDhcp.adapter = adapter
        // Starts in DHCP mode with the static fields hidden until the listener reports position 1.
        binding.spinnerDhcp.setSelection(0)
        binding.staticIpFields.visibility = View.GONE

        binding.spinnerDhcp.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 1 is the second array entry, network_static; any other position hides
                // the fields.
                val isStatic = position == 1
                binding.staticIpFields.visibility = if (isStatic) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // 保存配置按钮
        binding.btnSaveEthernet.setOnClickListener {
            // The mode is read from the spinner at click time, so it matches what the user sees.
            val isDhcp = binding.spinnerDhcp.selectedItemPosition == 0

            try {
                if (isDhcp) {
                    // In DHCP mode every address argument is null.
                    DeviceInfoProvider.setEthernetConfiguration(true, null, null, null, null, null)
                    Toast.makeText(requireContext(), "已切换到 DHCP 模式", Toast.LENGTH_SHORT).show()
                } else {
                    val ip = binding.etIp.text.toString().trim()
                    val mask = binding.etMask.text.toString().trim()
                    val gw = binding.etGateway.text.toString().trim()
                    val dns1 = binding.etDns1.text.toString().trim()
                    val dns2 = binding.etDns2.text.toString().trim()

                    // Only IP, mask and gateway must be non-empty; empty DNS strings pass through
                    // as they are.
                    if (ip.isEmpty() || mask.isEmpty() || gw.isEmpty()) {
                        Toast.makeText(requireContext(), "IP、子网掩码、网关不能为空", Toast.LENGTH_SHORT).show()
                        // Returning here also skips the delayed refresh.
                        return@setOnClickListener
                    }
                    DeviceInfoProvider.setEthernetConfiguration(false, ip, mask, gw, dns1, dns2)
                    Toast.makeText(requireContext(), "静态 IP 配置已保存", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // On failure the exception message is shown, and the delayed refresh is still
                // scheduled.
                Toast.makeText(requireContext(), "配置失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            
            // 稍微延迟一下刷新状态
            handler.postDelayed({ refreshConnectionInfo() }, 2000)
        }
    }

    private fun refreshEthernetStatus() {
        val enabled = DeviceInfoProvider.isEthernetEnabled
        binding.tvEthStatus.text = if (enabled) "已启用" else "已禁用"
        binding.tvEthStatus.setTextColor(
            androidx.core.content.ContextCompat.getColor(requireContext(),
                if (enabled) R.color.accent_cyan else R.color.text_muted
            )
        )
    }

    private fun refreshConnectionInfo() {
        refreshEthernetStatus()

        val ethInfo = NetworkInfoProvider.getEthernetInfo(requireContext())
        // A null result or a disconnected link shows placeholders instead of addresses.
        if (ethInfo != null && ethInfo.isConnected) {
            binding.tvEthIp.text = ethInfo.ip
            binding.tvEthMask.text = ethInfo.netmask
            binding.tvEthGateway.text = ethInfo.gateway
            binding.tvEthDns.text = ethInfo.dns.joinToString(", ")
        } else {
            binding.tvEthIp.text = "未连接"
            binding.tvEthMask.text = "--"
            binding.tvEthGateway.text = "--"
            binding.tvEthDns.text = "--"
        }

        // Fills a static field only while it is empty, so text the user typed survives later
        // refreshes; DNS entries are indexed only when the list is long enough.
        if (ethInfo != null && ethInfo.isConnected) {
            if (binding.etIp.text.isNullOrEmpty()) binding.etIp.setText(ethInfo.ip)
            if (binding.etMask.text.isNullOrEmpty()) binding.etMask.setText(ethInfo.netmask)
            if (binding.etGateway.text.isNullOrEmpty()) binding.etGateway.setText(ethInfo.gateway)
            if (ethInfo.dns.isNotEmpty() && binding.etDns1.text.isNullOrEmpty()) binding.etDns1.setText(ethInfo.dns[0])
            if (ethInfo.dns.size > 1 && binding.etDns2.text.isNullOrEmpty()) binding.etDns2.setText(ethInfo.dns[1])
        }
    }

    // ── Ping 工具 ────────────────────────────────────────────────

    private fun setupPingTool() {
        binding.btnPing.setOnClickListener {
            val host = binding.etPingHost.text.toString().trim()
            if (host.isEmpty()) {
                Toast.makeText(requireContext(), "请输入目标地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            binding.tvPingResult.visibility = View.VISIBLE
            binding.tvPingResult.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.accent_cyan))
            binding.tvPingResult.text = "PING $host ..."

            // exec and waitFor block for up to several seconds, so the ping runs off the main
            // thread.
            Thread {
                val result = doPing(host)
                handler.post {
                    // The view may be gone by the time the ping ends; in that case the result is
                    // dropped.
                    val b = _binding ?: return@post
                    b.tvPingResult.text = result.display
                    b.tvPingResult.setTextColor(
                        androidx.core.content.ContextCompat.getColor(requireContext(),
                            if (result.success) R.color.accent_cyan else R.color.accent_red
                        )
                    )
                    Toast.makeText(
                        requireContext(),
                        if (result.success) "✓ $host 连接成功 (${result.avgMs}ms)" else "✗ $host ${result.error}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }.start()
        }
    }

    private fun doPing(host: String): PingResult {
        return try {
            // Passing the command as an array avoids a shell, so the host string is handed to ping
            // as a single argument; -c 3 sends three probes and -W 2 waits two seconds for each.
            val process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "3", "-W", "2", host))
            // readText blocks until ping closes its output, which happens before waitFor returns
            // the exit code.
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()

            // Success needs both exit code 0 and some output.
            if (exitCode == 0 && output.isNotEmpty()) {
                val lines = output.lines().filter { it.isNotBlank() }
                val statsLine = lines.lastOrNull() ?: ""
                // Matches four slash-separated numbers on the last non-blank line; for "rtt
                // min/avg/max/mdev = 1.2/2.5/3.1/0.4 ms", group 2 is "2.5".
                val avgMatch = Regex("(\\d+\\.?\\d*)/(\\d+\\.?\\d*)/(\\d+\\.?\\d*)/(\\d+\\.?\\d*)").find(statsLine)
                // Falls back to "?" when the summary line does not match.
                val avg = avgMatch?.groupValues?.getOrNull(2) ?: "?"
                PingResult(true, output.trim(), avgMs = avg)
            } else {
                PingResult(false, output.trim(), error = "无法连接")
            }
        } catch (e: Exception) {
            // A launch or read failure leaves the display text empty and reports only the message.
            PingResult(false, "", error = e.message ?: "未知错误")
        }
    }

    /**
     * avgMs is set only on success and error only on failure; each defaults to empty.
     */
    private data class PingResult(
        val success: Boolean,
        val display: String,
        val avgMs: String = "",
        val error: String = ""
    )

    // ── 自定义键盘 ───────────────────────────────────────────────

    private fun setupKeyboard() {
        /**
         * Without MainActivity there is no custom keyboard, so the fields keep their default
         * behaviour.
         */
        val mainActivity = activity as? MainActivity ?: return
        val keyboard = mainActivity.getCustomKeyboard()

        val ipFields = listOf(binding.etIp, binding.etMask, binding.etGateway, binding.etDns1, binding.etDns2)
        ipFields.forEach { field ->
            field.showSoftInputOnFocus = false
            // Gaining focus shows the IP keyboard for this field; losing it hides the keyboard
            // only when it is showing.
            field.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    keyboard.show(field, KeyboardType.IP_ADDRESS)
                } else if (keyboard.isShowing()) {
                    keyboard.hide()
                }
            }
        }

        binding.etPingHost.showSoftInputOnFocus = false
        binding.etPingHost.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The ping host can be a name as well as an address, so it gets the alphanumeric
                // layout.
                keyboard.show(binding.etPingHost, KeyboardType.ALPHANUMERIC)
            } else if (keyboard.isShowing()) {
                keyboard.hide()
            }
        }

        /**
         * Touching the background hides the keyboard and moves focus to the root. Returning false
         * leaves the touch unconsumed.
         */
        binding.root.setOnTouchListener { _, _ ->
            if (keyboard.isShowing()) {
                keyboard.hide()
                binding.root.requestFocus()
            }
            false
        }
    }

    // ── 生命周期 ─────────────────────────────────────────────────

    override fun onResume() {
        super.onResume()
        val filter = android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
        // Paired with the unregister in onPause, so the receiver is active only while the fragment
        // is resumed.
        requireContext().registerReceiver(connectivityReceiver, filter)
        
        // On O and above the info is refreshed directly on resume; below O, no direct refresh is
        // made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            refreshConnectionInfo()
        }
    }

    override fun onPause() {
        super.onPause()
        // Exceptions are swallowed, for example if the receiver is not registered.
        try { requireContext().unregisterReceiver(connectivityReceiver) } catch(e: Exception) {}
    }

    override fun onDestroyView() {
        // Pending refreshes are removed before the binding is nulled, because
        // refreshConnectionInfo reads binding and would throw. A ping thread still running can
        // post later, but it checks _binding.
        handler.removeCallbacksAndMessages(null)
        _binding = null
        super.onDestroyView()
    }
}
