/*
 * Lists background music rows through CommonAdapter and, when the constructor flag allows, adds
 * one extra "add" row after them. getCount counts that row. getItemViewType and getView recognize
 * it as the last position and inflate its own layout. Every other position goes to the base view
 * path, which calls renderItemView. setItemSelected moves the single selection flag between items
 * and refreshes the list.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.BackgroundMusic;

import java.util.List;

/**
 * Music Adapter
 */
public class AddBgMusicAdapter extends CommonAdapter<BackgroundMusic> {

    /**
     * Fixed at construction. When true, the last position (getCount() - 1) is the add row and
     * holds no BackgroundMusic.
     */
    private boolean isCanAddBgm;

    public AddBgMusicAdapter(Context context, List<BackgroundMusic> musics, boolean canAdd) {
        super(context, musics, R.layout.add_bg_music_item);
        isCanAddBgm = canAdd;
    }

    /**
     * Clears only the first other selected item it finds, so it relies on at most one item being
     * selected. index must be a music position, not the add row.
     */
    public void setItemSelected(int index) {
        List<BackgroundMusic> musics = getItems();
        for (int i = 0; i < musics.size(); i++) {
            BackgroundMusic backgroundMusic = musics.get(i);
            if (index != i && backgroundMusic.isSelected()) {
                backgroundMusic.setIsSelected(false);
                break;
            }
        }
        musics.get(index).setIsSelected(true);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // With 4 songs and adding allowed, this returns 5 and position 4 is the add row.
        return count + (isCanAddBgm ? 1 : 0);
    }

    /**
     * The "add" row is a type of its own, so the list never hands it to a music row to reuse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isCanAddBgm && position == getCount() - 1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isCanAddBgm && position == getCount() - 1) {
            // The add row is inflated fresh on every call rather than reusing convertView, and has
            // no data bound to it.
            return mInflater.inflate(R.layout.add_bg_music_add_item, parent, false);
        } else {
            return super.getView(position, convertView, parent);
        }
    }

    @Override
    public void renderItemView(ViewHolder holder, final BackgroundMusic music) {
        ImageView icon = holder.getView(R.id.state_icon);
        TextView musicName = holder.getView(R.id.music_name);
        TextView musicFrom = holder.getView(R.id.music_from);
        musicName.setText(music.getTitle());

        String comeFrom = music.getComeFrom();
        if (comeFrom != null) {
            musicFrom.setVisibility(View.VISIBLE);
            musicFrom.setText(comeFrom);
        } else {
            musicFrom.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the row
        // is selected.
        if (music.isSelected()) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
    }
}
