/*
 * An immutable description of a dashboard widget, created through Widget.of(id) and its Builder,
 * whose setters return the builder for chaining. The view is produced later by the Factory, which
 * receives a Context and the WidgetHost that holds the widget. Unset fields keep the builder
 * defaults: empty name and description, icon space_dashboard, category other, 4 by 1 cells,
 * removable. The factory stays null unless set.
 */
package com.ralroza.u90e8u4ef6;

import android.content.Context;
import android.view.View;

/**
 * Widget 运行时描述
 */
public class Widget {

    public interface Factory {
        View create(Context ctx, WidgetHost host);
    }

    public final String id;
    public final String name;
    public final String description;
    public final String iconName;
    public final String category;
    public final int spanX;   // 默认占多少列
    public final int spanY;   // 默认占多少行
    public final Factory factory;
    public final boolean removable;

    private Widget(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.description = b.description;
        this.iconName = b.iconName;
        this.category = b.category;
        this.spanX = b.spanX;
        this.spanY = b.spanY;
        this.factory = b.factory;
        this.removable = b.removable;
    }

    public static Builder of(String id) {
        return new Builder(id);
    }

    public static class Builder {
        private final String id;
        private String name = "";
        private String description = "";
        private String iconName = "space_dashboard";
        private String category = "other";
        private int spanX = 4;
        private int spanY = 1;
        private Factory factory;
        private boolean removable = true;

        Builder(String id) { this.id = id; }

        public Builder name(String name) { this.name = name; return this; }
        public Builder desc(String desc) { this.description = desc; return this; }
        public Builder icon(String icon) { this.iconName = icon; return this; }
        public Builder category(String cat) { this.category = cat; return this; }
        /**
         * span is an alias that sets only spanX; spanY keeps its current value.
         */
        public Builder span(int x) { this.spanX = x; return this; }
        public Builder spanX(int x) { this.spanX = x; return this; }
        public Builder spanY(int y) { this.spanY = y; return this; }
        public Builder factory(Factory f) { this.factory = f; return this; }
        public Builder removable(boolean r) { this.removable = r; return this; }

        /**
         * Copies the builder's current values into a new Widget, so later builder calls do not
         * change widgets already built.
         */
        public Widget build() { return new Widget(this); }
    }
}
