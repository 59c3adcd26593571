/*
 * Builds a settings menu screen whose rows are each filled by one helper with an icon, icon
 * background, title, description and optional value text, and wired to open a named screen in the
 * hosting activity. Setup runs once the view exists: the back button first, then the rows. The
 * view binding is held only from view creation until view destruction. The network and time rows
 * have their default navigation replaced by system-settings handlers, and one section is shown
 * only when the connector reports itself active.
 */
package com.dravadex.terminal.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.databinding.FragmentSettingsHubBinding
import com.dravadex.terminal.databinding.ItemSettingBinding

class SettingsHubFragment : Fragment() {

    private var _binding: FragmentSettingsHubBinding? = null
    /**
     * Throws if read outside the window from onCreateView to onDestroyView, because the backing
     * field is null there.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        _binding = FragmentSettingsHubBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        setupSettingItems()
    }

    private fun setupBackButton() {
        // The safe cast means a tap does nothing if the host is not MainActivity.
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goHome()
        }
    }

    private fun setupSettingItems() {
        // 网络配置
        configureItem(
            binding.itemNetwork,
            MainActivity.SCREEN_NETWORK,
            getString(R.string.settings_network),
            getString(R.string.settings_network_desc),
            R.drawable.ic_network,
            R.drawable.bg_setting_icon_network,
            value = if (FaceTerminalApp.instance.getEthernetIp() != "0.0.0.0") {
                "已连接 · ${FaceTerminalApp.instance.getEthernetIp()}"
            } else null
        )
        // Must run after configureItem, which sets a listener that navigates to SCREEN_NETWORK.
        // This call replaces that listener, so a tap opens the system network settings instead.
        binding.itemNetwork.root.setOnClickListener {
            (activity as? MainActivity)?.openSystemNetworkSettings()
        }

        // 时间设置
        configureItem(
            binding.itemTime,
            MainActivity.SCREEN_TIME,
            getString(R.string.settings_time),
            getString(R.string.settings_time_desc),
            R.drawable.ic_time,
            R.drawable.bg_setting_icon_time
        )
        // Replaces the navigate-to-SCREEN_TIME listener set just above with the system time
        // settings.
        binding.itemTime.root.setOnClickListener {
            (activity as? MainActivity)?.openSystemTimeSettings()
        }

        // 自检测试
        configureItem(
            binding.itemSelftest,
            MainActivity.SCREEN_SELFTEST,
            getString(R.string.settings_selftest),
            getString(R.string.settings_selftest_desc),
            R.drawable.ic_selftest,
            R.drawable.bg_setting_icon_selftest
        )

        // 应用启动
        configureItem(
            binding.itemAppLauncher,
            MainActivity.SCREEN_APP_LAUNCHER,
            getString(R.string.settings_app_launcher),
            getString(R.string.settings_app_launcher_desc),
            R.drawable.ic_apps,
            R.drawable.bg_setting_icon_apps
        )

        // 平台连接配置
        configureItem(
            binding.itemPlatformConnection,
            MainActivity.SCREEN_PLATFORM_CONNECTION,
            getString(R.string.settings_platform_connection),
            getString(R.string.settings_platform_connection_desc),
            R.drawable.ic_connection,
            R.drawable.bg_setting_icon_connection
        )

        // 清舟平台配置（仅清舟模式显示）
        if (ConnectorManager.isActive()) {
            // Visibility is decided once per view creation and is not refreshed if the connector
            // state changes while the screen is showing.
            binding.sectionQingzhou.visibility = View.VISIBLE
            configureItem(
                binding.itemQingzhouSettings,
                MainActivity.SCREEN_QINGZHOU_SETTINGS,
                getString(R.string.settings_qingzhou_title),
                getString(R.string.settings_qingzhou_desc),
                R.drawable.ic_platform,
                R.drawable.bg_setting_icon_platform
            )
        } else {
            binding.sectionQingzhou.visibility = View.GONE
        }

        // 版本信息
        binding.tvAppVersion.text = getString(R.string.settings_app_version,
            FaceTerminalApp.instance.getAppVersionName())
    }

    /**
     * Row fields and listener are set from the arguments. Screen is only used inside the click
     * listener.
     */
    private fun configureItem(
        itemBinding: ItemSettingBinding,
        screen: String,
        name: String,
        desc: String,
        iconRes: Int,
        iconBgRes: Int,
        value: String? = null
    ) {
        itemBinding.ivIcon.setImageResource(iconRes)
        itemBinding.iconContainer.background = ContextCompat.getDrawable(requireContext(), iconBgRes)
        itemBinding.tvName.text = name
        itemBinding.tvDesc.text = desc

        if (value != null) {
            itemBinding.tvValue.visibility = View.VISIBLE
            itemBinding.tvValue.text = value
        } else {
            // GONE rather than INVISIBLE, so a row without a value takes no space for it.
            itemBinding.tvValue.visibility = View.GONE
        }

        // Set last, so callers that want a different tap action must set their own listener after
        // this call.
        itemBinding.root.setOnClickListener {
            (activity as? MainActivity)?.navigateTo(screen)
        }
    }

    override fun onDestroyView() {
        // Dropping the binding releases the destroyed view hierarchy while the fragment instance
        // may live on.
        _binding = null
        super.onDestroyView()
    }
}
