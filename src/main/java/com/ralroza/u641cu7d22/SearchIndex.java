/*
 * Builds a supplementary keyword list for each tool by reflecting over that tool's class. build
 * resolves the class from the tool's action, collect reads the class's static String, array,
 * Iterable and Map fields, harvest walks those values recursively, and addWord keeps only short,
 * label-like strings. The result is handed to SearchKeywords.putDynamic under the tool's statKey,
 * which is a different key from the action used to find the class. Errors are swallowed per tool
 * and per field, so a tool keeps whatever was gathered before a failure, or loses its dynamic
 * entry when nothing was gathered.
 */
package com.ralroza.u641cu7d22;

import com.ralroza.CategoryPage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 自动搜索词构建器（基于反射的 SearchIndex）。
 *
 * 在运行期把每个工具对应类中 static 字段里的字符串提取出来，
 * 写入 SearchKeywords 的动态词库，作为人工词库之外的补充。
 *
 * 架构：
 *   - 只看工具类中的 static 字段（String / 数组 / Iterable / Map 的 key）；
 *   - 提取后过滤掉不像关键词的字串（过长、URL、符号、常量名等）。
 *
 * 约束：
 *   - 任何失败都返回空列表，不影响主流程；
 *   - 嵌套不超过 3 层，单工具最多 80 个词。
 *
 * 集成：
 *   SearchKeywords.scoreTerm / matchedKeywords 会同时读取本类产出的动态关键词。
 */
public final class SearchIndex {

    private SearchIndex() {}

    /** 单工具提取的关键词上限 */
    private static final int MAX_WORDS_PER_TOOL = 80;
    /** 嵌套层数上限 */
    private static final int MAX_DEPTH = 3;

    /** 为每个工具提取动态关键词并注入 SearchKeywords 的动态词库 */
    public static void build(List<CategoryPage.ToolEntry> tools) {
        if (tools == null) return;
        List<String> tmp = new ArrayList<>();
        for (CategoryPage.ToolEntry t : tools) {
            if (t == null) continue;
            // One list is reused for every tool, so clearing it here keeps one tool's words out of
            // the next; putDynamic copies it into a new array, so the reuse does not alter stored
            // entries.
            tmp.clear();
            try {
                Class<?> initClass = CategoryPage.resolveClass(t.action);
                collect(initClass, tmp);
            } catch (Throwable ignore) {
                // 单个工具失败不影响其它
            }
            // Runs even when resolving the class failed: an empty list makes putDynamic drop any
            // earlier entry for this statKey.
            SearchKeywords.putDynamic(t.statKey, tmp);
        }
    }

    /** 反射收集单个工具类中 static 的 String / 数组 / Iterable / Map 字段里的词 */
    private static List<String> collect(Class<?> initClass, List<String> out) {
        if (initClass == null) return out;
        Field[] fields;
        try {
            fields = initClass.getDeclaredFields();
        } catch (Throwable ignore) {
            return out;
        }
        for (Field f : fields) {
            try {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod)) continue; // 只看 static 字段
                if (f.isSynthetic()) continue;
                Class<?> type = f.getType();
                if (type != String.class
                        && !type.isArray()
                        && !Iterable.class.isAssignableFrom(type)
                        && !Map.class.isAssignableFrom(type)) {
                    continue;
                }
                f.setAccessible(true);
                // A null receiver works only because non-static fields were skipped above;
                // nested=false means a top-level value that is neither a string nor a container
                // yields nothing.
                Object val = f.get(null);
                harvest(val, out, 0, /*nested*/ false);
            } catch (Throwable ignore) {
                // 单字段异常跳过
            }
            // The cap is checked only between fields, so a large field is cut short inside harvest
            // rather than here.
            if (out.size() >= MAX_WORDS_PER_TOOL) break;
        }
        return out;
    }

    /** 递归提取：
     *  - String           → 直接 add（过滤后）
     *  - Iterable/数组    → 遍历元素
     *  - Map              → 遍历 keys
     *  - 其它复合类型     → 反射取其 String 字段值及浅层容器字段（仅在 nested=true 时触发） */
    private static void harvest(Object val, List<String> out, int depth, boolean nested) {
        if (val == null) return;
        // Depth is 0 for the field's own value and rises by one per container level, so values
        // three levels down are still read and a fourth level is cut off.
        if (depth > MAX_DEPTH) return;
        if (out.size() >= MAX_WORDS_PER_TOOL) return;
        if (val instanceof CharSequence) {
            addWord(val.toString(), out);
            return;
        }
        // Only reference arrays match here; an int[] falls through every branch and contributes
        // nothing. Non-string elements are flagged nested so that plain objects inside the array
        // get their fields read.
        if (val instanceof Object[]) {
            for (Object e : (Object[]) val) {
                harvest(e, out, depth + 1, e != null && !(e instanceof CharSequence));
                if (out.size() >= MAX_WORDS_PER_TOOL) return;
            }
            return;
        }
        if (val instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) val).iterator();
            while (it.hasNext()) {
                harvest(it.next(), out, depth + 1, true);
                if (out.size() >= MAX_WORDS_PER_TOOL) return;
            }
            return;
        }
        // Only keys are read, with nested=false, so a key that is a custom object adds no words
        // and map values are never visited.
        if (val instanceof Map) {
            for (Object v : ((Map<?, ?>) val).keySet()) {
                harvest(v, out, depth + 1, false);
                if (out.size() >= MAX_WORDS_PER_TOOL) return;
            }
            return;
        }
        // Reached only for values that are not strings or containers; every declared field of the
        // object is inspected, static or not.
        if (nested && !(val instanceof Number)
                && !(val instanceof Boolean) && !(val instanceof Class)
                && !(val instanceof Enum)) {
            try {
                Field[] fs = val.getClass().getDeclaredFields();
                for (Field f : fs) {
                    if (f.isSynthetic()) continue;
                    Class<?> type = f.getType();
                    f.setAccessible(true);
                    if (type == String.class) {
                        addWord((String) f.get(val), out);
                    } else if (depth < 2 && (type.isArray()
                            || Iterable.class.isAssignableFrom(type)
                            || Map.class.isAssignableFrom(type))) {
                        // Container fields of an object are followed only while depth is 0 or 1, a
                        // tighter bound than MAX_DEPTH.
                        harvest(f.get(val), out, depth + 1, true);
                    }
                }
            } catch (Throwable ignore) {
                // 反射取自定义类失败不影响
            }
        }
    }

    /** "看起来像 UI 文案"的字串过滤，避免词库被长句稀释。 */
    private static void addWord(String s, List<String> out) {
        if (s == null) return;
        s = s.trim();
        // Length is counted in UTF-16 units after trimming, so "体积" (2) passes while "Hello World"
        // (11) is dropped.
        if (s.length() < 2 || s.length() > 8) return;
        if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) return;
        // 排除含 URL / 路径 / 标记符号的字串
        if (s.indexOf('/') >= 0 || s.indexOf(':') >= 0 || s.indexOf('.') >= 0) return;
        if (s.indexOf('%') >= 0 || s.indexOf('=') >= 0 || s.indexOf('?') >= 0) return;
        if (s.indexOf('&') >= 0 || s.indexOf('<') >= 0 || s.indexOf('>') >= 0) return;
        if (s.indexOf('#') >= 0 || s.indexOf('@') >= 0 || s.indexOf('\\') >= 0) return;
        if (s.startsWith("http")) return;
        // 全是大写字母 / 数字 / 下划线 → 可能是常量名
        if (s.matches("[A-Z0-9_\\-\\s]+")) return;
        // 全是数字 / 连字符 / 空格 → 排除
        if (s.matches("[0-9\\-\\s]+")) return;
        // 包含 markdown / 模板特征
        if (s.matches(".*[\\[\\]{}()|$].*")) return;
        // A linear scan skips duplicates and keeps first-seen order; strings like "MAX_SIZE" or
        // "92" never get here because the all-caps/digit pattern rejects them.
        if (!out.contains(s)) out.add(s);
    }
}
