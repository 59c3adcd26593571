/*
 * Settings screen for the active Qingzhou connector. It reads the connector's saved configuration
 * and status, fills the form, and lets the user save the configuration, test a server URL and load
 * the school's location list. Each connector or network call runs on a new Thread. Results come
 * back through a main-looper handler, and the posted blocks check _binding before touching views.
 * The location spinner is backed by two parallel lists, locationIds and locationNames, and
 * saveConfig uses the spinner position as an index into locationIds. refreshStatus runs after view
 * creation, on every resume and after a successful save.
 */
package com.dravadex.terminal.ui

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.databinding.FragmentQingzhouSettingsBinding
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.qingzhou.sync.QingzhouHttpClient
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QingzhouSettingsFragment : Fragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView. The binding getter throws outside that
     * window, so work posted from background threads checks _binding instead of calling binding.
     */
    private var _binding: FragmentQingzhouSettingsBinding? = null
    private val binding get() = _binding!!

    /**
     * Bound to the main looper, so posted blocks run on the UI thread. onDestroyView empties its
     * queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Entry i of locationIds and entry i of locationNames describe the same location. Every update
     * clears or appends both lists together so that indexes stay aligned.
     */
    private val locationIds = mutableListOf<String>()
    private val locationNames = mutableListOf<String>()
    /**
     * Null until setupLocationSpinner runs. Kept so the refresh and fetch paths can call
     * notifyDataSetChanged after editing locationNames.
     */
    private var locationAdapter: ArrayAdapter<String>? = null

    // 预设URL常量
    companion object {
        /**
         * refreshStatus maps a saved URL that exactly equals one of these presets to its spinner
         * entry. Any other URL, even one differing only by a trailing character, is shown as the
         * custom entry.
         */
        private const val API3_URL = "http://api.qingzhou.link/api3"
        private const val API4_URL = "http://api.qingzhou.link/api4"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentQingzhouSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapters and listeners are set before refreshStatus, so its posted block finds them
        // in place. onResume also calls refreshStatus, so the first display reads the status
        // twice.
        setupServerPresetSpinner()
        setupLocationSpinner()
        setupBackButton()
        setupButtons()
        refreshStatus()
    }

    /**
     * The entry order is fixed. Positions 0, 1 and 2 are hard-coded both in the listener below and
     * in refreshStatus, so reordering the list would break both places.
     */
    private fun setupServerPresetSpinner() {
        // 创建自定义Adapter让spinner文字显示白色
        val adapter = object : ArrayAdapter<String>(
            requireContext(), android.R.layout.simple_spinner_item,
            listOf("API3", "API4", "自定义")
        ) {
            // Styling is applied on every call because the spinner recycles views. getView styles
            // the collapsed spinner and getDropDownView styles the rows of the open list.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as? TextView)?.apply {
                    setTextColor(0xFFE8ECF4.toInt())
                    setBackgroundColor(0xFF0D1326.toInt())
                }
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as? TextView)?.apply {
                    setTextColor(0xFFE8ECF4.toInt())
                    setBackgroundColor(0xFF0D1326.toInt())
                    setPadding(16, 12, 16, 12)
                    textSize = 14f
                }
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spServerPreset.adapter = adapter

        binding.spServerPreset.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // For the two presets, refreshStatus does not write the URL field itself; the field is
            // filled here when its setSelection call selects the entry. Picking a preset
            // overwrites whatever the user typed.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Choosing the custom entry clears a preset URL so a URL can be typed in; a saved
                // custom URL shown by refreshStatus stays.
                when (pos) {
                    0 -> binding.etServerUrl.setText(API3_URL)
                    1 -> binding.etServerUrl.setText(API4_URL)
                    2 -> if (binding.etServerUrl.text.toString() in listOf(API3_URL, API4_URL)) binding.etServerUrl.setText("")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupLocationSpinner() {
        // ArrayAdapter keeps the locationNames list itself as its data. Because of that, editing
        // locationNames and then calling notifyDataSetChanged is enough to refresh the spinner.
        val adapter = object : ArrayAdapter<String>(
            requireContext(), android.R.layout.simple_spinner_item, locationNames
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as? TextView)?.apply {
                    setTextColor(0xFFE8ECF4.toInt())
                    setBackgroundColor(0xFF0D1326.toInt())
                }
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as? TextView)?.apply {
                    setTextColor(0xFFE8ECF4.toInt())
                    setBackgroundColor(0xFF0D1326.toInt())
                    setPadding(16, 12, 16, 12)
                    textSize = 14f
                }
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spLocation.adapter = adapter
        locationAdapter = adapter
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    private fun setupButtons() {
        binding.btnSaveConfig.setOnClickListener { saveConfig() }
        binding.btnTestConnection.setOnClickListener { testConnection() }
        binding.btnFetchLocations.setOnClickListener { fetchLocations() }
    }

    private fun getQingzhouConnector(): QingzhouConnector? {
        // Returns null when no connector is active or when the active one is not a
        // QingzhouConnector. Every caller handles that case before using the result.
        return ConnectorManager.getActive() as? QingzhouConnector
    }

    /**
     * Connector properties are read off the main thread, because the saved URL comes from a Room
     * table that cannot be read on the main thread. All view updates happen in one posted block.
     */
    private fun refreshStatus() {
        Thread {
            val connector = getQingzhouConnector()
            if (connector == null) {
                // Without a connector, only the dialog is shown and the form stays as it is.
                handler.post { showDialog("轻舟平台未激活") }
                return@Thread
            }

            val schoolName = connector.schoolName
            val deviceId = connector.deviceId
            val lastSync = connector.lastSyncTime
            val isReady = connector.isReady()
            val serverUrl = connector.serverUrl
            val schoolId = connector.schoolId
            val locationId = connector.locationId
            val syncInterval = connector.syncIntervalMinutes

            handler.post {
                if (_binding == null) return@post
                binding.tvSchoolName.text = if (schoolName.isNotEmpty()) schoolName else "--"
                // 清理 deviceId 后展示
                val sanitizedId = connector.sanitizeDeviceId(deviceId)
                binding.tvDeviceId.text = if (sanitizedId.isNotEmpty()) sanitizedId else "--"

                // Date takes epoch milliseconds. A value of zero or below shows the never-synced
                // text. For example, a fresh connector with lastSync 0 shows that text instead of
                // a 1970 timestamp.
                if (lastSync > 0) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    binding.tvLastSync.text = sdf.format(Date(lastSync))
                } else {
                    binding.tvLastSync.text = getString(R.string.qingzhou_never_synced)
                }

                if (isReady) {
                    binding.tvStatus.text = getString(R.string.qingzhou_status_ready)
                    binding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
                } else {
                    binding.tvStatus.text = getString(R.string.qingzhou_status_not_ready)
                    binding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_amber))
                }

                // 回显配置
                val presetPos = when (serverUrl) {
                    API3_URL -> 0
                    API4_URL -> 1
                    else -> 2
                }
                binding.spServerPreset.setSelection(presetPos)
                if (presetPos == 2) {
                    binding.etServerUrl.setText(serverUrl)
                }
                binding.etSchoolId.setText(schoolId)
                binding.etSyncInterval.setText(syncInterval.toString())

                // 如果有保存的locationId但列表为空，尝试自动获取位置列表
                if (locationIds.isEmpty() && locationId.isNotEmpty()) {
                    locationIds.add(locationId)
                    locationNames.add("位置($locationId)")
                    locationAdapter?.notifyDataSetChanged()

                    // 补充：尝试从服务器获取完整位置列表
                    if (schoolId.isNotEmpty()) {
                        autoFetchLocations(schoolId, serverUrl, connector)
                    }
                }

                // 选中当前保存的位置
                val idx = locationIds.indexOf(locationId)
                if (idx >= 0) {
                    binding.spLocation.setSelection(idx)
                }
            }
        }.start()
    }

    /**
     * Input is validated and the spinner selection is read on the main thread. The connector
     * writes, device registration and start-up then run on a worker thread.
     */
    private fun saveConfig() {
        val connector = getQingzhouConnector()
        if (connector == null) {
            showDialog("轻舟平台未激活")
            return
        }

        val serverUrl = binding.etServerUrl.text.toString().trim()
        val schoolId = binding.etSchoolId.text.toString().trim()
        val syncIntervalStr = binding.etSyncInterval.text.toString().trim()

        if (serverUrl.isEmpty()) {
            showDialog("请输入服务器地址")
            return
        }
        if (schoolId.isEmpty()) {
            showDialog("请输入学校ID")
            return
        }

        // An empty spinner reports -1 here, so saving with no location list stores an empty
        // location id.
        val selectedIdx = binding.spLocation.selectedItemPosition
        val locationId = if (selectedIdx >= 0 && selectedIdx < locationIds.size) {
            locationIds[selectedIdx]
        } else ""

        Thread {
            try {
                // 先更新本地配置（serverUrl, schoolId, locationId, syncInterval）
                connector.serverUrl = serverUrl
                connector.schoolId = schoolId
                connector.locationId = locationId
                // A non-numeric value, or one of zero or below (for example "abc" or "0"), leaves
                // the stored interval unchanged. A value such as "15" replaces it.
                val interval = syncIntervalStr.toIntOrNull()
                if (interval != null && interval > 0) {
                    connector.syncIntervalMinutes = interval
                }

                // 只有清理后的 platformDeviceId 非空时才启动
                val platformDeviceId = connector.sanitizeDeviceId(connector.deviceId)
                if (platformDeviceId.isNotEmpty()) {
                    connector.configureAndStart(schoolId, platformDeviceId)
                } else {
                    // 尚无合法的平台 deviceId，依赖 saveDeviceToPlatform
                    Log.w("QingzhouSettings", "No valid platform deviceId yet; will rely on saveDeviceToPlatform")
                }

                // 上报设备信息到轻舟平台
                connector.saveDeviceToPlatform()

                // 上报后 deviceId 可能已更新，用最新的 deviceId 再次启动
                val refreshedId = connector.sanitizeDeviceId(connector.deviceId)
                if (refreshedId.isNotEmpty() && schoolId.isNotEmpty()) {
                    connector.configureAndStart(schoolId, refreshedId)
                }

                handler.post {
                    if (_binding == null) return@post
                    showDialog("配置已保存")
                    // Re-reads the connector so the form shows what was actually stored.
                    refreshStatus()
                }
            } catch (e: Exception) {
                Log.e("QingzhouSettings", "Save config failed", e)
                // This post does not check _binding, but showDialog does that check itself.
                handler.post { showDialog("保存失败: ${e.message}") }
            }
        }.start()
    }

    /**
     * Tests the URL currently in the field, not the saved one, and does not change the saved
     * configuration.
     */
    private fun testConnection() {
        val serverUrl = binding.etServerUrl.text.toString().trim()
        if (serverUrl.isEmpty()) {
            showDialog("请输入服务器地址")
            return
        }

        val connector = getQingzhouConnector()

        Thread {
            try {
                // The string returned by the connector is shown as it is. With no active
                // connector, the fixed inactive message is shown instead.
                val result = connector?.testConnection(serverUrl) ?: "连接器未激活"
                handler.post { showDialog(result) }
            } catch (e: Exception) {
                Log.e("QingzhouSettings", "Test connection failed", e)
                handler.post { showDialog("测试连接失败: ${e.message}") }
            }
        }.start()
    }

    private fun fetchLocations() {
        val schoolIdStr = binding.etSchoolId.text.toString().trim()
        if (schoolIdStr.isEmpty()) {
            showDialog("请输入学校ID")
            return
        }

        // The school id must parse as an Int. For example, "12a" stops here with the invalid-id
        // dialog.
        val schoolId = schoolIdStr.toIntOrNull()
        if (schoolId == null) {
            showDialog("无效的学校ID")
            return
        }

        val connector = getQingzhouConnector()
        if (connector == null) {
            showDialog("轻舟平台未激活")
            return
        }

        // 取输入框中的 URL，如果为空则用已保存的
        val inputUrl = binding.etServerUrl.text.toString().trim()
        Thread {
            try {
                // An empty field falls back to the saved URL, so the list can be fetched without
                // retyping it. Read here: the saved URL comes from the config table, which Room
                // refuses on the main thread.
                val serverUrl = if (inputUrl.isNotEmpty()) inputUrl else connector.serverUrl
                // 用临时 HTTP client 获取位置列表，不改动持久配置
                val mac = ConnectorManager.getDeviceMac()
                val deviceId = connector.deviceId
                // Uses a throwaway client, so fetching never changes the saved configuration. The
                // third argument is the connector's device id, or the MAC when the device id is
                // empty.
                val tempClient = QingzhouHttpClient(serverUrl, mac,
                    if (deviceId.isNotEmpty()) deviceId else mac)

                val response = tempClient.getLocations(schoolId)

                // On failure the server message is shown and the current location lists are left
                // unchanged.
                if (!response.isSuccess || response.data == null) {
                    handler.post {
                        showDialog("获取位置列表失败: ${response.msg}")
                    }
                    return@Thread
                }

                // 解析 data 中的位置列表
                val ids = mutableListOf<String>()
                val names = mutableListOf<String>()

                // Keys are tried in order: id, then locationCodeId, then the item's index for the
                // id; description, name, then locationName for the name. Example:
                // {"locationCodeId":5,"name":"A"} at index 0 gives id "5" and name "A". Both lists
                // are appended only after both values are read, so items parsed before an error
                // stay aligned. Data that is not an array yields zero locations.
                try {
                    val dataStr = response.data
                    val json = JsonParser.parseString(dataStr)
                    if (json.isJsonArray) {
                        val arr = json.asJsonArray
                        for (i in 0 until arr.size()) {
                            val item = arr[i].asJsonObject
                            val id = when {
                                item.has("id") -> item.get("id").asString
                                item.has("locationCodeId") -> item.get("locationCodeId").asString
                                else -> i.toString()
                            }
                            val name = when {
                                item.has("description") -> item.get("description").asString
                                item.has("name") -> item.get("name").asString
                                item.has("locationName") -> item.get("locationName").asString
                                else -> "位置${i + 1}"
                            }
                            ids.add(id)
                            names.add(name)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("QingzhouSettings", "Parse locations failed", e)
                }

                // 获取当前保存的 locationId（无论 UI 选中什么，都匹配已保存的值）
                val savedLocationId = connector.locationId

                handler.post {
                    if (_binding == null) return@post
                    // The fetched list fully replaces the old one, including any placeholder entry
                    // added by refreshStatus.
                    locationIds.clear()
                    locationNames.clear()
                    locationIds.addAll(ids)
                    locationNames.addAll(names)
                    locationAdapter?.notifyDataSetChanged()

                    // 选中已保存的位置
                    val savedIdx = locationIds.indexOf(savedLocationId)
                    if (savedIdx >= 0) {
                        binding.spLocation.setSelection(savedIdx)
                    }

                    showDialog("获取到 ${ids.size} 个位置")
                }

            } catch (e: Exception) {
                Log.e("QingzhouSettings", "Fetch locations failed", e)
                handler.post { showDialog("网络错误: ${e.message}") }
            }
        }.start()
    }

    /**
     * Repeats the fetchLocations parsing with the saved URL, but shows no dialog on any outcome.
     * It is only started from refreshStatus when the placeholder entry is added.
     */
    private fun autoFetchLocations(schoolId: String, serverUrl: String, connector: QingzhouConnector) {
        val schoolIdInt = schoolId.toIntOrNull() ?: return
        Thread {
            try {
                val mac = ConnectorManager.getDeviceMac()
                val deviceId = connector.deviceId
                val tempClient = QingzhouHttpClient(serverUrl, mac,
                    if (deviceId.isNotEmpty()) deviceId else mac)
                val response = tempClient.getLocations(schoolIdInt)

                if (!response.isSuccess || response.data == null) return@Thread

                val ids = mutableListOf<String>()
                val names = mutableListOf<String>()
                try {
                    val json = JsonParser.parseString(response.data)
                    if (json.isJsonArray) {
                        val arr = json.asJsonArray
                        for (i in 0 until arr.size()) {
                            val item = arr[i].asJsonObject
                            val id = when {
                                item.has("id") -> item.get("id").asString
                                item.has("locationCodeId") -> item.get("locationCodeId").asString
                                else -> i.toString()
                            }
                            val name = when {
                                item.has("description") -> item.get("description").asString
                                item.has("name") -> item.get("name").asString
                                item.has("locationName") -> item.get("locationName").asString
                                else -> "位置${i + 1}"
                            }
                            ids.add(id)
                            names.add(name)
                        }
                    }
                } catch (e: Exception) {
                    // 静默忽略解析错误，保留已解析的部分
                }

                // 即使列表为空也更新
                try {
                    val savedLocationId = connector.locationId
                    handler.post {
                        if (_binding == null) return@post
                        locationIds.clear()
                        locationNames.clear()
                        locationIds.addAll(ids)
                        locationNames.addAll(names)
                        locationAdapter?.notifyDataSetChanged()

                        val savedIdx = locationIds.indexOf(savedLocationId)
                        if (savedIdx >= 0) {
                            binding.spLocation.setSelection(savedIdx)
                        }
                    }
                } catch (e: Exception) {
                    // 静默忽略
                }
            } catch (e: Exception) {
                // silent
            }
        }.start()
    }

    /**
     * Every caller runs on the main thread, either from a click handler or from a handler post.
     */
    private fun showDialog(message: String) {
        // A result posted after the screen was left is dropped: requireContext would throw.
        if (_binding == null) return
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the status each time the screen returns to the foreground, so changes made
        // elsewhere are shown.
        refreshStatus()
    }

    override fun onDestroyView() {
        // Drops pending posts before the binding is nulled; posts made later by a running thread
        // check _binding themselves.
        handler.removeCallbacksAndMessages(null)
        _binding = null
        super.onDestroyView()
    }
}
