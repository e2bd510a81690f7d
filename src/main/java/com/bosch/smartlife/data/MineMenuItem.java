/*
 * Describes the rows of the profile menu. Each row has a type code, a string resource and a
 * drawable resource, and getMineMenuItemList builds the fixed order in which they appear.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.R;

import java.util.ArrayList;
import java.util.List;

/**
 * “我的”菜单项，类型 0 为空白分隔行
 */
public class MineMenuItem {

    private int itemType;
    private int nameID;
    private int iconID;

    private MineMenuItem(int itemType, int nameID, int iconID) {
        this.itemType = itemType;
        this.nameID = nameID;
        this.iconID = iconID;
    }

    public static List<MineMenuItem> getMineMenuItemList() {
        // One separator object, type 0 with no text or icon, is added four times, so those rows
        // share it. The result has 14 entries, 10 of them real items.
        MineMenuItem separator = new MineMenuItem(0, 0, 0);
        // Each call builds a new list.
        List<MineMenuItem> list = new ArrayList<>();
        // Type codes do not follow display order: personal center is 10 and sits first. A row's
        // position therefore says nothing about its type.
        list.add(new MineMenuItem(10, R.string.mine_menu_personal_center, R.drawable.mine_menu_personal_center));
        list.add(separator);
        list.add(new MineMenuItem(2, R.string.mine_menu_favorite, R.drawable.mine_menu_favorite));
        list.add(new MineMenuItem(3, R.string.mine_menu_alarm_clock, R.drawable.mine_menu_alarm_clock));
        list.add(new MineMenuItem(4, R.string.mine_menu_schedule, R.drawable.mine_menu_schedule));
        list.add(new MineMenuItem(9, R.string.mine_menu_memorandum, R.drawable.mine_menu_memorandum));
        list.add(separator);
        list.add(new MineMenuItem(5, R.string.mine_menu_feed_record, R.drawable.mine_menu_feed_record));
        list.add(new MineMenuItem(11, R.string.mine_menu_voice_message, R.drawable.mine_menu_voice_message));
        list.add(new MineMenuItem(6, R.string.mine_menu_message, R.drawable.mine_menu_message));
        list.add(separator);
        list.add(new MineMenuItem(7, R.string.mine_menu_home_connect, R.drawable.mine_menu_home_connect));
        list.add(separator);
        list.add(new MineMenuItem(8, R.string.mine_menu_debug, R.drawable.mine_menu_debug));
        return list;
    }

    public int getItemType() {
        return itemType;
    }

    public int getNameID() {
        return nameID;
    }

    public int getIconID() {
        return iconID;
    }
}
