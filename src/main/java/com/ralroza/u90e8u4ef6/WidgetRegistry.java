package com.ralroza.u90e8u4ef6;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页卡片注册表：按 id 保存 Widget，按分类列出。再次注册同一 id 会替换旧卡片
 * （每个新的 HomePage 都会重新注册一遍）。
 */
public final class WidgetRegistry {

    public static final class Category {
        public final String id;
        public final String name;
        public final String icon;
        public final List<Widget> widgets = new ArrayList<>();

        Category(String id, String name, String icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }

    /** Names and icons of the categories whose cards are registered one by one, not by a provider. */
    private static final String[][] KNOWN = {
            {"stat", "统计", "bar_chart"},
            {"chart", "图表", "space_dashboard"},
            {"tool", "工具", "bolt"},
            {"period", "花漾日记", "menstrual"},
    };

    private static final WidgetRegistry INSTANCE = new WidgetRegistry();

    private final Map<String, Widget> widgets = new LinkedHashMap<>();
    private final Map<String, String[]> providerCategories = new LinkedHashMap<>();

    private WidgetRegistry() {}

    public static WidgetRegistry get() {
        return INSTANCE;
    }

    public synchronized void register(Widget widget) {
        if (widget == null || widget.id == null) return;
        widgets.put(widget.id, widget);
    }

    public synchronized void registerProvider(WidgetProvider provider) {
        if (provider == null) return;
        providerCategories.put(provider.categoryId(),
                new String[]{provider.categoryName(), provider.categoryIcon()});
        List<Widget> list = provider.provideWidgets();
        if (list != null) for (Widget w : list) register(w);
    }

    public synchronized Widget get(String id) {
        return id == null ? null : widgets.get(id);
    }

    public synchronized boolean contains(String id) {
        return id != null && widgets.containsKey(id);
    }

    /** Categories in order of first registration, each with its cards. */
    public synchronized List<Category> categories() {
        Map<String, Category> out = new LinkedHashMap<>();
        for (Widget w : widgets.values()) {
            String id = w.category == null ? "tool" : w.category;
            Category c = out.get(id);
            if (c == null) {
                String[] meta = providerCategories.get(id);
                for (String[] k : KNOWN) if (meta == null && k[0].equals(id)) meta = new String[]{k[1], k[2]};
                c = new Category(id, meta != null ? meta[0] : id, meta != null ? meta[1] : "space_dashboard");
                out.put(id, c);
            }
            c.widgets.add(w);
        }
        return Collections.unmodifiableList(new ArrayList<>(out.values()));
    }
}
