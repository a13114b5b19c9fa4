package com.ralroza.u90e8u4ef6;

import java.util.List;

/**
 * WidgetProvider — 模块/外部调用方的 Widget 注册接口
 *
 * 使用方式:
 *   实现此接口 → 在 provideWidgets() 中返回 Widget 列表
 */
public interface WidgetProvider {

    /** 分类唯一标识 */
    String categoryId();

    /** 分类显示名称 */
    String categoryName();

    /** 分类图标名称 */
    String categoryIcon();

    /** 提供此分类下的默认 Widget 列表 */
    List<Widget> provideWidgets();
}
