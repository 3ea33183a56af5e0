/*
 * Shows a list of check, optimisation or clean-scan steps in a RecyclerView, each as a name plus a
 * status icon. The list is held as untyped objects set from outside through setItems.
 * onBindViewHolder picks how to display each item from its runtime type. All three supported types
 * follow the same pattern: a desc text that overrides a label resource, and an integer stats code
 * mapped to an icon.
 */
package app.wifi.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AnimationUtils.loadAnimation
import androidx.recyclerview.widget.RecyclerView
import app.wifi.WeChatCleanData
import app.wifi.WifiCheckData
import app.wifi.WifiOptimizationData
import app.ui.view.ItemCheckSafeBinding
import com.lanlalix.wimycountryfi.R

@SuppressLint("SetTextI18n")
class StatusAdapter : RecyclerView.Adapter<StatusAdapter.StatusViewHolder>() {
    /**
     * Exposes the inflated ItemCheckSafeBinding so onBindViewHolder can reach nameText and
     * stateIcon.
     */
    inner class StatusViewHolder(private val binding: ItemCheckSafeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun getBinding() = binding
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
        val binding = ItemCheckSafeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StatusViewHolder(binding)
    }

    override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
        val item = items[position]
        // Only WifiCheckData, WifiOptimizationData and WeChatCleanData are handled; an item of
        // another type leaves both views as they were.
        when (item) {
            is WifiCheckData -> {
                holder.getBinding().nameText.apply {
                    // A null or empty desc falls back to the check's label resource, so desc only
                    // needs a value when the row should show custom text.
                    text = if (item.desc.isNullOrEmpty()) context.getString(item.check.labelRes) else item.desc
                }
                holder.getBinding().stateIcon.apply {
                    // Cleared first because views are reused: without it, a rotation started for a
                    // loading row would keep spinning after that row turns done or failed.
                    clearAnimation()
                    // Mapping: 0 shows waiting_clean_ic, 1 shows check_loading and starts the
                    // rotate animation, and 3 shows done_ic; any other value, for example 2 or -1,
                    // falls to check_wrong.
                    if (item.stats != 0) {
                        if (item.stats == 1) {
                            this.setImageResource(R.drawable.check_loading)
                            this.startAnimation(loadAnimation(context, R.anim.rotate))
                        } else if (item.stats == 3) {
                            this.setImageResource(R.drawable.done_ic)
                        } else {
                            this.setImageResource(R.drawable.check_wrong)
                        }
                    } else {
                        this.setImageResource(R.drawable.waiting_clean_ic)
                    }
                }
            }
            is WifiOptimizationData -> {
                holder.getBinding().nameText.apply {
                    // Same desc fallback and stats mapping as the check branch, using the
                    // optimization's label.
                    text = if (item.desc.isNullOrEmpty()) context.getString(item.optimization.labelRes) else item.desc
                }
                holder.getBinding().stateIcon.apply {
                    clearAnimation()
                    if (item.stats != 0) {
                        if (item.stats == 1) {
                            this.setImageResource(R.drawable.check_loading)
                            startAnimation(loadAnimation(context, R.anim.rotate))
                        } else if (item.stats == 3) {
                            setImageResource(R.drawable.done_ic)
                        } else {
                            this.setImageResource(R.drawable.check_wrong)
                        }
                    } else {
                        setImageResource(R.drawable.waiting_clean_ic)
                    }
                }
            }
            is WeChatCleanData -> {
                holder.getBinding().nameText.apply {
                    text = if (item.desc.isNullOrEmpty()) context.getString(item.scanType.labelRes) else item.desc
                }
                holder.getBinding().stateIcon.apply {
                    clearAnimation()
                    // Written as one flat chain but maps stats exactly as the two branches above.
                    if ((item.stats==0)) {
                        setImageResource(R.drawable.waiting_clean_ic)
                    } else if (item.stats == 1) {
                        setImageResource(R.drawable.check_loading)
                        startAnimation(loadAnimation(context, R.anim.rotate))
                    } else if (item.stats == 3) {
                        setImageResource(R.drawable.done_ic)
                    } else {
                        setImageResource(R.drawable.check_wrong)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Starts empty, so getItemCount returns 0 until setItems is called.
     */
    private var items: List<Any> = mutableListOf()

    fun getItems() = items

    /**
     * Replaces the list reference without notifying the RecyclerView, so the caller must trigger a
     * refresh such as notifyDataSetChanged for rows to update.
     */
    fun setItems(items: List<Any>){
        this.items = items
    }
}
