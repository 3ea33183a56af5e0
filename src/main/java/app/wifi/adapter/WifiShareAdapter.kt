/*
 * Shows WiFi networks as a simple name-and-icon list and passes the tapped WifiBean to
 * selectListener. Items are appended by addData and removed by clearItems. The current connection
 * is looked up from WifiHelper on each bind.
 */
package app.wifi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.wifi.WifiHelper
import app.wifi.model.WifiBean
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseApplication

class WifiShareAdapter :RecyclerView.Adapter<WifiShareAdapter.ShareViewHolder>() {
    private var selectListener:((wifi:WifiBean)->Unit)? = null
    private val items = ArrayList<WifiBean>()

    fun setSelectListener(listener:(wifi:WifiBean)->Unit){
        this.selectListener = listener
    }

    /**
     * Appends after existing items without notifying the RecyclerView.
     */
    fun addData(data: LinkedHashSet<WifiBean>, context: Context) {
        this.items.addAll(data)
    }

    fun clearItems(){
        this.items.clear()
    }

    private fun getItems() = this.items

    fun getSelectListener() = this.selectListener

    inner class ShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.share_wifi_item_icon)
        private val desc: TextView = itemView.findViewById(R.id.share_wifi_item_des)

        fun getDesc(): TextView = desc

        fun getIcon(): ImageView = icon

    }

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        var bean:WifiBean = items[position]

        // A null or empty ssid shows the same placeholder text as in WifiListAdapter.
        holder.getDesc().text = if (bean.ssid.isNullOrEmpty()) "<空>" else bean.ssid

        // The icon is set only for beans with a saved configuration. The one whose mUniqueId
        // matches WifiHelper.currentWifiBean() gets wifi; the others get wifi_n.
        if (bean.wifiConfiguration != null) {
            //关联当前wifi
            if (bean.mUniqueId == WifiHelper.currentWifiBean()?.mUniqueId) {
                holder.getIcon().setImageResource(R.drawable.wifi)
            } else {
                holder.getIcon().setImageResource(R.drawable.wifi_n)
            }
        }

        holder.itemView.setOnClickListener {
            // Looks the item up at click time, using the position captured when the row was bound.
            getSelectListener()?.invoke(getItems()[position])
        }
    }

    /**
     * Inflates with the application context, as WifiListAdapter does.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
        val view =
            LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.item_share_wifi_list, parent, false)

        return  ShareViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }


}
