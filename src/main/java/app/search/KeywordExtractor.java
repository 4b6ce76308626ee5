/*
 * Derives a space-separated keyword string from a name or description, for use as search text. The
 * input is split into segments, and each trimmed segment is kept as is; a segment equal (ignoring
 * case) to a key of categoryIndex also adds that key's Chinese synonyms. The whole text is then
 * lower-cased and stripped of whitespace, and tested against the term lists and regexes for signs
 * of lab or exam reports, invoices, chat screens, orders and timetables. Each test that passes
 * appends a fixed tag group, and a LinkedHashSet keeps first-seen order while dropping repeats.
 */
package app.search;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class KeywordExtractor {
    /**
     * These Chinese term lists, like the others below, are matched as plain substrings of the
     * whitespace-stripped text, so a term must itself contain no spaces to ever match.
     */
    public static final List examReportTerms = CollectionsKt.listOf(new String[]{"体检报告", "体检结果", "健康体检", "体检中心"});

    public static final List labTestTerms = CollectionsKt.listOf(new String[]{"化验单", "检验报告", "检验科", "血常规", "尿常规", "肝功能", "肾功能"});

    public static final List inspectionReportTerms = CollectionsKt.listOf(new String[]{"检查报告", "检测报告", "影像报告", "诊断报告"});

    public static final List referenceRangeTerms = CollectionsKt.listOf(new String[]{"参考范围", "参考区间", "参考值", "正常范围"});

    public static final List tableHeaderTerms = CollectionsKt.listOf(new String[]{"项目", "结果", "单位", "异常", "偏高", "偏低", "↑", "↓"});

    /**
     * Terms here overlap, so one item can count twice: text holding the fasting glucose term also
     * contains the shorter glucose term, giving a count of 2 from a single item.
     */
    public static final List cellTypeTerms = CollectionsKt.listOf(new String[]{"白细胞", "红细胞", "血红蛋白", "血小板", "中性粒细胞", "淋巴细胞", "空腹血糖", "血糖", "糖化血红蛋白", "总胆固醇", "甘油三酯", "低密度脂蛋白", "高密度脂蛋白", "尿酸", "肌酐", "尿素氮", "谷丙转氨酶", "谷草转氨酶"});

    /**
     * Entries must stay lower-case because containsAnyTerm compares case-sensitively against
     * lower-cased text.
     */
    public static final List bloodTerms = CollectionsKt.listOf(new String[]{"血常规", "白细胞", "红细胞", "血红蛋白", "血小板", "wbc", "rbc", "hgb", "plt"});

    /**
     * Matches an integer or a decimal with a dot or comma, such as "6.5" or "1,2"; only whether a
     * match exists is used.
     */
    public static final Regex numberPattern = new Regex("\\d+(?:[.,]\\d+)?");

    public static final List biomarkerNames = CollectionsKt.listOf(new String[]{"alt", "ast", "hgb", "wbc", "rbc", "plt"});

    /**
     * Joined with "|", the names give "(?<![a-z])(?:alt|ast|hgb|wbc|rbc|plt)(?![a-z])", so "wbc"
     * in "wbc 6.5" matches but "alt" inside "salt" does not.
     */
    public static final Regex biomarkerPattern = new Regex("(?<![a-z])(?:" + CollectionsKt.joinToString((Iterable) biomarkerNames, "|", "", "", -1, "...", null) + ")(?![a-z])");

    /**
     * Accepts mass or amount per litre or millilitre (e.g. "mg/dl" is not covered, "mmol/l" is),
     * counts such as "10^9/l", and standalone "fl" or "mmhg", with the same letter guards as the
     * biomarker pattern.
     */
    public static final Regex unitPattern = new Regex("(?<![a-z])(?:g|mg|μg|ug|ng|pg|mmol|μmol|umol|mol|u|iu)\\s*/\\s*(?:l|ml)(?![a-z])|(?<![a-z])(?:10\\s*\\^?\\s*\\d+|10[⁹¹²³⁴⁵⁶⁷⁸])\\s*/\\s*(?:l|ul|μl)(?![a-z])|(?<![a-z])fl(?![a-z])|(?<![a-z])mmhg(?![a-z])");

    public static final List orderTerms = CollectionsKt.listOf(new String[]{"订单编号", "实付款", "待收货", "确认收货", "支付成功", "交易成功", "物流信息"});

    public static final List scheduleTerms = CollectionsKt.listOf(new String[]{"课程表", "星期一", "星期二", "上课时间", "第1节", "第一节"});

    /**
     * Declared as Object but holds the Map built in the static block; extractKeywords casts it
     * back before each lookup.
     */
    public static final Object categoryIndex;

    static {
        // The array length must equal the number of entries filled in; adding a pair means raising
        // 65 and using the next index.
        Pair[] pairArr = new Pair[65];
        // Keys are lower-case because lookups lower-case the segment first; a key with a space,
        // such as "mobile phone", can only match when the segment is exactly that phrase.
        pairArr[0] = new Pair("cat", CollectionsKt.listOf(new String[]{"猫", "猫咪", "宠物", "动物"}));
        pairArr[1] = new Pair("dog", CollectionsKt.listOf(new String[]{"狗", "狗狗", "宠物", "动物"}));
        pairArr[2] = new Pair("pet", CollectionsKt.listOf(new String[]{"宠物", "动物"}));
        pairArr[3] = new Pair("bird", CollectionsKt.listOf(new String[]{"鸟", "动物"}));
        pairArr[4] = new Pair("horse", CollectionsKt.listOf(new String[]{"马", "动物"}));
        pairArr[5] = new Pair("person", CollectionsKt.listOf(new String[]{"人物", "人", "人像"}));
        pairArr[6] = new Pair("crowd", CollectionsKt.listOf(new String[]{"人群", "合影", "多人"}));
        pairArr[7] = new Pair("selfie", CollectionsKt.listOf(new String[]{"自拍", "人物", "人像"}));
        pairArr[8] = new Pair("baby", CollectionsKt.listOf(new String[]{"婴儿", "宝宝", "儿童", "人物"}));
        pairArr[9] = new Pair("bride", CollectionsKt.listOf(new String[]{"新娘", "女性", "女人", "婚礼"}));
        pairArr[10] = new Pair("groom", CollectionsKt.listOf(new String[]{"新郎", "男性", "男人", "婚礼"}));
        pairArr[11] = new Pair("car", CollectionsKt.listOf(new String[]{"汽车", "车辆"}));
        pairArr[12] = new Pair("vehicle", CollectionsKt.listOf(new String[]{"车辆", "交通工具"}));
        pairArr[13] = new Pair("bicycle", CollectionsKt.listOf(new String[]{"自行车", "骑行"}));
        pairArr[14] = new Pair("motorcycle", CollectionsKt.listOf(new String[]{"摩托车", "车辆"}));
        pairArr[15] = new Pair("train", CollectionsKt.listOf(new String[]{"火车", "列车", "交通工具"}));
        pairArr[16] = new Pair("airplane", CollectionsKt.listOf(new String[]{"飞机", "航空", "旅行"}));
        pairArr[17] = new Pair("mobile phone", CollectionsKt.listOf(new String[]{"手机", "电子设备"}));
        pairArr[18] = new Pair("computer", CollectionsKt.listOf(new String[]{"电脑", "计算机", "电子设备"}));
        pairArr[19] = new Pair("screenshot", CollectionsKt.listOf(new String[]{"截图", "屏幕截图"}));
        pairArr[20] = new Pair("web page", CollectionsKt.listOf(new String[]{"网页", "页面截图"}));
        pairArr[21] = new Pair("receipt", CollectionsKt.listOf(new String[]{"收据", "小票", "票据", "账单"}));
        pairArr[22] = new Pair("paper", CollectionsKt.listOf(new String[]{"纸张", "文档"}));
        pairArr[23] = new Pair("passport", CollectionsKt.listOf(new String[]{"护照", "证件"}));
        pairArr[24] = new Pair("money", CollectionsKt.listOf(new String[]{"钱", "现金", "财务"}));
        pairArr[25] = new Pair("presentation", CollectionsKt.listOf(new String[]{"演示文稿", "演讲", "会议"}));
        pairArr[26] = new Pair("whiteboard", CollectionsKt.listOf(new String[]{"白板", "会议", "办公"}));
        pairArr[27] = new Pair("blackboard", CollectionsKt.listOf(new String[]{"黑板", "课堂", "学校"}));
        pairArr[28] = new Pair("food", CollectionsKt.listOf(new String[]{"食物", "美食", "餐饮"}));
        pairArr[29] = new Pair("meal", CollectionsKt.listOf(new String[]{"餐食", "吃饭", "聚餐", "美食"}));
        pairArr[30] = new Pair("cuisine", CollectionsKt.listOf(new String[]{"菜肴", "美食", "餐饮"}));
        pairArr[31] = new Pair("fruit", CollectionsKt.listOf(new String[]{"水果", "食物"}));
        pairArr[32] = new Pair("vegetable", CollectionsKt.listOf(new String[]{"蔬菜", "食物"}));
        pairArr[33] = new Pair("cake", CollectionsKt.listOf(new String[]{"蛋糕", "甜点", "食物"}));
        pairArr[34] = new Pair("pizza", CollectionsKt.listOf(new String[]{"披萨", "食物"}));
        pairArr[35] = new Pair("coffee", CollectionsKt.listOf(new String[]{"咖啡", "饮料"}));
        pairArr[36] = new Pair("beach", CollectionsKt.listOf(new String[]{"海边", "沙滩", "旅行", "风景"}));
        pairArr[37] = new Pair("mountain", CollectionsKt.listOf(new String[]{"山", "山区", "风景", "旅行"}));
        pairArr[38] = new Pair("lake", CollectionsKt.listOf(new String[]{"湖", "湖泊", "风景"}));
        pairArr[39] = new Pair("river", CollectionsKt.listOf(new String[]{"河", "河流", "风景"}));
        pairArr[40] = new Pair("waterfall", CollectionsKt.listOf(new String[]{"瀑布", "风景", "旅行"}));
        pairArr[41] = new Pair("forest", CollectionsKt.listOf(new String[]{"森林", "树林", "自然", "风景"}));
        pairArr[42] = new Pair("garden", CollectionsKt.listOf(new String[]{"花园", "园林", "风景"}));
        pairArr[43] = new Pair("flower", CollectionsKt.listOf(new String[]{"花", "鲜花", "植物"}));
        pairArr[44] = new Pair("plant", CollectionsKt.listOf(new String[]{"植物", "绿植"}));
        pairArr[45] = new Pair("sunset", CollectionsKt.listOf(new String[]{"日落", "夕阳", "风景"}));
        pairArr[46] = new Pair("sky", CollectionsKt.listOf(new String[]{"天空", "风景"}));
        pairArr[47] = new Pair("room", CollectionsKt.listOf(new String[]{"房间", "室内"}));
        pairArr[48] = new Pair("bedroom", CollectionsKt.listOf(new String[]{"卧室", "室内"}));
        pairArr[49] = new Pair("kitchen", CollectionsKt.listOf(new String[]{"厨房", "室内"}));
        pairArr[50] = new Pair("bathroom", CollectionsKt.listOf(new String[]{"浴室", "卫生间", "室内"}));
        pairArr[51] = new Pair("building", CollectionsKt.listOf(new String[]{"建筑", "楼房"}));
        pairArr[52] = new Pair("school", CollectionsKt.listOf(new String[]{"学校", "校园", "教育"}));
        pairArr[53] = new Pair("party", CollectionsKt.listOf(new String[]{"聚会", "派对", "活动"}));
        pairArr[54] = new Pair("concert", CollectionsKt.listOf(new String[]{"演唱会", "音乐会", "活动"}));
        pairArr[55] = new Pair("graduation", CollectionsKt.listOf(new String[]{"毕业", "毕业典礼", "活动"}));
        pairArr[56] = new Pair("sports", CollectionsKt.listOf(new String[]{"运动", "体育"}));
        pairArr[57] = new Pair("running", CollectionsKt.listOf(new String[]{"跑步", "运动"}));
        pairArr[58] = new Pair("swimming", CollectionsKt.listOf(new String[]{"游泳", "运动"}));
        pairArr[59] = new Pair("cycling", CollectionsKt.listOf(new String[]{"骑行", "自行车", "运动"}));
        pairArr[60] = new Pair("dance", CollectionsKt.listOf(new String[]{"跳舞", "舞蹈", "活动"}));
        pairArr[61] = new Pair("eating", CollectionsKt.listOf(new String[]{"吃饭", "用餐", "聚餐"}));
        pairArr[62] = new Pair("camping", CollectionsKt.listOf(new String[]{"露营", "户外", "旅行"}));
        pairArr[63] = new Pair("vacation", CollectionsKt.listOf(new String[]{"度假", "旅行", "旅游"}));
        pairArr[64] = new Pair("marriage", CollectionsKt.listOf(new String[]{"婚礼", "结婚"}));
        // With mapOf, a repeated key would keep only its last list.
        categoryIndex = MapsKt.mapOf(pairArr);
    }

    /**
     * Returns "" for empty or all-separator input; a null argument fails at the split. Example:
     * "Cat, dog" yields "Cat", then the cat synonyms, then "dog" and only the dog synonyms not
     * already present.
     */
    public static String extractKeywords(String nameOrDescription) {
        LinkedHashSet keywords = new LinkedHashSet<>();
        // Segments are the lines and the comma- or semicolon-separated parts of the text, so a
        // label of two words such as "mobile phone" stays one segment.
        Iterator segments = CollectionsKt.listOf(nameOrDescription.split("[,，、;；\\r\\n]+")).iterator();
        while (true) {
            if (!segments.hasNext()) {
                break;
            }
            String segment = (String) segments.next();
            String normalized = StringsKt.trim(segment).toString();
            if (normalized.length() != 0) {
                // The raw trimmed segment is kept with its original case; only the lookup key is
                // lower-cased.
                keywords.add(normalized);
                Map map = (Map) categoryIndex;
                String lowerCase = normalized.toLowerCase(Locale.ROOT);
                List mapped = (List) map.get(lowerCase);
                if (mapped != null) {
                    // Shared synonyms across segments appear once, at their first position,
                    // because the set ignores repeats.
                    keywords.addAll((Collection) mapped);
                }
            }
        }
        // Blank text skips every content test, so such input yields only whatever the segment loop
        // added, which is nothing.
        if (!StringsKt.isBlank(nameOrDescription)) {
            String lowerCase2 = nameOrDescription.toLowerCase(Locale.ROOT);
            String pattern = "\\s+";
            Pattern compile = Pattern.compile(pattern);
            // Removing all whitespace lets terms match even when words are spaced apart, e.g. a
            // report title typed with spaces between characters.
            String normalized2 = compile.matcher(lowerCase2).replaceAll("");
            Iterable list = (Iterable) cellTypeTerms;
            int cellCount;
            boolean isCollection = list instanceof Collection;
            // An empty list would count zero; the loop below counts each listed term found at
            // least once in the text.
            if (isCollection && ((Collection) list).isEmpty()) {
                cellCount = 0;
            } else {
                cellCount = 0;
                for (Object element : list) {
                    CharSequence term = (CharSequence) element;
                    // The check after the increment is Kotlin's count-overflow guard; it only
                    // throws past Integer.MAX_VALUE matches.
                    if (StringsKt.contains(normalized2, term, false) && ++cellCount < 0) {
                        CollectionsKt.throwCountOverflow();
                    }
                }
            }
            // Counts the biomarker abbreviations found in the lower-cased text
            Sequence matches = biomarkerPattern.findAll(lowerCase2, 0);
            MappingFunction mapper = new MappingFunction(5);
            Sequence mappedMatches = SequencesKt.map(matches, mapper);
            // Each distinct value produced by the mapper counts once, so how repeats collapse
            // depends on that mapper.
            Iterator matchIterator = SequencesKt.distinct(mappedMatches).iterator();
            int biomarkerCount = 0;
            while (matchIterator.hasNext()) {
                matchIterator.next();
                if (++biomarkerCount < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
            // Total distinct evidence of lab items. For "WBC 6.5 血红蛋白 140", the haemoglobin term
            // gives 1 and "wbc" gives 1, so the total is 2.
            int cellCount2 = cellCount + biomarkerCount;
            // The number test runs on the stripped text, while the unit test below uses the spaced
            // lower-case text, since the unit regex relies on letter boundaries.
            boolean hasNumber = numberPattern.toPattern().matcher(normalized2).find();
            // A percent sign counts as a unit only once at least one lab item was found, so a lone
            // "50%" in ordinary text does not.
            boolean hasUnit = unitPattern.toPattern().matcher(lowerCase2).find() || (cellCount2 >= 1 && lowerCase2.indexOf('%', 0) >= 0);
            boolean hasReferenceRange = containsAnyTerm(normalized2, referenceRangeTerms);
            boolean hasExamReport = containsAnyTerm(normalized2, examReportTerms);
            boolean hasLabTest = containsAnyTerm(normalized2, labTestTerms);
            boolean hasMedicalReport = hasExamReport || hasLabTest || containsAnyTerm(normalized2, inspectionReportTerms);
            // Lab metrics need a number plus either two lab items, one item with a unit or
            // reference range, or a unit, a reference range and a table header term together. In
            // the example above, a number and a total of 2 suffice.
            boolean hasLabMetrics = hasNumber && (cellCount2 >= 2 || (cellCount2 >= 1 && (hasUnit || hasReferenceRange)) || (hasUnit && hasReferenceRange && containsAnyTerm(normalized2, tableHeaderTerms)));
            if (hasMedicalReport || hasLabMetrics) {
                // Any report or metric evidence adds the generic report tags; the narrower groups
                // below follow from which test fired.
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"医疗报告", "检查结果"}));
            }
            if (hasExamReport) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"体检报告", "健康检查", "health examination"}));
            }
            // Metrics alone also add the lab-test tags, so a bare list of values is tagged as a
            // lab sheet even without a lab-sheet title.
            if (hasLabTest || hasLabMetrics) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"化验单", "检验报告", "laboratory test"}));
            }
            if (hasLabMetrics) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"体检指标", "化验指标", "检验指标", "laboratory result"}));
            }
            // Blood tags require metrics as well, so merely mentioning a blood term adds nothing
            // here.
            if (hasLabMetrics && containsAnyTerm(normalized2, bloodTerms)) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"血常规", "血液检查"}));
            }
            // Invoice and chat checks receive the original text, not the lower-cased or stripped
            // forms.
            if (InvoiceMatcher.isInvoice(nameOrDescription)) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"发票", "票据", "报销凭证", "账单", "invoice", "receipt"}));
            }
            if (ChatScreenDetector.isChatScreen(nameOrDescription)) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"聊天截图", "聊天记录", "消息记录", "conversation", "screenshot"}));
            }
            if (containsAnyTerm(normalized2, orderTerms)) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"订单截图", "购物订单", "支付记录", "order", "payment"}));
            }
            if (containsAnyTerm(normalized2, scheduleTerms)) {
                CollectionsKt.addAll(keywords, CollectionsKt.listOf(new String[]{"课程表", "日程表", "时间安排", "schedule", "timetable"}));
            }
        }
        // A limit of -1 means no truncation, so the "..." marker never appears.
        return CollectionsKt.joinToString(keywords, " ", "", "", -1, "...", null);
    }

    /**
     * True when any term is a case-sensitive substring of text; an empty list returns false.
     * Callers pass lower-cased text, so terms with upper-case letters would never match.
     */
    public static boolean containsAnyTerm(String text, List terms) {
        Iterable termIterable = (Iterable) terms;
        if (!(termIterable instanceof Collection) || !((Collection) termIterable).isEmpty()) {
            for (Object element : termIterable) {
                CharSequence term = (CharSequence) element;
                if (StringsKt.contains(text, term, false)) {
                    return true;
                }
            }
        }
        return false;
    }
}
