/*
 * Lists the connectors registered with ConnectorManager as tappable cards, marks the one whose
 * type id matches the active id, and lets the user switch connectors on or off. Tapping an
 * inactive card opens a password dialog. The entered text is checked against the stored admin
 * credential on a worker thread, and only when the check passes is the connector activated and
 * configured. Tapping the active card asks for confirmation and then deactivates on a worker
 * thread. Results return to the main thread through one shared Handler, and every success rebuilds
 * the whole list.
 */
package com.dravadex.terminal.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.connector.Connector
import com.dravadex.terminal.connector.ConnectorConfig
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.databinding.FragmentPlatformConnectionBinding
import com.dravadex.terminal.databinding.ItemSettingBinding
import com.dravadex.terminal.webadmin.AdminPasswordHelper

/**
 * 平台连接管理页面
 *
 * 展示所有已注册的 Connector，支持激活/停用操作。
 * 激活时需要管理员密码验证。
 */
class PlatformConnectionFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView and null outside that window; callbacks
     * posted from worker threads check it before touching views.
     */
    private var _binding: FragmentPlatformConnectionBinding? = null
    /**
     * Throws if read while _binding is null, so it may be used only while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Main-looper handler that carries results from worker threads back to the UI; onDestroyView
     * clears its queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPlatformConnectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBackButton()
        // onResume rebuilds the list again, so the list is built twice when the page is first
        // shown.
        refreshConnectorList()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    /**
     * 刷新 Connector 列表展示。
     */
    private fun refreshConnectorList() {
        val container = binding.connectorList
        // Old cards are cleared first so that repeated refreshes do not stack duplicates.
        container.removeAllViews()

        val connectors = ConnectorManager.getRegisteredConnectors()
        // Read once per refresh and passed to every card, so all cards compare against the same
        // snapshot of the active id.
        val activeTypeId = ConnectorManager.getActiveTypeId()

        for (connector in connectors) {
            val card = createConnectorCard(connector, activeTypeId)
            container.addView(card)
        }

        // 如果没有注册的 Connector，显示提示
        if (connectors.isEmpty()) {
            // Shown only when nothing is registered, because in that case the loop above adds no
            // cards.
            val emptyText = TextView(requireContext()).apply {
                text = "暂无可用连接器"
                textSize = 14f
                setTextColor(
                    androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_muted)
                )
                gravity = android.view.Gravity.CENTER
                setPadding(0, 80, 0, 0)
            }
            container.addView(emptyText)
        }
    }

    /**
     * 创建 Connector 信息卡片。
     */
    private fun createConnectorCard(connector: Connector, activeTypeId: String): View {
        // An empty active id means nothing is active, so no card is marked active in that case.
        // For example, with an active id of "x", only the card whose type id is "x" is active.
        val isActive = activeTypeId.isNotEmpty() && connector.getTypeId() == activeTypeId

        // Inflated with the list as parent so it gets its layout params, but left unattached;
        // refreshConnectorList adds it.
        val cardView = layoutInflater.inflate(
            R.layout.item_setting, binding.connectorList, false
        )
        val cardBinding = ItemSettingBinding.bind(cardView)

        // 设置图标
        if (connector.getIcon() == "platform") {
            // Any icon value other than "platform" falls back to the connection icon and
            // background.
            cardBinding.ivIcon.setImageResource(R.drawable.ic_platform)
            cardBinding.iconContainer.setBackground(
                androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bg_setting_icon_platform)
            )
        } else {
            cardBinding.ivIcon.setImageResource(R.drawable.ic_connection)
            cardBinding.iconContainer.setBackground(
                androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bg_setting_icon_connection)
            )
        }

        // 设置名称和描述
        cardBinding.tvName.text = connector.getDisplayName()
        cardBinding.tvDesc.text = connector.getDescription()

        // 设置状态标签
        cardBinding.tvValue.visibility = View.VISIBLE
        // The label shows the state at refresh time and changes only when the list is rebuilt.
        if (isActive) {
            cardBinding.tvValue.text = getString(R.string.platform_status_active)
            cardBinding.tvValue.setTextColor(
                androidx.core.content.ContextCompat.getColor(requireContext(), R.color.accent_cyan)
            )
        } else {
            cardBinding.tvValue.text = getString(R.string.platform_status_inactive)
            cardBinding.tvValue.setTextColor(
                androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_muted)
            )
        }

        // 点击行为：激活或停用
        cardBinding.root.setOnClickListener {
            // isActive is captured when the card is built, so a tap acts on the state shown rather
            // than on a fresh lookup.
            if (isActive) {
                showDeactivateDialog(connector)
            } else {
                showPasswordDialog(connector)
            }
        }

        return cardView
    }

    /**
     * 显示密码验证对话框，用于激活 Connector。
     */
    private fun showPasswordDialog(connector: Connector) {
        val input = EditText(requireContext()).apply {
            // The password variation masks the typed characters.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "请输入管理员密码"
            setTextColor(Color.parseColor("#E8ECF4"))
            setHintTextColor(Color.parseColor("#556580"))
            setPadding(32, 16, 32, 16)
            setBackgroundColor(Color.parseColor("#0D1326"))
        }

        AlertDialog.Builder(requireContext())
            .setTitle("激活 ${connector.getDisplayName()}")
            .setMessage("输入管理员密码以激活连接器")
            .setView(input)
            .setPositiveButton("确认") { _, _ ->
                val password = input.text.toString()
                // The text is read only on confirm; cancelling runs no check.
                verifyAndActivate(connector, password)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 验证密码后激活 Connector。
     */
    private fun verifyAndActivate(connector: Connector, password: String) {
        // Empty input is rejected on the main thread before any worker thread starts.
        if (password.isEmpty()) {
            showToast("请输入密码")
            return
        }

        // 验证管理员密码
        Thread {
            // Runs the database read off the main thread. A wrong password only shows a toast and
            // leaves the connectors untouched.
            val isValid = verifyAdminPassword(password)
            if (!isValid) {
                handler.post {
                    showToast("密码错误")
                }
                return@Thread
            }

            // 密码验证通过，激活 Connector
            try {
                // The manager switches to this type id first and the connector is configured
                // second; an exception from either step lands in the catch below.
                ConnectorManager.activate(connector.getTypeId())
                // 使用空配置
                val config = ConnectorConfig(true, "", "", "")
                connector.configure(config)
                handler.post {
                    // The view may have been destroyed while the thread ran; without this check,
                    // binding would throw inside refreshConnectorList.
                    if (_binding == null) return@post
                    showToast("${connector.getDisplayName()} 已激活")
                    refreshConnectorList()
                }
            } catch (e: Exception) {
                Log.e("PlatformConnection", "Activation failed", e)
                handler.post {
                    // Failure toasts need no binding check because showToast itself returns when
                    // the fragment is not added.
                    showToast("激活失败: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * 显示停用确认对话框。
     */
    private fun showDeactivateDialog(connector: Connector) {
        AlertDialog.Builder(requireContext())
            .setTitle("停用 ${connector.getDisplayName()}")
            .setMessage(getString(R.string.platform_deactivate_confirm))
            .setPositiveButton(getString(R.string.platform_deactivate)) { _, _ ->
                Thread {
                    try {
                        // Called with no type id; the card's connector is used here only for the
                        // messages.
                        ConnectorManager.deactivate()
                        handler.post {
                            // Same guard as on the activation path, for a view destroyed mid-call.
                            if (_binding == null) return@post
                            showToast("${connector.getDisplayName()} 已停用")
                            refreshConnectorList()
                        }
                    } catch (e: Exception) {
                        Log.e("PlatformConnection", "Deactivation failed", e)
                        handler.post {
                            showToast("停用失败: ${e.message}")
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 验证管理员密码。
     *
     * 支持明文匹配和 AdminPasswordHelper 校验。
     * 从 SystemConfigEntity 读取存储的密码。
     */
    private fun verifyAdminPassword(password: String): Boolean {
        try {
            // requireContext throws once the fragment is detached, and the catch below turns that
            // into a false result.
            val db = AppDatabase.getInstance(requireContext())
            // The stored credential is looked up by key in the system config table.
            val config = db.systemConfigDao().getByKey("system.admin_password_hash")
            val storedHash = config?.configValue ?: "admin123"

            // 明文存储值的匹配；哈希值本身不算密码
            if (!AdminPasswordHelper.isHashFormat(storedHash) && password == storedHash) return true

            // 验证加密密码
            return AdminPasswordHelper.verify(password, storedHash)
        } catch (e: Exception) {
            // Errors are logged and reported as a failed check instead of escaping into the worker
            // thread.
            Log.e("PlatformConnection", "Password verification failed", e)
            return false
        }
    }

    private fun showToast(message: String) {
        // A result posted after the page was left has no context to show it in.
        if (!isAdded) return
        // Runs on the main thread because every caller reaches it through the handler or a UI
        // callback.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume makes state that changed elsewhere appear when the user
        // returns.
        refreshConnectorList()
    }

    override fun onDestroyView() {
        // Pending callbacks are dropped before the binding is nulled, so queued results never run
        // against a destroyed view. Results posted later by threads still running rely on the null
        // and isAdded checks instead.
        handler.removeCallbacksAndMessages(null)
        _binding = null
        super.onDestroyView()
    }
}
