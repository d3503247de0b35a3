/*
 * Shows a horizontally scrolling row of language chips and keeps the chosen news language in step
 * with it. create loads the selection, builds one TextView per entry of languagesMap and applies
 * the stored visibility. A chip click changes the selection, recolors every chip, saves the
 * language with setNewsLanguage and passes it to the listener. selectedLanguage and showing live
 * in the companion object, so every instance in the process shares them. Clicks do nothing useful
 * until create has set the listener.
 */
package com.welrovan.smart.android.news

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.news.utils.setNewsLanguage

class LanguagesLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {


    private val mFlowLayout: LinearLayout

    /**
     * Does nothing until create replaces it with the caller's listener.
     */
    private var callback: (String) -> Unit = {}

    private val mScrollView: HorizontalScrollView
    private val mLanguageClick = OnClickListener { v ->
        if (v.tag == null) return@OnClickListener
        val lang = v.tag as String
        // Clicking the chip that is already selected skips the save and the callback.
        if (selectedLanguage != lang) {
            selectedLanguage = lang
            updateColors(lang)
            setNewsLanguage(
                context,
                lang
            )
            callback(lang)
        }
    }

    companion object {
        @JvmStatic
        val bgColor = Color.parseColor("#303F9F")
        /**
         * Shared by all instances, so toggle on one view sets the visibility that the next create
         * will apply.
         */
        private var showing = true

        @JvmStatic
        fun dip2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncation rounds to the nearest pixel, so 30dp at density 2.75
            // gives 82.5 + 0.5 = 83px.
            return (dpValue * scale + 0.5f).toInt()
        }

        // Language codes mapped to their native names
        @JvmStatic
        val languagesMap = mapOf(
            "en" to "English",
            "hi" to "हिन्दी",
            "ta" to "தமிழ்",
            "kn" to "ಕನ್ನಡ",
            "ml" to "മലയാളം",
            "te" to "తెలుగు",
            "or" to "\u0b13\u0b21\u0b3c\u0b3f\u0b06"
        )

        @JvmStatic
        fun generateBackgroundWithShadow(
            c: Context,
            backgroundColor: Int,
            cornerRadius: Int,
        ): Drawable {
            var cornerRadius1 = cornerRadius
            val elevationValue = dip2px(c, cornerRadius1.toFloat()).toFloat()

            cornerRadius1 = dip2px(c, cornerRadius1.toFloat())
            // RoundRectShape reads eight values, an x and a y radius for each of the four corners,
            // all set to the same pixel radius here.
            val cornerRadii = floatArrayOf(
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat(),
                cornerRadius1.toFloat()
            )
            val shadowPaint = Paint()
            shadowPaint.setStyle(Paint.Style.FILL)
            shadowPaint.setShadowLayer(elevationValue, 0.0f, 0.0f, Color.TRANSPARENT)
            val backgroundShape = ShapeDrawable()
            backgroundShape.paint.color = backgroundColor
            backgroundShape.shape = RoundRectShape(cornerRadii, null, null)
            return LayerDrawable(arrayOf<Drawable>(backgroundShape))
        }

        /**
         * An empty value means no language has been loaded yet in this process.
         */
        private var selectedLanguage = ""

    }


    /**
     * Returns whether the strip is visible after the stored visibility is applied.
     */
    fun create(listener: (String) -> Unit): Boolean {
        callback = listener
        // Reads the saved language only on the first call, and later calls keep the shared
        // in-memory choice.
        if (selectedLanguage.isEmpty()) selectedLanguage = getLang(context)
        // If saved language is not in our map, fall back to English
        if (selectedLanguage !in languagesMap.keys) selectedLanguage = "en"
        println("selectedLanguage=> $selectedLanguage")
        setupUiLanguages()
        setVisibility(if (showing) VISIBLE else GONE)
        return showing
    }

    /**
     * Recolors the existing chips to match the shared selection, which another instance may have
     * changed.
     */
    fun reset() {
        updateColors(selectedLanguage)
    }

    fun toggle(): Boolean {
        showing = !showing
        setVisibility(if (showing) VISIBLE else GONE)
        return showing
    }

    init {
        // The layout must be inflated before the lookups, and both views must be found here
        // because the fields are non-null vals.
        inflate(context, R.layout.include_layout_languages, this)
        mFlowLayout = findViewById<LinearLayout>(R.id.lin_layout_lang)
        mScrollView = findViewById<HorizontalScrollView>(R.id.scroll_language)
    }


    private fun setupUiLanguages() {
        // Clears old chips so that a repeated create does not add them twice.
        mFlowLayout.removeAllViews()

        // A map from mapOf keeps insertion order, so the chips appear in the order the map lists
        // them.
        for ((key, value) in languagesMap) {
            val isSelect = key == selectedLanguage
            addTagLanguage(key, value, isSelect)

        }

        mFlowLayout.requestLayout()
    }

    private fun addTagLanguage(key: String, value: String, select: Boolean) {
        val height = dip2px(context, 30.0f)
        val lp = MarginLayoutParams(
            LayoutParams.WRAP_CONTENT,
            height
        )

        val margin = dip2px(context, 5.0f)
        val padding = dip2px(context, 8.0f)
        lp.setMargins(margin, 0, margin, 0)
        val item = TextView(context)
        item.setPadding(padding, 0, padding, 0)
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        item.text = value
        item.gravity = Gravity.CENTER_VERTICAL
        item.setLines(1)
        // The language code in the tag is the value that the click listener and updateColors
        // compare.
        item.tag = key
        if (select)
            println("addTagTrend=>$key $value")
        item.setTextColor(if (select) Color.WHITE else Color.BLACK)
        item.background = generateBackgroundWithShadow(
            context,
            if (select) bgColor else Color.LTGRAY,
            8
        )
        mFlowLayout.addView(item, lp)
        item.setOnClickListener(this.mLanguageClick)
    }


    private fun updateColors(lang: String) {
        var pos = 0
        for (view in mFlowLayout.children) {
            if (view is TextView) {
                // A chip is selected when its tag string equals lang, so a chip with no tag never
                // matches.
                val selected = (view.tag?.toString() ?: null) == lang
                if (selected)
                    // The chip's left edge inside the row, used later as the scroll target.
                    pos = view.left
                view.setTextColor(if (selected) Color.WHITE else Color.BLACK)
                view.background =
                    generateBackgroundWithShadow(
                        context,
                        if (selected) bgColor else Color.LTGRAY,
                        8
                    )
            }
        }

        mFlowLayout.requestLayout()

        // Scroll the selected language into view
        if (pos > 0)
            // Posting waits until the layout requested above has run, so the scroll uses the
            // settled positions.
            mScrollView.post { mScrollView.smoothScrollTo(pos, 0) }
    }
}
