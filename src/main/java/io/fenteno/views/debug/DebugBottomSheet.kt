/*
 * Shows a bottom-sheet dialog fragment of debug details, built entirely in code without layout
 * XML. The host calls setup with a DebugData, the current debug flag and a callback before the
 * sheet creates its view. onCreateView then reads those fields to build a header, a scrollable
 * column of cards and a Close button. Cards are white rounded LinearLayouts from newDataCard,
 * filled with rows from dataEntry; each row may carry a copy-to-clipboard action from
 * getCopyAction or, for connections, an action that dismisses the sheet and runs the connection.
 * onCreateDialog and onStart make the sheet's container transparent, size it to 85% of the display
 * height and open it fully expanded.
 */
package io.fenteno.views.debug

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PreviewInfo
import io.fenteno.telemetry.TelemetryDebugPreferences
import io.fenteno.telemetry.TelemetryToggleState

/**
 * Bottom sheet displaying debug information about the current presentation and SDK state.
 */
class DebugBottomSheet : BottomSheetDialogFragment() {

    /**
     * Source for every card. It stays null until setup runs; while null, the preview and
     * connection cards are skipped and the general card shows only its title.
     */
    private var debugData: DebugData? = null
    /**
     * Receives the Debug Mode switch's new value. The sheet keeps no record of the change itself,
     * so anything done with it is up to the callback passed to setup.
     */
    private var onDebugModeChanged: ((Boolean) -> Unit)? = null
    /**
     * Initial checked state of the Debug Mode switch. It is true when setup is not called before
     * the view is built.
     */
    private var isDebugEnabled = true

    /**
     * Wraps the default BottomSheetDialog so that, once shown, its Material sheet container gets a
     * transparent background and the rounded top corners drawn by the root view in onCreateView
     * can show through.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).also {
            // The container is looked up only once the dialog is shown, and a missing container is
            // tolerated through the safe call.
            it.setOnShowListener { _ ->
                val bottomSheet = it.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Rebuilds the whole hierarchy in code on each call, reading debugData, isDebugEnabled and the
     * stored telemetry toggle at that moment. Later changes to those values appear only when the
     * view is built again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // All sizes go through dp, so at a density of 2.0 this padding is 64 pixels on each
            // side.
            setPadding(dp(32), dp(32), dp(32), dp(32))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            background = GradientDrawable().apply {
                // The radii come in pairs for top-left, top-right, bottom-right and bottom-left.
                // Only the two top corners are rounded, matching a sheet attached to the bottom of
                // the screen.
                cornerRadii = floatArrayOf(dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(), 0f, 0f, 0f, 0f)
                setColor(Color.parseColor("#F8FAFC"))
            }

            // Header widget
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dp(16)
                    }
                    addView(TextView(context).apply {
                        text = "🔍"
                        textSize = 24f
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            rightMargin = dp(12)
                        }
                    })
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(context).apply {
                            text = "Debug Information"
                            textSize = 18f
                            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                            setTextColor(Color.parseColor("#0F172A"))
                        })
                        addView(TextView(context).apply {
                            text = "Presentation Details"
                            textSize = 13f
                            setTextColor(Color.parseColor("#64748B"))
                        })
                    })
                }
            )

            // NestedScrollView
            addView(
                NestedScrollView(context).apply {
                    // Height 0 with weight 1 makes the scroll area take whatever height is left
                    // between the header and the Close button. The button stays in view however
                    // many cards there are.
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    isFillViewport = true
                    isVerticalScrollBarEnabled = false
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL

                            // Debug mode settings
                            addView(
                                LinearLayout(context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = android.view.Gravity.CENTER_VERTICAL
                                    setPadding(dp(20), dp(16), dp(20), dp(16))
                                    background = GradientDrawable().apply {
                                        cornerRadius = dp(16).toFloat()
                                        setColor(Color.WHITE)
                                        setStroke(dp(1), Color.parseColor("#E2E8F0"))
                                    }
                                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                        bottomMargin = dp(16)
                                    }
                                    // Label container
                                    addView(
                                        LinearLayout(context).apply {
                                            orientation = LinearLayout.VERTICAL
                                            // Zero width with weight 1 lets the label column take
                                            // the row's free width and pushes the switch to the
                                            // end of the row.
                                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                                            addView(TextView(context).apply {
                                                text = "Debug Mode"
                                                textSize = 14f
                                                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                                                setTextColor(Color.parseColor("#0F172A"))
                                            })
                                            addView(TextView(context).apply {
                                                text = "more information"
                                                textSize = 12f
                                                setTextColor(Color.parseColor("#64748B"))
                                                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                                                // Looks up this app's own PackageInfo, puts its
                                                // package name into the query string and opens the
                                                // address with ACTION_VIEW. The package name falls
                                                // back to an empty string when the lookup returns
                                                // null.
                                                setOnClickListener {
                                                    val packageManager = context.packageManager
                                                    val packageInfo: PackageInfo? = packageManager?.getPackageInfo(context.packageName, 0)
                                                    val packageName = packageInfo?.packageName ?: ""
                                                    val url = "https://shortlinks.example/su/XFB1PhiL?apid=$packageName&pn=ANDROID"
                                                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                                                        data = Uri.parse(url)
                                                    })
                                                }
                                            })
                                        }
                                    )
                                    // Switch
                                    addView(
                                        SwitchCompat(context).apply {
                                            // The checked state is set before the listener is
                                            // attached, so building the view does not call
                                            // onDebugModeChanged.
                                            isChecked = isDebugEnabled
                                            // The first state set matches checked and the empty
                                            // set matches every other state. Order matters here
                                            // because the first matching set wins.
                                            thumbTintList = android.content.res.ColorStateList(
                                                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                                                intArrayOf(Color.parseColor("#6668F3"), Color.WHITE)
                                            )
                                            trackTintList = android.content.res.ColorStateList(
                                                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                                                intArrayOf(Color.parseColor("#C7C8FA"), Color.parseColor("#E2E8F0"))
                                            )
                                            // Forwards each toggle to the callback from setup.
                                            // When no callback was given, a toggle changes only
                                            // the switch.
                                            setOnCheckedChangeListener { _, isChecked ->
                                                onDebugModeChanged?.invoke(isChecked)
                                            }
                                        }
                                    )
                                }
                            )

                            // Telemetry settings
                            addView(telemetrySettingsCard())

                            // Preview info cards
                            debugData?.presentation?.previewInfo?.let { previewInfo ->
                                addView(previewInfoCard(
                                    enabled = debugData?.presentation?.preview ?: false,
                                    previewInfo = previewInfo
                                ))
                            }

                            // All data in a single card
                            addView(infoDataCard())

                            // Add connection data card if connections exist
                            debugData?.presentation?.connections?.takeIf { it.isNotEmpty() }?.let {
                                // Reached only when connections is non-null and non-empty, so this
                                // path never adds an empty connection card.
                                addView(connectionDataCard())
                            }
                        }
                    )
                }
            )

            // Close button
            addView(
                Button(context).apply {
                    text = "Close"
                    textSize = 15f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    isAllCaps = false
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(16)
                    }
                    // Removing the state list animator keeps the 4dp elevation fixed instead of
                    // animating it on press.
                    stateListAnimator = null
                    elevation = dp(4).toFloat()
                    background = GradientDrawable().apply {
                        cornerRadius = dp(12).toFloat()
                        // The three colours are spread evenly from left to right across the
                        // button's width.
                        setColors(intArrayOf(
                            Color.parseColor("#6668F3"),
                            Color.parseColor("#F67171"),
                            Color.parseColor("#F9BD25")
                        ))
                        gradientType = GradientDrawable.LINEAR_GRADIENT
                        orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    }
                    setOnClickListener { dismiss() }
                }
            )
        }
    }

    /**
     * Runs on each start, once the dialog exists, to resize and expand the sheet's container. When
     * the dialog or its container is not found, the sheet keeps its default size and behaviour.
     */
    override fun onStart() {
        super.onStart()
        ((dialog as? BottomSheetDialog)?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? FrameLayout)?.let {
            val displayMetrics = DisplayMetrics()
            // API 30 and above read the real metrics of the fragment context's display. Older
            // versions use getMetrics on the activity's default display, which reports the app's
            // usable size rather than the real size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context?.display?.getRealMetrics(displayMetrics)
            } else {
                @Suppress("DEPRECATION")
                activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            }
            it.layoutParams = it.layoutParams.apply {
                // Worked case: a display 2400 pixels tall gives 2400 × 0.85 = 2040 pixels,
                // truncated by toInt.
                height = (displayMetrics.heightPixels * 0.85).toInt()
            }
            BottomSheetBehavior.from(it).apply {
                // With the state expanded and skipCollapsed set, the sheet opens fully, and
                // dragging it down hides it instead of stopping at a collapsed peek height.
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
    }

    /**
     * Builds one labelled row: an uppercase caption, the value in monospace, an optional 24dp
     * action icon on the right and, unless isLast, a 1dp divider below. isFirst drops the 12dp top
     * margin so the first row sits right under the card title. Callers set isFirst and isLast by
     * position so that dividers fall between rows.
     */
    private fun dataEntry(
        label: String,
        value: String?,
        isFirst: Boolean = false,
        isLast: Boolean = false,
        actionIcon: Int? = null,
        action: (() -> Unit)? = null
    ): LinearLayout {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = if (isFirst) 0 else dp(12)
            }
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Text container
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                            addView(TextView(context).apply {
                                // Case is changed only for display, so callers can pass readable
                                // labels and reuse the same string as the clipboard description.
                                text = label.uppercase()
                                textSize = 10f
                                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                                setTextColor(Color.parseColor("#AAAAAA"))
                                letterSpacing = 0.05f
                                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                    bottomMargin = dp(5)
                                }
                            })
                            addView(TextView(context).apply {
                                // A null value shows as N/A in red. An empty string is not null,
                                // so it shows as-is in grey; the red style marks only values that
                                // are missing.
                                text = value ?: "N/A"
                                textSize = 12f
                                val isError = value == null
                                setTextColor(
                                    if (isError) Color.RED else Color.parseColor("#555555")
                                )
                                typeface = Typeface.create("monospace", Typeface.BOLD)
                                setLineSpacing(dp(2).toFloat(), 1f)
                            })
                        }
                    )
                    // Action icon (conditionally visible)
                    addView(
                        AppCompatImageView(context).apply {
                            // Each caller in this class passes an icon together with every row
                            // that may have an action.
                            actionIcon?.let { setImageResource(it) }
                            setColorFilter(Color.parseColor("#AAAAAA"))
                            layoutParams = LinearLayout.LayoutParams(dp(24), dp(24))

                            // Visibility follows action, not actionIcon. A row whose getCopyAction
                            // returned null gets a GONE icon that takes no space, and the weighted
                            // text column fills the row.
                            if (action == null) {
                                visibility = View.GONE
                            } else {
                                visibility = View.VISIBLE
                                setOnClickListener {
                                    action()
                                }
                            }
                        }
                    )
                }
            )
            // Divider
            if (!isLast) {
                // The divider belongs to this row's container. Its 12dp top margin plus the next
                // row's 12dp top margin place the line midway between the two rows.
                addView(
                    View(context).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                            topMargin = dp(12)
                        }
                        setBackgroundColor(Color.parseColor("#F1F5F9"))
                    }
                )
            }
        }
    }

    /**
     * Builds the Preview Configuration card from the enabled flag and PreviewInfo. Rows are
     * collected as deferred builders in display order and turned into views only once the optional
     * rows are known. isLast for each row is worked out from which optional fields exist. A
     * warning box is appended after the rows when introOffer is true.
     */
    private fun previewInfoCard(enabled: Boolean, previewInfo: PreviewInfo): View {
        val context = requireContext()
        val clipboardIcon = R.drawable.ply_ic_clipboard
        return newDataCard().apply {
            // Card title
            addView(TextView(context).apply {
                text = "Preview Configuration"
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.parseColor("#0F172A"))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(12)
                }
            })
            // Build list of all entries to show, in display order
            val entries = mutableListOf<() -> View>()
            // Required fields
            entries.add {
                // This row is always added and flagged isFirst, so the card's rows start directly
                // under its title.
                dataEntry("Preview Enabled", enabled.toString(), isFirst = true, isLast = false, actionIcon = clipboardIcon, action = getCopyAction("Preview Enabled", enabled.toString()))
            }
            entries.add {
                dataEntry("Theme Mode", previewInfo.themeMode.name, isFirst = false, isLast = false, actionIcon = clipboardIcon, action = getCopyAction("Theme Mode", previewInfo.themeMode.name))
            }
            entries.add {
                // Intro Offer is marked last only when visibilityConditions is null or empty;
                // otherwise an Audiences or Attributes row is expected to follow it.
                dataEntry("Intro Offer Enabled", previewInfo.introOffer.toString(), isFirst = false, isLast = previewInfo.visibilityConditions.isNullOrEmpty(), actionIcon = clipboardIcon, action = getCopyAction("Intro Offer Enabled", previewInfo.introOffer.toString()))
            }
            // Optional fields
            previewInfo.visibilityConditions?.let { conditions ->
                val audiences = conditions["ply_audiences"]
                // Every key except the audiences key is treated as an attribute holding a list of
                // values.
                val attributes = conditions
                    .filterKeys { it != "ply_audiences" }

                // The Audiences row is added only for a non-empty list, one audience per line. It
                // closes the list when no attributes remain.
                audiences?.takeIf { it.isNotEmpty() }?.let {
                    val audiencesText = it.joinToString("\n")
                    entries.add {
                        dataEntry("Audiences", audiencesText, isFirst = false, isLast = attributes.isEmpty(), actionIcon = clipboardIcon, action = getCopyAction("Audiences", audiencesText))
                    }
                }

                if (attributes.isNotEmpty()) {
                    // Each attribute becomes one line made of its key, a colon and its values
                    // joined by commas. For example, key region with values north and south gives
                    // the line region: north, south.
                    val attributesText = attributes.entries.joinToString("\n") { "${it.key}: ${it.value.joinToString(", ")}" }
                    entries.add {
                        dataEntry("Attributes", attributesText, isFirst = false, isLast = true, actionIcon = clipboardIcon, action = getCopyAction("Attributes", attributesText))
                    }
                }
            }
            // Add all entries
            entries.forEach { addView(it()) }
            // Add warning if intro offer is enabled
            if (previewInfo.introOffer) {
                // The warning is added after every entry, so it sits at the bottom of the card,
                // 16dp below the last row.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(8).toFloat()
                        setColor(Color.parseColor("#FFFBEB")) // Light amber background
                        setStroke(dp(1), Color.parseColor("#F59E0B")) // Amber border
                    }
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(16)
                    }
                    addView(TextView(context).apply {
                        text = "⚠️"
                        textSize = 16f
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            rightMargin = dp(8)
                        }
                    })
                    addView(TextView(context).apply {
                        text = "Prices from Offer Tags may be inaccurate if your Google account isn’t eligible for intro offers"
                        textSize = 12f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setTextColor(Color.parseColor("#92400E")) // Dark amber text
                        setLineSpacing(dp(2).toFloat(), 1f)
                    })
                })
            }
        }
    }

    /**
     * Builds the telemetry card. Its switch shows the locally stored client toggle, falling back
     * as described below when nothing is stored. Each toggle stores ON or OFF and then calls
     * PLYManager.telemetryController.regateAsync.
     */
    private fun telemetrySettingsCard(): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(1), Color.parseColor("#E2E8F0"))
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(16)
            }

            // Label container
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                    addView(TextView(context).apply {
                        text = "Enable Telemetry"
                        textSize = 14f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(Color.parseColor("#0F172A"))
                    })
                    addView(TextView(context).apply {
                        text = "local opt-in/out, beats the backend mode"
                        textSize = 12f
                        setTextColor(Color.parseColor("#64748B"))
                    })
                }
            )

            // Switch
            val clientToggle = TelemetryDebugPreferences.clientToggleState(context)
            // UNSET falls back to Fenteno.isDebugMode(), so the switch shows the current debug
            // state without storing anything until the user toggles it.
            val checked = when (clientToggle) {
                TelemetryToggleState.ON -> true
                TelemetryToggleState.OFF -> false
                TelemetryToggleState.UNSET -> Fenteno.isDebugMode()
            }

            addView(
                SwitchCompat(context).apply {
                    // Set before the listener is attached, so showing the card stores nothing; an
                    // UNSET state stays unset until the user flips the switch.
                    isChecked = checked
                    thumbTintList = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Color.parseColor("#6668F3"), Color.WHITE)
                    )
                    trackTintList = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Color.parseColor("#C7C8FA"), Color.parseColor("#E2E8F0"))
                    )
                    // The preference is written before regateAsync is called. Once ON or OFF is
                    // stored, the switch no longer follows Fenteno.isDebugMode() on later builds.
                    setOnCheckedChangeListener { _, isChecked ->
                        TelemetryDebugPreferences.setClientToggleState(
                            context,
                            when (isChecked) {
                                true -> TelemetryToggleState.ON
                                false -> TelemetryToggleState.OFF
                            }
                        )
                        PLYManager.telemetryController.regateAsync()
                    }
                }
            )
        }
    }

    /**
     * Builds the General Information card. Without debugData it stops after the title. Otherwise
     * it adds rows in a fixed order, the SDK version with isFirst and Flow Step ID with isLast;
     * each nullable presentation field shows N/A without a copy icon when missing.
     */
    private fun infoDataCard(): View {
        val context = requireContext()
        val clipboardIcon = R.drawable.ply_ic_clipboard
        return newDataCard().apply {
            // Card title
            addView(TextView(context).apply {
                text = "General Information"
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.parseColor("#0F172A"))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(12)
                }
            })
            // return@apply leaves only the apply block, so the card is still returned, with its
            // title, and added by onCreateView.
            val content = debugData ?: return@apply
            val presentationData = content.presentation

            // SDK version
            addView(dataEntry("SDK Version", content.sdkVersion, isFirst = true, actionIcon = clipboardIcon, action = getCopyAction("SDK Version", content.sdkVersion)))

            // User ID
            addView(dataEntry("User ID", content.userId, actionIcon = clipboardIcon, action = getCopyAction("User ID", content.userId)))

            // Anonymous ID
            addView(dataEntry("Anonymous ID", content.anonymousId, actionIcon = clipboardIcon, action = getCopyAction("Anonymous ID", content.anonymousId)))

            // Screen ID (optional)
            addView(dataEntry("Screen ID", presentationData?.screenId, actionIcon = clipboardIcon, action = getCopyAction("Screen ID", presentationData?.screenId)))

            // Placement ID (optional)
            addView(dataEntry("Placement ID", presentationData?.placementId, actionIcon = clipboardIcon, action = getCopyAction("Placement ID", presentationData?.placementId)))

            // Content ID (optional)
            addView(dataEntry("Content ID", presentationData?.contentId, actionIcon = clipboardIcon, action = getCopyAction("Content ID", presentationData?.contentId)))

            // Campaign ID (optional)
            addView(dataEntry("Campaign ID", presentationData?.campaignId, actionIcon = clipboardIcon, action = getCopyAction("Campaign ID", presentationData?.campaignId)))

            // Audience ID (optional)
            addView(dataEntry("Audience ID", presentationData?.audienceId, actionIcon = clipboardIcon, action = getCopyAction("Audience ID", presentationData?.audienceId)))

            // A/B Test info (optional)
            addView(dataEntry("A/B Test ID", presentationData?.abTestId, actionIcon = clipboardIcon, action = getCopyAction("A/B Test ID", presentationData?.abTestId)))
            addView(dataEntry("A/B Test Variant ID", presentationData?.abTestVariantId, actionIcon = clipboardIcon, action = getCopyAction("A/B Test Variant ID", presentationData?.abTestVariantId)))

            // Flow ID (optional)
            addView(dataEntry("Flow ID", presentationData?.flow?.vendorId, actionIcon = clipboardIcon, action = getCopyAction("Flow ID", presentationData?.flow?.vendorId)))

            // Flow step ID (optional)
            addView(dataEntry("Flow Step ID", presentationData?.flow?.stepId, isLast = true, actionIcon = clipboardIcon, action = getCopyAction("Flow Step ID", presentationData?.flow?.stepId)))
        }
    }

    /**
     * Adds one row per connection, labelled with its zero-based index. For example, three
     * connections give Connection 0 to Connection 2, and only Connection 2 has no divider. The
     * play icon dismisses the sheet first, then passes the connection to the presentation's
     * execute, reading debugData again at tap time.
     */
    private fun connectionDataCard(): View {
        return newDataCard().apply {
            // Without connections the card stays empty; onCreateView does not call this in that
            // case.
            val connections = debugData?.presentation?.connections ?: return@apply
            // Iterate over connections to create a row for each one
            connections.forEachIndexed { index, connection ->
                addView(
                    dataEntry(
                        label = "Connection $index",
                        value = connection.id,
                        isFirst = index == 0,
                        isLast = index == connections.lastIndex,
                        actionIcon = android.R.drawable.ic_media_play,
                        action = {
                            dismiss()
                            debugData?.presentation?.execute(connection)
                        }
                    )
                )
            }
        }
    }

    /**
     * Shared empty card: vertical, 20dp padding, white rounded fill, a 1dp border and a 16dp gap
     * below. The preview, general and connection cards all start from it, so they look alike.
     */
    private fun newDataCard(): LinearLayout =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(1), Color.parseColor("#E2E8F0"))
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(16)
            }
        }

    /**
     * Converts dp to pixels with the current screen density and truncates. For example, 12dp at
     * density 2.625 is 31.5, which becomes 31 pixels. It reads the fragment's resources, so it
     * works only while the fragment is attached.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Returns null for a null or empty value; dataEntry treats that as no action and hides the
     * icon. Otherwise the returned lambda captures label and value now. When tapped, it puts the
     * value on the clipboard as plain text with label as its description and shows a short toast
     * such as "User ID copied".
     */
    private fun getCopyAction(
        label: String,
        value: String?,
    ): (() -> Unit)? {
        return if (value.isNullOrEmpty())
            null
        else {
            {
                val context = requireContext()
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(label, value)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "$label copied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Must be called before the sheet builds its view, because onCreateView reads these fields
     * then. The values are held only in this instance's fields, so a new instance of the fragment
     * starts with null data and the default enabled flag.
     */
    fun setup(
        data: DebugData,
        isEnabled: Boolean,
        callback: (Boolean) -> Unit,
    ) {
        debugData = data
        isDebugEnabled = isEnabled
        onDebugModeChanged = callback
    }

    companion object
}
