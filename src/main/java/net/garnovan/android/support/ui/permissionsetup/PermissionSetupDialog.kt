/*
 * Shows permission setup items in a dialog, tracks which are granted and requests the missing
 * ones. setItems must run before the view is created, or onCreateView dismisses at once. initUI
 * installs the adapter, registers three result launchers and runs the first check. onResume checks
 * again, so state changed in system settings is picked up. checkItems refreshes each item's grant
 * flag and splits the ungranted items into required and optional lists. The required permission
 * names are what the request button asks for in one batch. When nothing required is missing and
 * the dialog is dismissable, it closes and posts true to the view model shared with the activity.
 */
package net.garnovan.android.support.ui.permissionsetup

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import databinding.PermissionSetupBinding
import app.dialog.BaseDialogFragment
import permissions.PermissionSetupAdapter
import permissions.PermissionSetupItem
import permissions.PermissionSetupViewModel
import net.garnovan.android.sshserver.R
import app.util.AndroidVersion

class PermissionSetupDialog : BaseDialogFragment() {

    /**
     * Set only through setItems; whether it is initialized decides if onCreateView builds the UI
     * at all.
     */
    private lateinit var items : List<PermissionSetupItem>
    /**
     * Non-null from onCreateView onward; requireBinding and every binding!! use depend on that.
     */
    private var binding : PermissionSetupBinding? = null

    private lateinit var requestMultiplePermsLauncher : ActivityResultLauncher<Array<String>>
    private lateinit var requestSinglePermLauncher : ActivityResultLauncher<String>

    /**
     * Permission of the pending single-permission request; the single launcher's callback reads it
     * to find the item to refresh, then clears it.
     */
    private var deniedPermission: String? = null
    private lateinit var requestIntentActionLauncher : ActivityResultLauncher<Intent>
    /**
     * Action of the pending settings-screen launch, or the fallback action if the first one had no
     * activity; the callback matches items by intentAction with it.
     */
    private var currentRequestingIntentAction: String? = null

    /**
     * When false, finishWithResult never closes the dialog, and a close button replaces the
     * request button.
     */
    private var isDismissable: Boolean = true

    // 与 Activity 共享的 ViewModel.
    private val viewModelLazy = createViewModelLazy(PermissionSetupViewModel::class, ViewModelStoreProvider(this), CreationExtrasProvider(null,  this), ViewModelFactoryProvider(this))

    /**
     * Throws NullPointerException if called before onCreateView has inflated the binding.
     */
    private fun requireBinding(): PermissionSetupBinding {
        return binding!!
    }

    /**
     * Resolved through the activity's store and factory, so this is the same instance the activity
     * observes.
     */
    private fun viewModel(): PermissionSetupViewModel {
        return viewModelLazy.value
    }

    /**
     * Names of the required, still ungranted permissions from the latest checkPermissions; the
     * request button sends exactly this array.
     */
    private val requestedPermissions: ArrayList<String> = arrayListOf()

    /**
     * Example: A required and denied, B optional and denied gives [A]; once A is granted the list
     * is empty and the dialog finishes.
     */
    private fun checkPermissions() {
        // Cleared first so the list holds only the current check's results, not names left over
        // from earlier checks.
        requestedPermissions.clear()
        // 确认权限.
        checkItems(requireContext(), callback = { required ->
            // 如果所有权限全部已授权, 则完成.
            requestedPermissions.addAll(required.map { it.permission })
            if (requestedPermissions.isEmpty()) {
                // Finishes as soon as no required item is left ungranted.
                finishWithResult()
            }
        }, optionalCallback = EmptyItemsCallback)
    }

    /**
     * The two special permissions are checked with their own platform calls, since
     * checkSelfPermission does not report them; below API 30 or 31 those names fall through to
     * checkSelfPermission.
     */
    private fun updateGrantState(context: Context, item: PermissionSetupItem) {
        if ((AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) && (item.permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            // 全面访问权限检查.
            item.setGranted(Environment.isExternalStorageManager())
        } else if ((AndroidVersion.isAtLeast(31)) && (item.permission == "android.permission.MANAGE_MEDIA")) {
            // MANAGE_MEDIA 仅在 Android 12(31) 及以上支持.
            item.setGranted(MediaStore.canManageMedia(context))
        } else {
            item.setGranted(ContextCompat.checkSelfPermission(context, item.permission) == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Mutates each item's grant flag in place; granted items land in neither list, and the
     * optional list never affects finishing.
     */
    fun checkItems(context: Context,
                   callback: (List<PermissionSetupItem>) -> Unit, optionalCallback: (List<PermissionSetupItem>) -> Unit) {
        val optional = ArrayList<PermissionSetupItem>()
        val required = ArrayList<PermissionSetupItem>()
        items.forEach { item ->
            updateGrantState(context, item)
            // 判断是否已授权.
            if (!item.isGranted()) {
                if (item.isOptional()) {
                    optional.add(item)
                } else {
                    required.add(item)
                }
            }
        }
        // callback always runs before optionalCallback and receives the required list.
        callback(required)
        optionalCallback(optional)
    }

    /**
     * A row click passes force=false, so tapping an optional item requests nothing.
     */
    private fun initUI() {
        binding!!.recyclerView.layoutManager = PermissionSetupLayoutManager(requireContext())
        binding!!.recyclerView.adapter = PermissionSetupAdapter(requireContext(), items,
            { _, item -> requestPermission(item, false) })
        // 注册授权结果监听.
        registerLaunchers()
    }

    /**
     * The dialog is dismissed before true is posted; when not dismissable, nothing is posted.
     */
    private fun finishWithResult() {

        if (isDismissable) {
            dismiss()
            viewModel().resultLiveData().value = true
        }

    }

    /**
     * Already granted items are skipped, and optional items are requested only when force is true.
     * Items with an intentAction open a settings screen with a package: data URI; the rest go
     * through the single-permission launcher.
     */
    private fun requestPermission(item: PermissionSetupItem, force: Boolean) {

        if (item.isGranted()) {
            return
        }

        if (!item.isOptional() || force) {

            if (item.intentAction != null) {
                try {
                    // Stored before launching so the result callback knows which item to re-check.
                    currentRequestingIntentAction = item.intentAction
                    val intent = Intent(item.intentAction)
                    if (item.packageName != null) {
                        intent.data = Uri.parse("package:" + item.packageName)
                    }

                    requestIntentActionLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    // Reached when no activity handles the primary action; the fallback action is
                    // tried, and nothing further happens if that also fails.
                    try {
                        // 尝试备用action.
                        currentRequestingIntentAction = item.fallbackIntentAction
                        val intent = Intent(item.fallbackIntentAction)
                        if (item.packageName != null) {
                            intent.data = Uri.parse("package:" + item.packageName)
                        }

                        requestIntentActionLauncher.launch(intent)
                    } catch (e: Exception) { }
                }
            }
            else {
                // Remembered so the result callback can find and re-check this item.
                deniedPermission = item.permission
                requestSinglePermLauncher.launch(item.permission)
            }

        }
    }

    /**
     * Also wires both buttons and ends with the first permission check and a full redraw.
     */
    private fun registerLaunchers() {

        // Example: {CAMERA=true, RECORD_AUDIO=false} marks CAMERA granted and RECORD_AUDIO denied.
        // If the system would show a rationale, the user can simply retry; otherwise a dialog
        // offers to open settings.
        requestMultiplePermsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            // 判断是否需要准备系统设置界面.
            var deniedPermission: String? = null
            result.forEach { entry ->
                val value = entry.value
                val item = items.firstOrNull { it.permission == entry.key }
                item?.setGranted(value)
                if (!value) {
                    deniedPermission = entry.key
                }
            }
            refreshAdapter()

            // No denial in this batch means every requested permission was granted, so the dialog
            // can finish.
            if (deniedPermission == null) {
                finishWithResult()
                return@registerForActivityResult
            }
            else {
                // 判断是否能再次请求.
                val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), deniedPermission!!)
                if (shouldShow) {
                    return@registerForActivityResult
                }
            }

            // Uses the item whose permission was the last denied entry for the message and the
            // settings targets.
            items.first { it.permission == deniedPermission }.let { item ->
                val builder = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(item.message)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        val intents = ArrayList<Intent>()
                        // Candidates in order: the item's action, its fallback, this app's details
                        // page, then general settings; the first that resolves is started.
                        listOf(item.intentAction, item.fallbackIntentAction).forEach {
                            val intent = Intent(it)
                            if (item.packageName != null) {
                                intent.data = Uri.fromParts("package", item.packageName, null)
                            }
                            intents.add(intent)
                        }
                        val intent4 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent4.data = Uri.fromParts("package", requireContext().packageName, null)
                        intents.add(intent4)
                        intents.add(Intent(Settings.ACTION_SETTINGS))
                        run findIntent@ {
                            intents.forEach {
                                if (it.resolveActivity(requireContext().packageManager) != null) {
                                    // 打开设置界面.
                                    startActivity(it)
                                    return@findIntent
                                }
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                builder.show()
            }

        }

        // The granted flag in the result is not read; the item's state is read again through
        // updateGrantState, and only that row is redrawn.
        requestSinglePermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->

            if (deniedPermission != null) {
                val permission = deniedPermission!!
                this.deniedPermission = null

                items.firstOrNull { it.permission == permission }?.let {
                    updateGrantState(requireContext(), it)
                    android.util.Log.d("PermissionSetup", "+++ onResult, item=${it.permission}, granted=${it.isGranted()}")
                    binding!!.recyclerView.adapter?.notifyItemChanged(items.indexOf(it))
                }

                return@registerForActivityResult
            }

        }

        // Same re-check as above, but keyed by the intent action stored before the settings screen
        // was launched.
        requestIntentActionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = currentRequestingIntentAction
            android.util.Log.d("PermissionSetup", "+++ onResult, currentRequestingIntentAction=${currentRequestingIntentAction}")
            if (action != null) {
                currentRequestingIntentAction = null

                items.firstOrNull { it.intentAction == action }?.let {
                    updateGrantState(requireContext(), it)
                    android.util.Log.d("PermissionSetup", "+++ onResult, item=${it.permission}, granted=${it.isGranted()}")
                    binding!!.recyclerView.adapter?.notifyItemChanged(items.indexOf(it))
                }

                return@registerForActivityResult
            }
        }

        // 注册请求授权按钮.
        binding!!.requestButton.setOnClickListener {

            // On API 30+, an ungranted MANAGE_EXTERNAL_STORAGE item has to be requested through
            // its settings screen with force=true; in that case the batch request is not sent on
            // this click.
            val shouldGrantPermissions = items.filter { it.permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE && (AndroidVersion.isAtLeast(Build.VERSION_CODES.R)) && (!Environment.isExternalStorageManager()) }
            if (shouldGrantPermissions.isNotEmpty()) {
                // 全面访问权限单独请求.
                shouldGrantPermissions.forEach { requestPermission(it, true) }
            } else {
                requestMultiplePermsLauncher.launch(
                    requestedPermissions.toTypedArray()
                )
            }

        }

        // Non-dismissable setups can only be left through the close button.
        if (!isDismissable) {
            binding!!.closeButton.visibility = View.VISIBLE
            binding!!.requestButton.visibility = View.GONE
        }

        binding!!.closeButton.setOnClickListener {
            dismiss()
        }

        // Fills requestedPermissions before the button can be used, and may finish at once if
        // nothing required is missing.
        checkPermissions()
        refreshAdapter()

    }

    /**
     * Redraws every row, since a batch result can change several grant flags at once.
     */
    private fun refreshAdapter() {
        binding!!.recyclerView.adapter?.notifyItemRangeChanged(0, items.size)
    }

    /**
     * Must be called before the dialog's view is created; these values are held only in fields of
     * this instance.
     */
    fun setItems(items: List<PermissionSetupItem>, isDismissable: Boolean) {
        this.items = items
        this.isDismissable = isDismissable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PermissionSetupBinding.inflate(inflater, container, false)
        // Without items there is nothing to show, for example on an instance where setItems was
        // never called.
        if (!::items.isInitialized) {
            dismissAllowingStateLoss()
        }
        else {
            initUI()
        }
        return requireBinding().root
    }

    /**
     * Re-checks on every resume, so returning from a permission prompt or settings screen can
     * finish the dialog.
     */
    override fun onResume() {
        super.onResume()
        if (::items.isInitialized) {
            // 再次确认权限.
            // 返回后重新检查权限.
            checkPermissions()
        }
    }

    companion object {

    }

}
