/*
 * Builds and shows a custom AlertDialog from an inflated layout. The constructor fixes the title
 * and message. Chained setters store the button texts, actions and cancelability, and show() reads
 * that state to fill the views and wire the listeners. Setters therefore need to be called before
 * show(), while button actions are looked up only when a button is clicked.
 */
package com.mivozo

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

/**
 * 弹出窗口生成器
 */
open class DialogBuilder(private val context: Context, private val title: String, private val msg: String) {

    /**
     * Null keeps the positive button's text from the layout.
     */
    private var positiveText: String? = null

    private var positiveAction: (() -> Unit)? = null

    private var negativeText: String? = null

    private var negativeAction: (() -> Unit)? = null

    private var onDismissAction: (() -> Unit)? = null

    private var onCancelAction: (() -> Unit)? = null

    /**
     * Holds the dialog created by show(). The dismiss listener sets it back to null, so a later
     * click's null-safe dismiss does nothing.
     */
    private var dialog: AlertDialog? = null

    private var checkBoxText: String? = null

    /**
     * Updated by the checkbox listener as the user toggles it, so it holds the latest state while
     * the dialog is open.
     */
    private var checkBoxChecked: Boolean = false

    private var cancelable: Boolean = true

    /**
     * When true, either button dismisses the dialog after its action runs.
     */
    private var dismissOnClick: Boolean = true

    fun show() {
        // A fresh dialog is created on every call, with cancelability read at this moment.
        dialog = AlertDialog.Builder(context).setCancelable(cancelable).create()
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog, null)
        dialog!!.setView(layout)
        layout.findViewById<TextView>(R.id.title).text = title
        layout.findViewById<TextView>(R.id.message).text = msg
        // The checkbox is only made visible and wired when checkBoxText is set.
        if (checkBoxText != null)
        {
            layout.findViewById<CheckBox>(R.id.checkbox).visibility = View.VISIBLE;

            layout.findViewById<CheckBox>(R.id.checkbox).text = checkBoxText
            layout.findViewById<CheckBox>(R.id.checkbox).isChecked = checkBoxChecked
            layout.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
                checkBoxChecked = isChecked
            }
        }

        dialog!!.setOnCancelListener {
            onDismissAction?.invoke()
        }

        dialog!!.setOnDismissListener {
            onCancelAction?.invoke()
            dialog = null
        }

        if (positiveText != null)
        {
            layout.findViewById<Button>(R.id.positive).text = positiveText
        }
        // The negative button is only made visible here, when a negative text was given.
        if (negativeText != null)
        {
            layout.findViewById<Button>(R.id.negative).text = negativeText
            layout.findViewById<Button>(R.id.negative).visibility = View.VISIBLE;
        }

        // The positive listener is attached even without setPositiveButton, so clicking it still
        // dismisses the dialog when dismissOnClick is true.
        layout.findViewById<Button>(R.id.positive).setOnClickListener {
            positiveAction?.invoke()
            if (dismissOnClick) {
                dialog?.dismiss()
            }
        }

        layout.findViewById<Button>(R.id.negative).setOnClickListener {
            negativeAction?.invoke()
            if (dismissOnClick) {
                dialog?.dismiss()
            }
        }
        dialog!!.show()
    }

    fun setCancelable(cancelable: Boolean): DialogBuilder {
        this.cancelable = cancelable
        return this
    }

    /**
     * Returns this so calls chain. A null action leaves the button only dismissing.
     */
    fun setNegativeButton(text: String, action: (() -> Unit)?):
            DialogBuilder {
        negativeText = text
        this.negativeAction = action
        return this
    }
    fun setPositiveButton(text: String, action: (() -> Unit)?):
            DialogBuilder {
        positiveText = text
        positiveAction = action
        return this
    }
}
