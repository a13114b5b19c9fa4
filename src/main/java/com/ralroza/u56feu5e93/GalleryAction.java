package com.ralroza.u56feu5e93;

/**
 * 图库底栏 / 更多菜单里的一个操作：id 用于分发，label 为显示文字，icon 为 Icons 的键。
 */
public class GalleryAction {
    public final String id;
    public final String label;
    public final String icon;

    public GalleryAction(String id, String label, String icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }
}
