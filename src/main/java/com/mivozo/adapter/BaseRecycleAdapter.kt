/*
 * RecyclerView adapter over a Vector of items with an optional fixed header and footer holder. The
 * holder class is read by reflection from the subclass's generic arguments and built through its
 * View constructor. getItemCount refreshes count, which getItemViewType and both onBindViewHolder
 * overloads then use to map positions to indexes in datas, shifting by one when a header is set;
 * items are bound through onBind and the holder's bindData.
 */
package com.mivozo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.mivozo.logd
import java.lang.reflect.ParameterizedType
import java.util.Vector

@Keep
abstract class BaseRecycleAdapter<T, H : BaseRecycleHolder<T>>(
    @LayoutRes var id: Int, var contextData: Any? = null
) : RecyclerView.Adapter<H>() {

    enum class ViewType {
        HEADER, NORMAL, FOOTER
    }

    val clazz: Class<H>
    val datas = Vector<T>()

    init {
        // Works only when the concrete subclass extends this class directly with real type
        // arguments; otherwise a cast fails at construction.
        val parameterizedType = javaClass.genericSuperclass as ParameterizedType
        val actualType = parameterizedType.actualTypeArguments
        clazz = actualType[1] as Class<H>
        logd("T : ${actualType[0]}, H : ${actualType[1]}")
    }

    var headerHolder: H? = null
    var footerHolder: H? = null

    override fun getItemCount(): Int {
        count = datas.size;
        // Header and footer are counted only when there is data, so an empty list shows nothing.
        // For example 3 items with both set give 5: header at 0, items at 1 to 3, footer at 4.
        if (count > 0) {
            if (headerHolder != null) {
                count += 1
            }
            if (footerHolder != null) {
                count += 1
            }
        }
        return count
    }

    var count: Int = 0
    override fun getItemViewType(position: Int): Int {
        var id = ViewType.NORMAL.ordinal
        if (headerHolder != null && position == 0) {
            id = ViewType.HEADER.ordinal
        }
        // Uses count from the last getItemCount call rather than recomputing it.
        if (footerHolder != null && position == count - 1) {
            id = ViewType.FOOTER.ordinal
        }
        return id
    }

    var inflater: LayoutInflater? = null

    open fun onBind(holder: H, index: Int, payload: String? = null) {
        holder.bindData(datas[index], payload)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }

        if (headerHolder != null && viewType == ViewType.HEADER.ordinal) {
            // The same header instance is returned every time this view type is requested.
            return headerHolder!!
        }

        if (footerHolder != null && viewType == ViewType.FOOTER.ordinal) {
            return footerHolder!!
        }


        val view = inflater!!.inflate(id, parent, false);
        return clazz.getConstructor(
            View::class.java
        )
            .newInstance(view)
            .also {
                it.contextData = contextData
            }
    }


    override fun onViewRecycled(holder: H) {
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: H, position: Int, payloads: MutableList<Any>) {
        if (headerHolder != null && position == 0) {
            return
        }

        if (footerHolder != null && position == count - 1) {
            return
        }

        var pos = position
        if (headerHolder != null) {
            pos -= 1
        }

        // Only the first payload is passed on, as a string.
        var payload: String? = null
        if (payloads.size > 0) {
            payload = payloads[0]?.toString()
        }

        if (pos < datas.size) {
            onBind(holder, pos, payload)
        }
    }

    final override fun onBindViewHolder(holder: H, position: Int) {
        if (headerHolder != null && position == 0) {
            return
        }
        if (footerHolder != null && position == count - 1) {
            return
        }
        var pos = position
        if (headerHolder != null) {
            pos -= 1
        }
        if (pos < datas.size) {
            onBind(holder, pos)
        }
    }
}
