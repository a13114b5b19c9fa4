/*
 * The container API widgets can call: pin state by id, pinning, refresh, column count, and
 * per-widget spans that default to 4 by 2.
 */
package com.ralroza.u90e8u4ef6;

/**
 * WidgetHost — Widget 容器 API
 * 提供外部查询/驱动已固定 Widget 的能力
 */
public interface WidgetHost {

    boolean isPinned(String widgetId);
    void pinWidget(Widget widget);
    void unpinWidget(String widgetId);
    void refreshWidgets();
    default int getSpanX(String widgetId) { return 4; }
    default int getSpanY(String widgetId) { return 2; }
    int getColumns();
}
