/*
 * Toolbar view that inflates a title-and-icon layout into itself and styles it from XML attributes
 * when constructed. After that, callers can change the title or set a click listener on the whole
 * bar.
 */
package com.lanlalix.wimycountryfi.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.res.AttrIds
import com.lanlalix.wimycountryfi.R

class CustomToolBar @JvmOverloads constructor(
    context: Context ,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attributeSet, defStyleAttr){

    private var titleView:TextView
    private var iconView:ImageView
    init {
        // Because this bar is passed as the root, the layout is attached to it and the returned
        // view is the bar itself, so the background applies to the whole bar.
        val view = View.inflate(context, R.layout.title_custom_bar_layout, this)
        titleView = findViewById(R.id.custom_bar_title)
        iconView = findViewById(R.id.custom_bar_title_icon)
        // Indexes are positions in AttrIds.ids: 0 background, 1 text color, 2 icon, 3
        // title. Unset ones fall back to defaults; an unset title is null.
        var typeArray = context.obtainStyledAttributes(attributeSet, AttrIds.ids)
        var icon = typeArray.getResourceId(2,R.drawable.nav_back)
        var title = typeArray.getString(3)
        var textColorId = typeArray.getResourceId(1, R.color.white)
        var background = typeArray.getResourceId(0,R.color.green)
        iconView.setImageResource(icon)
        titleView.text = title
        titleView.setTextColor(resources.getColor(textColorId))
        view.setBackgroundResource(background)
        // recycle returns the TypedArray to the shared pool, so it must not be read after this
        // call.
        typeArray.recycle()
    }

    fun setCustomBarClickListener(listener: OnClickListener){
        // The listener fires for taps anywhere on the bar that child views do not consume. The
        // icon has no handler of its own here.
        setOnClickListener(listener)
    }

    fun setCustomBarTitle(content:String){
        titleView.text = content
    }
}
