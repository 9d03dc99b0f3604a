/*
 * Adds drag, swipe and edit-mode behaviour on top of BaseRecycleAdapter, passing the layout id and
 * optional contextData to the base and binding rows from its datas. onBind calls the holder's
 * edit-aware bindItem and then sets the row's alpha. The drag logic follows CommonRecyclerAdapter,
 * but here the onMove hook returns a Boolean that decides whether the row visibly moves, and it is
 * false by default. While isInTouching is true, notifyChange only sets needNotifyDataSetChange,
 * and clearView runs the full refresh after its 300 ms shrink animation. The touch helper is
 * attached only if canMove or canSwipe is already true when the adapter attaches.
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
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * 附加编辑交互功能的 Adapter ，如拖动，侧滑，多选等功能
 * @property [hasEditMode] 是否有编辑模式
 * @property [canMove] 是否可以拖动item位置 ，当其值为真时，支持长按滚动调整UI顺序，切配合手势监听实现业务层数据变更的能力
 * @property [canSwipe] 是否可以侧滑菜单项
 */
@Keep
abstract class EditableRecyclerAdapter<D, T:EditableRecyclerAdapter.EditableItemHolder<D>>(@LayoutRes id: Int,contextData: Any? = null,hasEditMode: Boolean = false,canMove: Boolean = false,canSwipe:Boolean = false): BaseRecycleAdapter<D,T>(id,contextData){
    /**
     * RecycleView 实例
     */
    lateinit var recyclerView:RecyclerView
    /**
     * Called with the new value, and only when isEditMode actually changes.
     */
    var onEditModeListener: ((isEditMode: Boolean) -> Unit)? = null
    //是否编辑状态
    var isEditMode: Boolean = false
        set(value) {
            // The equality guard skips repeated refreshes; the refresh goes through notifyChange,
            // so it waits while a drag is running.
            if (field != value) {
                field = value
                notifyChange()
                onEditModeListener?.invoke(value)
            }
        }
    /**
     * Set at drag start and cleared in clearView; notifyChange reads it.
     */
    var isInTouching = false//是否在拖动中
    var needNotifyDataSetChange = false

    //是否可以拖动
    var canMove = false
    //是否可以侧滑
    var canSwipe = false
    //是否使用长按选择模式
    var hasEditMode = false
    /**
     * This block must come after the three property declarations: Kotlin runs initializers in
     * order, so placed earlier, their `= false` initializers would overwrite the constructor
     * values.
     */
    init {
        this.canMove = canMove
        this.canSwipe = canSwipe
        this.hasEditMode = hasEditMode
    }


    /**
     * 具有Hold 功能的RecycleHolder ，主要辅助Item实现 拖动、编辑、选中等功能
     */
    abstract class EditableItemHolder<D> protected constructor(itemView: View) : BaseRecycleHolder<D>(itemView){
        /**
         * Unlike bindData, this receives the adapter's current edit-mode flag along with the item.
         */
        abstract fun bindItem(isEditMode: Boolean,position: Int, item: D)
        /**
         * The base holder's bindData is overridden to do nothing, so rows are bound only through
         * bindItem from onBind.
         */
        override fun bindData(data: D, payload: String?) {
        }
        abstract fun isSelectable():Boolean

    }

    /**
     * This is created after the init block. The inner callback reads canMove, canSwipe and
     * hasEditMode each time it is called, not once when it is created.
     */
    private val itemTouchHelper = ItemTouchHelper(EditableTouchCallback())


    fun getItemTouchHelper() = itemTouchHelper

    /**
     * 提供多种交互功能，的 回调
     */
    inner class EditableTouchCallback : ItemTouchHelper.Callback() {
        /**
         * Drags start on a long press only while canMove is true.
         */
        override fun isLongPressDragEnabled() = canMove


        /**
         * A grid allows dragging in four directions, other layouts only up and down; swipes are
         * left/right when canSwipe is true.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (recyclerView.layoutManager is GridLayoutManager) {
                makeMovementFlags((if (canMove) UP or DOWN or LEFT or RIGHT else 0), if(canSwipe) LEFT or RIGHT else 0)
            } else {
                makeMovementFlags((if (canMove) UP or DOWN else 0), if(canSwipe) LEFT or RIGHT else 0)
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // If the hook returns false, the view is not moved and ItemTouchHelper is told the
            // move did not happen.
            val needMoveItemView = onMove(viewHolder,target)
            if(needMoveItemView){
                notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            }
            return needMoveItemView
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The qualified this reaches the adapter hook and not this method.
            this@EditableRecyclerAdapter.onSwiped(viewHolder,direction)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // Runs only when a drag starts. It enlarges the row to 1.2, vibrates for 30 ms if
            // VIBRATE is granted (the row's context must be an Activity) and enters edit mode when
            // hasEditMode is true.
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
         * Resets isInTouching at once and scales the row back to 1 over 300 ms; any deferred full
         * refresh runs when that animation ends.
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

        }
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
     * Changing canMove or canSwipe after this point does not attach the helper if it was skipped
     * here.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        if(canMove || canSwipe)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }


    /**
     * payload is ignored, and position must be a valid index into datas.
     */
    override fun onBind(holder: T, position: Int, payload: String?) {
        // In edit mode unselectable items are dimmed to 0.3 and selectable ones shown at 1.0.
        // Leaving edit mode restores 1.0.
        holder.bindItem(isEditMode,position, datas[position])
        if (isEditMode) {
            if (!holder.isSelectable()) {
                holder.itemView.alpha = 0.3f
            } else {
                holder.itemView.alpha = 1.0f
            }
        } else {
            holder.itemView.alpha = 1.0f
        }
    }


    /**
     * item 交换位置回调
     */
    open fun onMove(from: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder):Boolean{
        // By default a drag never moves a row.
        return false
    }

    /**
     * item侧滑回调
     */
    open fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

}
