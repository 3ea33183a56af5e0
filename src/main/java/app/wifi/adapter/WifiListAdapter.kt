/*
 * Lists WiFi networks as WifiBean rows, highlights the network that is currently connected, and
 * shows an extra tappable "see" area for networks that have an entry in SettingStore. Data is
 * appended through addData and emptied through clearItems. Neither call notifies the RecyclerView,
 * so the caller must refresh after changing the list. Each bind reads live state from WifiHelper
 * and SettingStore, so a refresh also picks up a changed connection or changed stored entries.
 * Tapping a row goes to selectListener; tapping the see area goes to clickListener.
 */
package app.wifi.adapter

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.wifi.WifiHelper
import app.wifi.model.WifiBean
import app.settings.SettingStore
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseApplication

class WifiListAdapter :RecyclerView.Adapter<WifiListAdapter.WifiListViewHolder>(){
    private val items = ArrayList<WifiBean>()
    private var selectListener:((wifi:WifiBean)->Unit)? = null

    fun setSelectListener(listener:(wifi:WifiBean)->Unit){
        this.selectListener = listener
    }

    /**
     * Appends in the set's iteration order after any items already held; uniqueness holds only
     * within one set, not across calls.
     */
    fun addData(data: LinkedHashSet<WifiBean>, context: Context) {
        this.items.addAll(data)
    }


    fun clearItems(){
        this.items.clear()
    }

    /**
     * Returns the live backing list, so edits made through it change what the adapter shows on the
     * next refresh.
     */
    fun getItems() = this.items

    inner class WifiListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.wifi_item_icon)
        private val desc: TextView = itemView.findViewById(R.id.wifi_item_des)
        private val statusImage: ImageView = itemView.findViewById(R.id.wifi_item_status)
        private val bgImage:ImageView =itemView.findViewById(R.id.bgimg)
        private val seeImage:ImageView=itemView.findViewById(R.id.img_see)
        private val label:TextView = itemView.findViewById((R.id.set_tx))
        private val layout:ConstraintLayout =itemView.findViewById(R.id.ly)
        private  val seeLayout:LinearLayout = itemView.findViewById(R.id.see_ly)

        fun getBgImage(): ImageView = bgImage

        fun getSeeImage(): ImageView = seeImage

        fun getDesc(): TextView = desc

        fun getIcon(): ImageView = icon

        fun getStatusImage(): ImageView = statusImage

        fun getSeeLayout(): LinearLayout = seeLayout

        fun getLabel(): TextView = label

    }

    private var clickListener: ((WifiBean) -> Unit)?=null

    fun getClickListener(): ((WifiBean) -> Unit)? {
        return clickListener
    }

    fun setClickListener(listener: (WifiBean) -> Unit) {
        clickListener = listener
    }

    override fun onBindViewHolder(holder: WifiListViewHolder, position: Int) {

       val   bean: WifiBean = items[position]


        // A null or empty ssid shows a fixed placeholder text instead of a blank row.
        holder.getDesc().text = if (bean.ssid.isNullOrEmpty()) "<空>" else bean.ssid

        //关联当前wifi
        if (bean.wifiConfiguration != null && bean?.mUniqueId == WifiHelper.currentWifiBean()?.mUniqueId && WifiHelper.isWifiOn()) {
            // Reached only when the bean has a saved configuration, its mUniqueId equals that of
            // WifiHelper.currentWifiBean(), and WiFi is on. This row gets the highlighted
            // background and light text, with the status image hidden.
            holder.getIcon().setImageResource(R.drawable.wifi)
            holder.getStatusImage().visibility=View.GONE
            holder.getBgImage().setImageResource(R.drawable.bg_w1)
            holder.getSeeImage().setImageResource(R.drawable.see_w)
            holder.getDesc().setTextColor(Color.parseColor("#FFFFFF"))
            holder.getLabel().setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            // Both branches set the icon, status image, background, eye image and both text
            // colours, because holders are reused and would otherwise keep the previous row's look.
            holder.getIcon().setImageResource(R.drawable.wifi_n)
            holder.getStatusImage().visibility=View.VISIBLE
            holder.getBgImage().setImageResource(R.drawable.bgw)
            holder.getSeeImage().setImageResource(R.drawable.see)
            holder.getDesc().setTextColor(Color.parseColor("#333333"))
            holder.getLabel().setTextColor(Color.parseColor("#333333"))
        }
        // The stored map is read on every bind, so a network saved after the list was filled shows
        // its see area on the next rebind.
        val ps = SettingStore.instance.map
        Log.d("wifiTag","ps---"+ps.size)

        var i=  false
        // Sets i when any key equals this row's ssid. With keys {"Home", "Office"}, ssid "Office"
        // makes the see layout visible, while ssid "Cafe" hides it.
        for ((key, value) in ps) {
            if (key == items[position].ssid){
                i=true
            }
        }
         val seelayout= holder.getSeeLayout()
        if (i) {
            seelayout.setVisibility(View.VISIBLE)

        } else {
            seelayout.setVisibility(View.GONE)
        }
        // Both listeners are set again on every bind and capture this bind's bean, so a reused
        // holder reports the item it now shows rather than an earlier one.
        holder.getSeeLayout().setOnClickListener({
            getClickListener()?.invoke(bean)

        })
        holder.itemView.setOnClickListener { selectListener?.invoke(bean) }


    }


    /**
     * Inflates with the application context from BaseApplication rather than parent.context;
     * attachToRoot is false because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListViewHolder {
        val view =
            LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.item_wifi_list, parent, false)

        return  WifiListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }


}
