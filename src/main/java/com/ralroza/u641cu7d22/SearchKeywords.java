/*
 * Holds two keyword sources for tool search and scores tools against query terms. A hand-written
 * table maps each tool's action to its keywords, while a dynamic map filled by SearchIndex is
 * keyed by statKey. splitTerms turns a query into lowercase terms, scoreTerm adds up the hits of
 * one term on name, description, keywords, dynamic words and group name, and matchedKeywords lists
 * the keywords that matched. The compared text is lowercased but the term is not, so
 * case-insensitive matching depends on callers passing terms from splitTerms.
 */
package com.ralroza.u641cu7d22;

import com.ralroza.CategoryPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * 搜索工具的关键词层。
 *
 * 人工词库以静态 String[][] 形式固化在本类中，每行首项为工具 action，其余为关键词；
 * 另有一份由 SearchIndex 填充的动态词库（按 statKey 存放）。
 *
 * 匹配策略（单个 term 的得分累加）：
 * - name 命中 +14，且以 term 开头时为 +19
 * - desc 命中 +9
 * - 人工关键词首个命中按下标加权：max(3, 9 - 2 * 下标)
 * - 动态关键词命中 +5
 * - 分组名命中 +4
 */
public final class SearchKeywords {

    private SearchKeywords() {}

    /** 单个工具独有的关键词（中文自然语、口语别名、英文）。*/
    private static final String[][] KEYWORDS = {
        // —— 工具 ——
        // unit_convert
        {"unit_convert", "体积", "容积", "容量", "加仑", "升", "毫升", "面积", "亩", "长度", "重量", "温度", "单位", "换算", "厘米", "公斤", "斤", "磅", "盎司"},
        // currency
        {"currency", "汇率", "美元", "日元", "欧元", "货币", "换汇", "外币"},
        // calculator
        {"calculator", "计算", "算数", "加减乘除", "科学计算器"},
        // mortgage
        {"mortgage", "房贷", "贷款", "月供", "利率", "首付", "公积金"},
        // tax
        {"tax", "个税", "工资", "税", "年终奖", "劳务"},
        // date_calc
        {"date_calc", "日期", "天数", "相差", "推算", "几号"},
        // base_convert
        {"base_convert", "进制", "二进制", "十六进制", "八进制"},
        // bmi
        {"bmi", "体重", "bmi", "胖", "瘦", "身高", "体质"},
        // image_compress
        {"image_compress", "压缩", "变小", "体积", "大小", "kb", "mb", "瘦身"},
        // image_format_convert
        {"image_format_convert", "格式", "转换", "jpg", "png", "webp", "heic"},
        // image_watermark
        {"image_watermark", "水印", "加水印", "版权", "logo", "防盗"},
        // document_scan
        {"document_scan", "扫描", "文档", "证件", "ocr", "识别", "拍照"},
        // gif_maker
        {"gif_maker", "gif", "动图", "合图"},
        // model_viewer
        {"model_viewer", "3d", "模型", "skp", "预览"},
        // svg_convert
        {"svg_convert", "svg", "矢量"},
        // text_statistics
        {"text_statistics", "字数", "统计", "多少字", "字符"},
        // text_deduplicate
        {"text_deduplicate", "去重", "重复"},
        // text_sort
        {"text_sort", "排序", "整理", "排列"},
        // text_encrypt
        {"text_encrypt", "加密", "解密", "密码", "密文"},
        // text_compare
        {"text_compare", "对比", "差异", "比较"},
        // morse
        {"morse", "摩斯", "电码", "密码"},
        // barcode_generate
        {"barcode_generate", "条形码", "条码", "扫码"},
        // pdf
        {"pdf", "pdf", "合并", "拆分", "转word"},
        // word
        {"word", "word", "doc", "文档", "合并", "拆分"},
        // excel
        {"excel", "excel", "表格", "csv", "xls"},
        // exam
        {"exam", "试卷", "考试", "出题", "题库"},
        // todo
        {"todo", "待办", "清单", "任务", "备忘"},
        // pomodoro
        {"pomodoro", "番茄", "专注", "计时", "工作法"},
        // qr_generate
        {"qr_generate", "二维码", "qr", "扫码"},
        // device_info
        {"device_info", "设备", "手机信息", "配置", "参数"},
        // screen_info
        {"screen_info", "屏幕", "分辨率", "dpi", "刷新率"},
        // network_test
        {"network_test", "网速", "测速", "宽带", "ping", "延迟"},
        // ruler
        {"ruler", "直尺", "尺子", "厘米", "量长度"},
        // protractor
        {"protractor", "量角", "角度", "度数"},
        // level
        {"level", "水平", "水平仪", "找平", "平不平"},
        // compass
        {"compass", "指南针", "方向", "方位", "东南西北"},
        // decibel
        {"decibel", "分贝", "噪音", "噪声", "声音", "音量"},
        // light
        {"light", "光照", "亮度", "测光", "勒克斯", "lx"},
        // metal
        {"metal", "金属", "探测", "磁场", "扫描"},
        // slope
        {"slope", "坡度", "倾角", "斜度", "角度"},
        // stopwatch
        {"stopwatch", "秒表", "计时", "计次", "分段"},
        // color
        {"color", "颜色", "取色", "色值", "hex", "rgb", "色号"},

        // —— 文件工具 ——
        {"compress", "压缩包", "zip", "压缩文件", "7z", "rar", "打包"},
        {"large_file_scan", "大文件", "清理", "存储", "垃圾", "占空间"},

        // —— 生活服务 ——
        {"oil_price", "油价", "汽油", "柴油", "92", "95"},
        {"gold_price", "金价", "黄金", "金条"},
        {"horoscope", "星座", "运势", "塔罗"},
        {"period_tracker", "经期", "月经", "排卵"},
        {"scoreboard", "记分", "比分", "计分"},
        {"wheel", "转盘", "抽奖", "随机", "权重"},
    };

    /**
     * Keyed by statKey rather than action; it is a plain HashMap with no synchronization of its
     * own.
     */
    private static final Map<String, String[]> DYNAMIC = new HashMap<>();

    /** 写入由 SearchIndex 反射构造的动态词库；空列表时移除该 key。 */
    public static void putDynamic(String action, List<String> words) {
        if (action == null) return;
        if (words == null || words.isEmpty()) {
            DYNAMIC.remove(action);
        } else {
            // toArray copies the caller's list, which matters because SearchIndex clears and
            // refills that list for the next tool.
            DYNAMIC.put(action, words.toArray(new String[0]));
        }
    }

    /**
     * Returns the stored array itself, or a fresh empty array for a null or unknown key, so
     * callers can loop without null checks.
     */
    public static String[] dynamicOf(String action) {
        if (action == null) return new String[0];
        String[] v = DYNAMIC.get(action);
        return v == null ? new String[0] : v;
    }

    /**
     * 返回某 groupKey 的分类显示名。
     * 直接复用 {@link CategoryPage#getGroupDisplayName}，key 原样传入。
     */
    public static String groupName(String groupKey) {
        return CategoryPage.getGroupDisplayName(groupKey);
    }

    /** 返回某 action 的关键词数组；无配置时返回空数组。 */
    public static String[] keywordsOf(String action) {
        if (action == null) return new String[0];
        for (String[] row : KEYWORDS) {
            // The first row whose first cell equals the action wins; only that cell is stripped,
            // so bmi still gets "bmi" as keyword index 0.
            if (row[0].equals(action)) {
                String[] out = new String[row.length - 1];
                System.arraycopy(row, 1, out, 0, out.length);
                return out;
            }
        }
        return new String[0];
    }

    /**
     * 把查询字符串 trim 并小写后按空白切成词列表；过滤空串和重复项。
     * 整串本身总是第一项，各词在其后——保证单词与整串各打一次分。
     */
    public static List<String> splitTerms(String query) {
        List<String> out = new ArrayList<>();
        if (query == null) return out;
        query = query.trim().toLowerCase(Locale.CHINA);
        if (query.isEmpty()) return out;
        // The whole query comes before its parts: "PDF 合并" gives ["pdf 合并", "pdf", "合并"], while
        // "pdf" alone gives just ["pdf"] because the repeated part is skipped.
        out.add(query);
        for (String p : query.split("\\s+")) {
            if (!p.isEmpty() && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /**
     * 对单个 ToolEntry 在给定的单个查询 term 下打分。返回 0 表示不命中。
     */
    public static int scoreTerm(CategoryPage.ToolEntry t, String term) {
        // Zero means either bad input or a tool that no field matches.
        if (t == null || term == null || term.isEmpty()) return 0;
        int s = 0;
        String name = t.name == null ? "" : t.name.toLowerCase(Locale.CHINA);
        String desc = t.desc == null ? "" : t.desc.toLowerCase(Locale.CHINA);
        String grp  = groupName(t.groupKey).toLowerCase(Locale.CHINA);

        // A prefix match gives 19 instead of 14, not in addition; the highest possible total is
        // 19+9+9+5+4 = 46.
        if (name.contains(term)) s += (name.startsWith(term) ? 19 : 14);
        if (desc.contains(term)) s += 9;

        // 关键词：只计首个命中，排名越靠前加分越高（最低 +3）
        String[] kws = keywordsOf(t.action);
        for (int i = 0; i < kws.length; i++) {
            if (kws[i].toLowerCase(Locale.CHINA).contains(term)) {
                // Only the first matching keyword scores: indexes 0, 1, 2 and 3 give 9, 7, 5 and
                // 3, and later ones stay at 3. For image_compress, "体积" at index 2 gives 5 and
                // "kb" at index 4 gives 3.
                s += Math.max(3, 9 - i * 2);
                break;
            }
        }
        // 动态索引命中后给个稳定加分
        String[] dynKws = dynamicOf(t.statKey);
        // Dynamic words give a flat 5, once, whatever position the first match has.
        for (String dw : dynKws) {
            if (dw.toLowerCase(Locale.CHINA).contains(term)) {
                s += 5;
                break;
            }
        }
        // 分组名命中：领域识别
        if (grp.contains(term)) s += 4;
        return s;
    }

    /**
     * 返回工具所有命中的关键词（人工词库在前，动态词库在后，去重）。
     */
    public static List<String> matchedKeywords(CategoryPage.ToolEntry t, List<String> terms) {
        // Unlike scoreTerm, this collects every matching keyword rather than only the first; t and
        // terms must be non-null.
        List<String> out = new ArrayList<>();
        String[] kws = keywordsOf(t.action);
        // Looping over terms on the outside means keywords come out grouped by the first term that
        // matched them, not in table order.
        for (String term : terms) {
            for (String k : kws) {
                if (k.toLowerCase(Locale.CHINA).contains(term) && !out.contains(k)) {
                    out.add(k);
                }
            }
        }
        // 动态关键词也要纳入
        String[] dynKws = dynamicOf(t.statKey);
        for (String term : terms) {
            for (String k : dynKws) {
                // The duplicate check spans both lists, so a word found in both the table and the
                // dynamic list is listed once, in its table position.
                if (k.toLowerCase(Locale.CHINA).contains(term) && !out.contains(k)) {
                    out.add(k);
                }
            }
        }
        return out;
    }
}
