/*
 * A generic RecyclerView adapter that keeps its items in `list` and adds optional long-press drag
 * reordering, left/right swipe and an edit mode that dims rows that cannot be selected. The inner
 * ItemTouchCallback reads canMove and canSwipe each time it is asked, passes moves and swipes on
 * to the overridable onMove and onSwiped hooks, enlarges a dragged row and switches on edit mode
 * when hasEditMode is set. While a drag is running, notifyChange only sets
 * needNotifyDataSetChange, and the full refresh runs once the row's shrink-back animation ends.
 * The touch helper is attached in onAttachedToRecyclerView only if canMove or canSwipe is already
 * true at that moment.
 */
package com.mivozo.adapter

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Vibrator
import android.view.View
import androidx.annotation.Keep
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * @property [hasEditMode] 是否有编辑模式
 * @property [canMove] 是否可以拖动item位置 ，当其值为真时，支持长按滚动调整UI顺序，切配合手势监听实现业务层数据变更的能力
 * @property [canSwipe] 是否可以侧滑菜单项
 */
@Keep
abstract class CommonRecyclerAdapter<D, T : CommonRecyclerAdapter.ItemHolder<in D>>(var hasEditMode: Boolean = false,var canMove: Boolean = false,var canSwipe: Boolean=false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * RecycleView 实例
     */
    lateinit var recyclerView:RecyclerView
    /**
     * Called with the new value, and only when isEditMode actually changes.
     */
    var onEditModeListener: ((isEditMode: Boolean) -> Unit)? = null
    private val itemTouchHelper = ItemTouchHelper(ItemTouchCallback())
    //是否编辑状态
    var isEditMode: Boolean = false
        set(value) {
            // Setting the same value again does nothing, so there is no redundant refresh or
            // listener call; the refresh goes through notifyChange, so it is deferred while a drag
            // is running.
            if (field != value) {
                field = value
                notifyChange()
                onEditModeListener?.invoke(value)
            }
        }
    /**
     * Set true when a drag starts in onSelectedChanged and false in clearView; notifyChange reads
     * it to decide between refreshing now and deferring.
     */
    var isInTouching = false//是否在拖动中
    var needNotifyDataSetChange = false

    val list = mutableListOf<D>()//数据列表



    fun getItemTouchHelper() = itemTouchHelper

    inner class ItemTouchCallback : ItemTouchHelper.Callback() {

        /**
         * Read on each long press, so drags start only while canMove is true.
         */
        override fun isLongPressDragEnabled() = canMove


        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // In a grid a row can be dragged in all four directions, and in other layouts only
            // vertically; swiping is left/right in both. For example, canMove = true and canSwipe
            // = false in a linear list gives drag flags UP|DOWN and swipe flags 0.
            return if (recyclerView.layoutManager is GridLayoutManager) {
                makeMovementFlags((if (canMove) UP or DOWN or LEFT or RIGHT else 0), if(canSwipe) LEFT or RIGHT else 0)
            } else {
                makeMovementFlags((if (canMove) UP or DOWN else 0), if(canSwipe) LEFT or RIGHT else 0)
            }
        }

        /**
         * The adapter hook runs before the view move; this callback does not reorder list itself.
         * Returning true tells ItemTouchHelper that every move is accepted.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            onMove(viewHolder,target)
            notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The qualified this is needed because this inner class has its own onSwiped; an
            // unqualified call would call itself endlessly.
            this@CommonRecyclerAdapter.onSwiped(viewHolder,direction)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // Runs only at the start of a drag, not for swipes or the idle state, where viewHolder
            // is null. The cast needs the row's context to be an Activity, and the 30 ms vibration
            // runs only if VIBRATE is granted.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                isInTouching = true
                viewHolder.itemView.scaleX = 1.2f
                viewHolder.itemView.scaleY = 1.2f
                RxPermissions(viewHolder.itemView.context as Activity).request(Manifest.permission.VIBRATE).subscribe { granted ->
                    if (granted) {
                        (viewHolder.itemView.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(30)
                    }
                }

                if(hasEditMode) isEditMode = true
            }
        }

        /**
         * Runs when the drag or swipe ends. isInTouching is cleared at once, so later notifyChange
         * calls refresh directly, while the 1.2 scale is animated back to 1 over 300 ms on the
         * next frame, and any deferred full refresh waits until that animation ends.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            isInTouching = false

            //延迟恢复扩大
            viewHolder.itemView.post {
                viewHolder.itemView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            if (needNotifyDataSetChange){
                                notifyDataSetChanged()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }

                    })
                    .start()
            }

            // Called synchronously, before the posted shrink animation has run.
            onClear()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyChange() {
        if (!isInTouching) {
            notifyDataSetChanged()
        } else {
            needNotifyDataSetChange = true
        }
    }

    /**
     * recyclerView is lateinit, so reading it before the adapter is attached throws.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        if (canMove || canSwipe) itemTouchHelper.attachToRecyclerView(recyclerView)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This forwards to the typed two-argument overload, which is empty by default;
        // RecyclerView's normal binding goes through the payload overload below.
        onBindViewHolder(holder as T, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        onBindViewHolder(holder as T, position, payloads as List<Any>)
    }


    /**
     * 局部刷新，有通知holder payload 来明确需要更改的数据范围，当为多CheckBox布局时，所改事情交由数据变动来体现，不应在此直接调整item 的 View 显示
     */
    open fun onBindViewHolder(holder: T, position: Int, payloads: List<Any>) {
        // position must be a valid index into list. Edit-mode styling is applied after bindItem,
        // so it overrides any alpha the holder sets.
        holder.bindItem( position, list[position], payloads)
        if (isEditMode) {
            if (holder.isSelectable()) {
                // In edit mode selectable items show the view with id viewId at full opacity and
                // the others are dimmed to 0.3 without it. Leaving edit mode restores full opacity
                // and hides that view.
                holder.itemView.alpha = 1.0f
                holder.itemView.findViewById<View>(holder.viewId)?.visibility = View.VISIBLE
            } else {
                holder.itemView.alpha = 0.3f
                holder.itemView.findViewById<View>(holder.viewId)?.visibility = View.GONE
            }
        } else {
            holder.itemView.alpha = 1.0f
            holder.itemView.findViewById<View>(holder.viewId)?.visibility = View.GONE
        }
    }

    @Deprecated("use onBindViewHolder with payloads notify item local change")
    open fun onBindViewHolder(holder: T, position: Int) { }

    open fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

    open fun onClear() {
    }

    open fun onMove(from: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
    }

    /**
     * viewId defaults to 0 and is the id that onBindViewHolder shows or hides according to edit
     * mode.
     */
    abstract class ItemHolder<D> protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bindItem(position: Int, item: D, payloads: List<Any>)
        abstract fun isSelectable(): Boolean
        //viewId 应当为 Holder 自身定义唯一ID ,后期更方便过滤是否多选框
        var viewId: Int = 0
    }
}
