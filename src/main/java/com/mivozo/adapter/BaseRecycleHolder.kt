/*
 * Holder that BaseRecycleAdapter creates reflectively from a View and fills through bindData.
 */
package com.mivozo.adapter

import android.view.View
import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView

@Keep
abstract class BaseRecycleHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindData(data: T, payload: String? = null);

    var contextData: Any? = null

    open fun onUnbind() {

    }
}
