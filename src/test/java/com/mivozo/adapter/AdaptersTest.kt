/*
 * Robolectric tests for three list adapters. BaseRecycleAdapter is tested with optional header and
 * footer holders. EditableRecyclerAdapter and CommonRecyclerAdapter are tested for an edit mode
 * that dims rows whose holder says they can't be selected, and for moves made through an
 * ItemTouchHelper callback. Small subclasses bind each string to the title view of the dialog
 * layout, so a row reading "locked" reports itself as not selectable. Each adapter is hosted in a
 * RecyclerView laid out at a fixed 480 by 8000, tall enough that every row is bound and can be
 * found by position.
 */
package com.mivozo.adapter

import android.Manifest.permission.VIBRATE
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivozo.R
import java.util.Collections
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Every row in these tests reuses the dialog layout, so its title TextView holds the bound text.
 */
private val View.title: TextView get() = findViewById(R.id.title)

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    class Row(v: View) : BaseRecycleHolder<String>(v) {
        override fun bindData(data: String, payload: String?) { itemView.title.text = data }
    }
    // The "ctx" passed to the base adapter comes back as each data holder's contextData.
    class Rows : BaseRecycleAdapter<String, Row>(R.layout.dialog, "ctx")

    class Edit(v: View) : EditableRecyclerAdapter.EditableItemHolder<String>(v) {
        override fun bindItem(isEditMode: Boolean, position: Int, item: String) { itemView.title.text = item }
        /**
         * Selectability is read from the text last bound, so it changes when a holder is rebound
         * to other data.
         */
        override fun isSelectable() = itemView.title.text.toString() != "locked"
    }
    class Edits : EditableRecyclerAdapter<String, Edit>(R.layout.dialog) {
        var moves = false
        /**
         * The returned value tells the touch callback whether a move happened. Only when it is
         * true are the two items swapped in datas.
         */
        override fun onMove(from: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
            moves.also { if (it) Collections.swap(datas, from.adapterPosition, target.adapterPosition) }
    }

    class Item(v: View) : CommonRecyclerAdapter.ItemHolder<String>(v) {
        /**
         * viewId names the checkbox that the adapter shows for selectable rows in edit mode and
         * hides otherwise.
         */
        init { viewId = R.id.checkbox }
        override fun bindItem(position: Int, item: String, payloads: List<Any>) { itemView.title.text = item }
        override fun isSelectable() = itemView.title.text.toString() != "locked"
    }
    // hasEditMode and canMove turn on edit mode and dragging. Starting a drag also switches edit
    // mode on, as the last test checks.
    class Items : CommonRecyclerAdapter<String, Item>(hasEditMode = true, canMove = true) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Item(LayoutInflater.from(parent.context).inflate(R.layout.dialog, parent, false))
    }

    private fun host(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        // Making the RecyclerView the content view attaches it to a window, and lay() then forces
        // measure and layout at once instead of waiting for a frame.
        return RecyclerView(act).apply { layoutManager = LinearLayoutManager(act); this.adapter = adapter; act.setContentView(this); lay() }
    }
    private fun RecyclerView.lay() {
        measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
        layout(0, 0, 480, 8000)
    }
    // The holder is non-null only for positions bound in the last layout, which the tall size
    // ensures for these short lists.
    private fun RecyclerView.at(i: Int) = findViewHolderForAdapterPosition(i)!!
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map { at(it).itemView.title.text.toString() }
    private fun RecyclerView.alphas() = (0 until adapter!!.itemCount).map { at(it).itemView.alpha }

    @Test
    fun headerAndFooterShiftTheData() {
        val rows = Rows()
        val rv = host(rows)
        val inflate = { t: String -> Row(LayoutInflater.from(rv.context).inflate(R.layout.dialog, null)).also { it.itemView.title.text = t } }
        rows.headerHolder = inflate("header")
        rows.footerHolder = inflate("footer")
        // Header and footer holders don't count on their own: itemCount stays 0 while datas is
        // empty.
        assertEquals(0, rows.itemCount)
        rows.datas.addAll(listOf("a", "b", "c"))
        rows.notifyDataSetChanged()
        rv.lay()
        // With three items the count becomes 3 plus header plus footer, which is 5. Data item i
        // sits at adapter position i+1, so position 1 holds "a".
        assertEquals(listOf("header", "a", "b", "c", "footer"), rv.titles())
        assertEquals("ctx", (rv.at(1) as Row).contextData)
    }

    @Test
    fun editModeDimsOnceAndOnMoveDecides() {
        val ed = Edits().apply { datas.addAll(listOf("a", "locked")) }
        val rv = host(ed)
        val seen = mutableListOf<Boolean>()
        ed.onEditModeListener = { seen += it }
        // Setting the same mode twice fires the listener only for the change, which is why seen
        // ends as [true, false].
        ed.isEditMode = true
        ed.isEditMode = true
        rv.lay()
        // In edit mode the selectable row keeps alpha 1 and the locked one drops to 0.3.
        assertEquals(listOf(1f, 0.3f), rv.alphas())
        // Rebinding each holder to the other item swaps the dimming too.
        repeat(2) { ed.datas.reverse(); ed.notifyChange(); rv.lay() }
        // After two reversals the data is back in its first order, so the alphas match the first
        // layout.
        assertEquals(listOf(1f, 0.3f), rv.alphas())
        ed.isEditMode = false
        rv.lay()
        // Leaving edit mode restores full alpha on every row.
        assertEquals(listOf(1f, 1f), rv.alphas())
        assertEquals(listOf(true, false), seen)

        val moved = mutableListOf<Int>()
        ed.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) { moved += from }
        })
        // With moves false the callback reports no move, and no move notification reaches the
        // observer.
        assertFalse(ed.EditableTouchCallback().onMove(rv, rv.at(0), rv.at(1)))
        assertEquals(listOf<Int>(), moved)
        ed.moves = true
        // When onMove swaps, the adapter reports a move from position 0, and datas now reads
        // locked, a.
        assertTrue(ed.EditableTouchCallback().onMove(rv, rv.at(0), rv.at(1)))
        assertEquals(listOf(0), moved)
        assertEquals(listOf("locked", "a"), ed.datas)
    }

    @Test
    fun commonEditModeAndDragVibratesWhenGranted() {
        val items = Items().apply { list.addAll(listOf("a", "locked")) }
        val rv = host(items)
        val seen = mutableListOf<Boolean>()
        items.onEditModeListener = { seen += it }
        val boxes = { (0..1).map { rv.at(it).itemView.findViewById<View>(R.id.checkbox).visibility } }
        items.isEditMode = true
        rv.lay()
        assertEquals(listOf(1f, 0.3f), rv.alphas())
        // Edit mode shows the checkbox only on the selectable row.
        assertEquals(listOf(View.VISIBLE, View.GONE), boxes())
        items.list.reverse(); items.notifyChange(); rv.lay()
        // After the reversal the same holders bind the other items, and both the dimming and the
        // checkbox follow the data, not the holder.
        assertEquals(listOf(0.3f, 1f), rv.alphas())
        assertEquals(listOf(View.GONE, View.VISIBLE), boxes())
        // The second reversal restores the first order before edit mode is left.
        items.list.reverse(); items.notifyChange(); rv.lay()
        items.isEditMode = false
        rv.lay()
        assertEquals(listOf(1f, 1f), rv.alphas())
        // Outside edit mode every checkbox is hidden.
        assertEquals(listOf(View.GONE, View.GONE), boxes())

        val app = shadowOf(RuntimeEnvironment.getApplication())
        val vibrator = shadowOf(rv.context.getSystemService(Vibrator::class.java))
        app.denyPermissions(VIBRATE)
        // Without VIBRATE, starting a drag still turns edit mode on and marks a full refresh as
        // pending, but vibrates for 0 ms.
        items.getItemTouchHelper().startDrag(rv.at(0))
        assertEquals(0L, vibrator.milliseconds)
        assertTrue(items.isEditMode && items.needNotifyDataSetChange)
        app.grantPermissions(VIBRATE)
        items.getItemTouchHelper().startDrag(rv.at(1))
        // With the permission granted, a drag vibrates for 30 ms.
        assertEquals(30L, vibrator.milliseconds)
        // The listener saw edit mode on, then off, then on again from the first drag. The second
        // drag, already in edit mode, adds nothing.
        assertEquals(listOf(true, false, true), seen)
    }
}
