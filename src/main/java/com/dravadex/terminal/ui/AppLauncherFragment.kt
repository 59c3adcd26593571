/*
 * Lists every other installed app that has a launcher activity and opens the one the user taps.
 * loadApps queries the package manager for MAIN/LAUNCHER activities and reduces them to unique
 * package names, leaving out this app. It sorts them by lowercase label and inflates one row per
 * package into a plain container. Tapping a row asks the activity to show the system bars and
 * starts that package's launch intent, showing a toast if the launch fails.
 */
package com.dravadex.terminal.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dravadex.terminal.BuildConfig
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.databinding.FragmentAppLauncherBinding
import com.dravadex.terminal.databinding.ItemAppLauncherBinding

class AppLauncherFragment : Fragment() {

    private var _binding: FragmentAppLauncherBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAppLauncherBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        loadApps()
    }

    private fun setupBackButton() {
        binding.btnBack.setOnClickListener {
            (activity as? MainActivity)?.goBack()
        }
    }

    private fun loadApps() {
        val pm = requireContext().packageManager

        val mainIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        val resolveInfos = pm.queryIntentActivities(mainIntent, 0)
        // The filter below uses this set to keep only the first occurrence of a package that has
        // several launcher activities, because add returns false for repeats.
        val seen = mutableSetOf<String>()

        val apps = resolveInfos
            .mapNotNull { it.activityInfo.packageName }
            .filter { it != BuildConfig.APPLICATION_ID }
            .filter { seen.add(it) }
            .sortedBy {
                // The sort key is the lowercase label, so ordering ignores case. A package that
                // has disappeared since the query sorts by its package name instead.
                try {
                    pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString().lowercase()
                } catch (e: PackageManager.NameNotFoundException) {
                    it.lowercase()
                }
            }

        val container = binding.appListContainer
        val inflater = LayoutInflater.from(requireContext())

        // Rows are added in sorted order with no recycling, so every app's row and icon are
        // created at once.
        for (pkg in apps) {
            try {
                // Label and icon are looked up again here. A package that is gone since sorting
                // throws NameNotFoundException and gets no row.
                val appInfo = pm.getApplicationInfo(pkg, 0)
                val label = pm.getApplicationLabel(appInfo).toString()
                val icon = pm.getApplicationIcon(pkg)

                val itemBinding = ItemAppLauncherBinding.inflate(
                    inflater, container, false
                )
                itemBinding.ivAppIcon.setImageDrawable(icon)
                itemBinding.tvAppName.text = label
                itemBinding.tvAppPackage.text = pkg

                itemBinding.root.setOnClickListener {
                    // The launch intent is resolved on tap, not at load time, so a package that
                    // has none by then does nothing.
                    val launchIntent = pm.getLaunchIntentForPackage(pkg)
                    if (launchIntent != null) {
                        // System bars are re-enabled before the other app covers this screen. A
                        // failed launch shows a toast with the app's label.
                        try {
                            (activity as? MainActivity)?.enableSystemBars()
                            startActivity(launchIntent)
                        } catch (e: Exception) {
                            Toast.makeText(requireContext(), "无法启动 $label", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                container.addView(itemBinding.root)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            }
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
