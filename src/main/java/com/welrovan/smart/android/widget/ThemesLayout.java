/*
 * Shows a horizontal strip of promotional themes and a button that opens the full themes screen.
 * onFinishInflate builds the RecyclerView and its adapter. load and reload then request the promo
 * list from ProUtils through a callback: an empty list hides the whole layout, and a non-empty
 * list is reversed and appended to the adapter. reload fetches only when the adapter is empty and
 * then jumps to the last item; when items already exist, it just shows the layout and scrolls
 * smoothly to the end. ThemeAdapter binds each entry's name and thumbnail, and ThemeItemViewHolder
 * caches the item views.
 */
package com.welrovan.smart.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.settings.ui.ThemesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemesLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private ThemeAdapter adapter;

    public ThemesLayout(Context context) {
        super(context);
    }

    public ThemesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor nothing is wired, because the adapter needs an Activity.
        if (isInEditMode()) return;

        recyclerView = findViewById(R.id.recyclerView);
        // The context is cast to Activity, so this layout must be inflated with an Activity
        // context.
        adapter = new ThemeAdapter((Activity) getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.btn_side_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), ThemesActivity.class));
            }
        });
    }

    public void load() {
        // Calls made before inflation finishes do nothing.
        if (adapter != null && recyclerView != null) {
            ProUtils.INSTANCE.getPromoThemes(getContext(), dyThemeEntities -> {
                if (dyThemeEntities.isEmpty()) {
                    setVisibility(View.GONE);
                } else {
                    setVisibility(View.VISIBLE);
                    // Reversing before appending puts the last element first; for example, [A, B,
                    // C] is shown as C, B, A.
                    Collections.reverse(dyThemeEntities);
                    // Entries are appended to whatever the adapter already holds.
                    adapter.addItems(dyThemeEntities);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void reload() {
        if (adapter != null && recyclerView != null) {
            // Fetches only while the adapter is empty, so repeated reloads add nothing.
            if (adapter.getItemCount() <= 0) {
                ProUtils.INSTANCE.getPromoThemes(getContext(), dyThemeEntities -> {
                    if (dyThemeEntities.isEmpty()) {
                        setVisibility(View.GONE);
                    } else {
                        setVisibility(View.VISIBLE);
                        Collections.reverse(dyThemeEntities);
                        adapter.addItems(dyThemeEntities);
                        adapter.notifyDataSetChanged();
                        // Posting waits until the new items are laid out, then jumps to index size
                        // minus one; five themes scroll to index 4.
                        recyclerView.post(() -> recyclerView.scrollToPosition(dyThemeEntities.size() - 1));
                    }
                });
            } else {
                setVisibility(View.VISIBLE);
                recyclerView.post(() -> recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1));
            }
        }
    }


    public static class ThemeAdapter extends RecyclerView.Adapter<ThemeItemViewHolder> {
        private final Activity activity;
        private final LayoutInflater inflater;
        /**
         * The constructor replaces both defaults with 150dp by 180dp in pixels, which set the size
         * the thumbnails are decoded to.
         */
        private int sizeW = 150;
        private int height = 202;
        private final List<DyThemeEntity> mItemList = new ArrayList<>();

        public ThemeAdapter(Activity activity) {
            this.activity = activity;
            inflater = activity.getLayoutInflater();
            sizeW = Tool.dp2px(150, activity);
            height = Tool.dp2px(180, activity);
        }

        @Override
        public ThemeItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // inflate the item Layout
            return new ThemeItemViewHolder(inflater.inflate(R.layout.item_theme_side, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ThemeItemViewHolder myViewHolder, int pos) {
            // The image request uses the application context, so it is not bound to this
            // Activity's lifecycle. It shows a 40% thumbnail first, falls back to empty_cover on
            // error, and decodes at sizeW by height with fitCenter.
            DyThemeEntity theme = this.mItemList.get(pos);
            myViewHolder.tvName.setText(theme.getName());
            // load image into ImageView using glide

            Glide.with(myViewHolder.itemView.getContext().getApplicationContext())
                    .load(theme.getThumb())
                    .thumbnail(0.4f)
                    .error(R.drawable.empty_cover)
                    .override(sizeW, height)
                    .fitCenter()
                    .into(myViewHolder.imImage);
            // The download count and applied marker are always hidden in this strip.
            myViewHolder.tvDownloads.setVisibility(GONE);
            myViewHolder.imApplied.setVisibility(GONE);
            myViewHolder.itemView.setOnClickListener(view -> {
            });
        }

        @Override
        public int getItemCount() {
            return this.mItemList.size();
        }

        public void addItems(List<DyThemeEntity> mItemList) {
            // Adds the entries after the existing ones; the caller must then notify the adapter.
            this.mItemList.addAll(mItemList);
        }
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imApplied;
        public final ImageView imImage;
        public final ImageView imPro;
        public final TextView tvName;
        public final TextView tvDownloads;
        final int initPadding;
        final int padding;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            imApplied = itemView.findViewById(R.id.im_theme_dl);
            imPro = itemView.findViewById(R.id.im_theme_pro);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);
            // The item's start padding becomes the padding on all four sides, and padding holds
            // four times it, so 8px gives 32.
            initPadding = itemView.getPaddingStart();
            padding = initPadding * 4;
            itemView.setPadding(initPadding, initPadding, initPadding, initPadding);
        }
    }
}
