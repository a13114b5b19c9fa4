package com.ralroza.u90e8u4ef6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * WidgetRegistry — 全局 Widget 注册表（主线程使用）
 * 按 id 索引 Widget，按 category 分组；同一 id 再次注册时替换旧项。
 */
public final class WidgetRegistry {

    /** 一个分组：id、显示名、图标名与其下的 Widget（按注册顺序） */
    public static class Category {
        public final String id;
        public String name;
        public String icon;
        public final List<Widget> widgets = new ArrayList<>();

        Category(String id, String name, String icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }

    /** 只经 register 进入的分组的显示名（HomePage 的分组注释） */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put("stat", "统计");
        NAMES.put("chart", "图表");
        NAMES.put("tool", "工具");
        NAMES.put("period", "花漾日记");
    }

    private static final WidgetRegistry INSTANCE = new WidgetRegistry();

    private final Map<String, Widget> byId = new HashMap<>();
    private final Map<String, Category> cats = new LinkedHashMap<>();

    private WidgetRegistry() { }

    public static WidgetRegistry get() { return INSTANCE; }

    public void register(Widget w) {
        if (w == null || w.id == null) return;
        Widget old = byId.put(w.id, w);
        if (old != null) {
            Category oc = cats.get(old.category);
            if (oc != null) {
                int i = oc.widgets.indexOf(old);
                // Same category: keep the card's place in the list.
                if (old.category.equals(w.category)) { oc.widgets.set(i, w); return; }
                oc.widgets.remove(i);
                if (oc.widgets.isEmpty()) cats.remove(oc.id);
            }
        }
        Category c = cats.get(w.category);
        if (c == null) {
            String name = NAMES.get(w.category);
            c = new Category(w.category, name != null ? name : w.category, w.iconName);
            cats.put(c.id, c);
        }
        c.widgets.add(w);
    }

    /** 立即取出 provider 的全部 Widget 并建立索引，分组名与图标取自 provider */
    public void registerProvider(WidgetProvider p) {
        if (p == null) return;
        List<Widget> list = p.provideWidgets();
        if (list != null) for (Widget w : list) register(w);
        Category c = cats.get(p.categoryId());
        if (c != null) {
            if (p.categoryName() != null) c.name = p.categoryName();
            if (p.categoryIcon() != null) c.icon = p.categoryIcon();
        }
    }

    /** 未知 id 返回 null */
    public Widget get(String id) { return id == null ? null : byId.get(id); }

    public boolean contains(String id) { return id != null && byId.containsKey(id); }

    /** 按首次出现顺序返回非空分组 */
    public List<Category> categories() { return new ArrayList<>(cats.values()); }
}
