/*
 * Turns a free-text search query into a file type, a list of tokens and a time-query flag. parse
 * first normalizes the text, then lets type aliases claim character ranges, then lets the
 * constructor-built rules claim what is left. A per-character boolean array, shared with
 * findMatches, keeps later matches from overlapping earlier ones. The unclaimed characters are
 * split into words, cleaned and appended as plain tokens after the rule tokens. Duplicates are
 * removed case-insensitively and at most eight tokens are returned.
 */
package app.search;

import kotlin.text.CharsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;
import functions.FunctionReference;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueryParser {
    /**
     * Pairs of term and value built once per instance from the map given to the constructor; parse
     * reads getFirst as the text to find and getSecond as the token value.
     */
    public final List rules;

    public static final Set searchSuffixes;
    public static final Set locationWords;
    public static final Set stopWords = SetsKt.setOf(new String[]{"有", "的", "和", "与", "及", "以及", "还有", "并且", "里", "中", "内", "里有", "中有", "内有", "里面", "里面有", "其中", "相关", "一下", "一些"});
    /**
     * Characters that count as delimiters around person words and single CJK characters in
     * findMatches when it is not in alias mode.
     */
    public static final Set separatorChars = SetsKt.setOf(new Character[]{' ', '有', '的', '和', '与', '及', '在', '里', '中', '内', '个', '群'});
    public static final Set personWords = SetsKt.setOf("人");
    public static final List timePatterns;
    public static final List searchPhrases;
    public static final List contextPhrases;
    public static final List shotAtPhrases;
    public static final List shotPhrases;
    public static final List typeAliases;

    static {
        searchSuffixes = SetsKt.setOf(new String[]{"的", "找", "找一下", "搜索", "搜索一下", "查找", "查找一下", "帮我找", "帮我找一下", "帮我搜索", "帮我搜索一下", "帮我查找", "帮我查找一下"});
        locationWords = SetsKt.setOf(new String[]{"里", "里的", "中", "中的", "内", "有", "文件", "格式", "相关"});
        searchPhrases = CollectionsKt.sortedWith(ArraysKt.toList(new String[]{"帮我搜索一下", "帮我查找一下", "帮我找一下", "搜索一下", "查找一下", "帮我搜索", "帮我查找", "帮我找", "搜索", "查找", "找一下", "找", "有"}), new SortComparator(2));
        contextPhrases = CollectionsKt.sortedWith(ArraysKt.toList(new String[]{"里面有", "里面", "中的", "里的", "相关的", "相关", "文件", "一下", "一些", "的"}), new SortComparator(3));
        shotAtPhrases = CollectionsKt.sortedWith(ArraysKt.toList(new String[]{"拍摄于", "拍于", "在"}), new SortComparator(4));
        shotPhrases = CollectionsKt.sortedWith(ArraysKt.toList(new String[]{"拍摄的", "拍的", "拍摄", "拍", "的"}), new SortComparator(5));
        // Both regexes must match the whole normalized query, since parse uses matches() rather
        // than find(); punctuation has already been replaced by spaces at that point.
        List regexList = ArraysKt.toList(new Regex[]{new Regex("^在.+(?:拍摄的|拍的)(?:照片|图片|相片|视频|录像)?$"), new Regex("^(?:拍摄于|拍于).+(?:的)?(?:照片|图片|相片|视频|录像)?$")});
        timePatterns = regexList;
        // Maps alias text to a type key. parse tries them in this sorted order, so an earlier
        // alias claims its characters before a later, overlapping one can.
        typeAliases = CollectionsKt.sortedWith(ArraysKt.toList(new Pair[]{new Pair("电子表格", "spreadsheet"), new Pair("演示文稿", "presentation"), new Pair("幻灯片", "presentation"), new Pair("word文档", "word"), new Pair("word文件", "word"), new Pair("图片", "image"), new Pair("照片", "image"), new Pair("相片", "image"), new Pair("图像", "image"), new Pair("视频", "video"), new Pair("录像", "video"), new Pair("影片", "video"), new Pair("文档", "document"), new Pair("文件", "document"), new Pair("最近文件", "recent"), new Pair("最近檔案", "recent"), new Pair("写真", "image"), new Pair("動画", "video"), new Pair("書類", "document"), new Pair("最近のファイル", "recent"), new Pair("사진", "image"), new Pair("동영상", "video"), new Pair("문서", "document"), new Pair("최근 파일", "recent"), new Pair("pdf文件", "pdf"), new Pair("pdf", "pdf"), new Pair("docx", "word"), new Pair("doc", "word"), new Pair("excel", "spreadsheet"), new Pair("xlsx", "spreadsheet"), new Pair("xls", "spreadsheet"), new Pair("pptx", "presentation"), new Pair("ppt", "presentation"), new Pair("images", "image"), new Pair("image", "image"), new Pair("photos", "image"), new Pair("photo", "image"), new Pair("videos", "video"), new Pair("video", "video"), new Pair("documents", "document"), new Pair("document", "document"), new Pair("recent files", "recent"), new Pair("fotos", "image"), new Pair("vídeos", "video"), new Pair("documentos", "document"), new Pair("archivos recientes", "recent"), new Pair("vidéos", "video"), new Pair("fichiers récents", "recent"), new Pair("dokumente", "document"), new Pair("zuletzt verwendete dateien", "recent"), new Pair("arquivos recentes", "recent"), new Pair("фото", "image"), new Pair("видео", "video"), new Pair("документы", "document"), new Pair("недавние файлы", "recent")}), new SortComparator(6));
    }

    /**
     * Streams the map entries through unshown mapping, filtering and distinct-by steps, then sorts
     * the result, so the order of rules decides which term wins an overlap in parse.
     */
    public QueryParser(Map notesMap) {
        Sequence entries = CollectionsKt.asSequence(notesMap.entrySet());
        Sequence mapped = SequencesKt.map(entries, new MappingFunction(this));
        Sequence filtered = SequencesKt.filter(mapped, new MappingFunction(3));
        Sequence expanded = SequencesKt.distinctBy(filtered, new MappingFunction(4));
        DelegatingFunction sorter = new DelegatingFunction(new SortComparator(1), 24);
        this.rules = SequencesKt.toList(SequencesKt.sortedWith(expanded, sorter));
    }

    /**
     * Returns true only when the character before start and the character at end are both absent
     * or not letters or digits. For example, "pdf" in "pdf file" passes (end 3 is a space), but in
     * "pdfs" it fails because 's' follows.
     */
    public static boolean isWordBoundary(int start, int end, String text) {
        boolean zIsLetterOrDigit;
        if (start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1))) {
            zIsLetterOrDigit = false;
        } else {
            zIsLetterOrDigit = true;
        }
        if (!zIsLetterOrDigit && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the start offsets of accepted, non-overlapping occurrences of target and marks their
     * characters in matched, which parse shares across every call. An empty target, or one longer
     * than the text, yields an empty list.
     */
    public static List findMatches(String normalized, String target, boolean[] matched, boolean aliasMode) {
        if (target.length() == 0 || target.length() > normalized.length()) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        for (int start = 0; start <= normalized.length() - target.length(); start++) {
            // The case-insensitive search jumps straight to the next occurrence; the loop's
            // increment then resumes one past it, so overlapping occurrences are still tried.
            start = StringsKt.indexOf(normalized, target, start, true);
            if (start < 0) {
                break;
            }
            int end = target.length() + start;
            boolean hasNonAscii = false;
            for (int pos = 0; pos < target.length(); pos++) {
                if (target.charAt(pos) > 127) {
                    hasNonAscii = true;
                    break;
                }
            }
            boolean accepted;
            // A pure-ASCII target uses letter/digit word boundaries. A target with any character
            // above 127 uses the alias or separator rules instead, because CJK text has no spaces
            // between words.
            if (!hasNonAscii) {
                accepted = isWordBoundary(start, end, normalized);
            } else if (aliasMode) {
                // In alias mode a non-ASCII alias is accepted when it fills the whole query,
                // touches whitespace, or sits next to one of the listed prefix or suffix words.
                if (start == 0 && end == normalized.length()) {
                    accepted = true;
                } else {
                    String before = normalized.substring(0, start);
                    String after = normalized.substring(end);
                    Character prev = before.length() == 0 ? null : Character.valueOf(before.charAt(before.length() - 1));
                    Character next = after.length() == 0 ? null : Character.valueOf(after.charAt(0));
                    if ((prev != null && CharsKt.isWhitespace(prev)) || (next != null && CharsKt.isWhitespace(next))) {
                        accepted = true;
                    } else {
                        // Accept only when preceded by a search verb or followed by a location word
                        boolean hasPrefix = false;
                        for (Object prefix : searchSuffixes) {
                            if (before.endsWith((String) prefix)) {
                                hasPrefix = true;
                                break;
                            }
                        }
                        boolean hasSuffix = false;
                        for (Object suffix : locationWords) {
                            if (after.startsWith((String) suffix)) {
                                hasSuffix = true;
                                break;
                            }
                        }
                        accepted = hasPrefix || hasSuffix;
                    }
                }
            } else {
                char first = target.charAt(0);
                // Outside alias mode, ordinary terms are accepted anywhere. Only person words and
                // single characters in U+3400 to U+9FFF need the full-query or separator check.
                if (!personWords.contains(target) && (target.length() != 1 || first < '\u3400' || first >= '\ua000')) {
                    accepted = true;
                } else if (start == 0 && end == normalized.length()) {
                    accepted = true;
                } else {
                    // Person words and single CJK characters must be delimited by separators
                    boolean separatedBefore = start == 0 || separatorChars.contains(Character.valueOf(normalized.charAt(start - 1)));
                    boolean separatedAfter = end == normalized.length() || separatorChars.contains(Character.valueOf(normalized.charAt(end)));
                    accepted = separatedBefore && separatedAfter;
                }
            }
            // Skip matches that overlap an already matched region
            boolean overlaps = false;
            // The overlap test runs before the accepted check, so a match that overlaps claimed
            // characters is skipped whether or not it would have been accepted.
            IntProgressionIterator rangeIterator = (IntProgressionIterator) RangesKt.until(start, end).iterator();
            while (rangeIterator.hasNext()) {
                if (matched[rangeIterator.nextInt()]) {
                    overlaps = true;
                    break;
                }
            }
            if (overlaps) {
                continue;
            }
            // Only accepted matches claim characters. A rejected occurrence leaves matched
            // unchanged, so a later target can still use those positions.
            if (accepted) {
                arrayList.add(Integer.valueOf(start));
                for (int pos = start; pos < end; pos++) {
                    matched[pos] = true;
                }
            }
        }
        return arrayList;
    }

    /**
     * Trims, lowercases with the root locale and collapses runs of whitespace into single spaces;
     * parse applies it to each leftover word.
     */
    public static String normalizeTerm(String input) {
        String string = StringsKt.trim(input).toString();
        Locale locale = Locale.ROOT;
        String strReplace = string.toLowerCase(locale);
        Pattern patternCompile = Pattern.compile("\\s+");
        String strReplaceAll = patternCompile.matcher(strReplace).replaceAll(" ");
        return strReplaceAll;
    }

    /**
     * Returns a null type, no tokens and false when nothing is left after normalization. Otherwise
     * the first detected type, up to eight tokens and the time flag are returned.
     */
    public final ParsedSearchQuery parse(String query, boolean detectTypes) {
        // Only the first 256 characters are used. Root-locale lowercasing keeps results
        // independent of the device locale and matches the lowercase alias keys.
        String lowered = StringsKt.take(query, 256).toLowerCase(Locale.ROOT);
        String withoutPunctuation = Pattern.compile("[\\p{P}\\p{S}]+").matcher(lowered).replaceAll(" ");
        String collapsed = Pattern.compile("\\s+").matcher(withoutPunctuation).replaceAll(" ");
        String normalized = StringsKt.trim(collapsed).toString();
        if (normalized.length() == 0) {
            return new ParsedSearchQuery(null, CollectionsKt.emptyList(), false);
        }
        boolean isTimeQuery = false;
        for (Object entry : timePatterns) {
            if (((Regex) entry).toPattern().matcher(normalized).matches()) {
                isTimeQuery = true;
                break;
            }
        }
        int length = normalized.length();
        // Indexed by positions in normalized, which is the exact string passed to every
        // findMatches call, so offsets and array slots line up.
        boolean[] matched = new boolean[length];
        ArrayList ruleMatches = new ArrayList();
        LinkedHashSet types = new LinkedHashSet();
        // Type aliases run before the rules, so text such as an alias for "pdf" is consumed as a
        // type and cannot also become a rule token.
        if (detectTypes) {
            for (Object entry : typeAliases) {
                Pair alias = (Pair) entry;
                String term = (String) alias.getFirst();
                String type = (String) alias.getSecond();
                for (Object index : findMatches(normalized, term, matched, true)) {
                    int start = ((Number) index).intValue();
                    int end = term.length() + start;
                    for (int pos = start; pos < end; pos++) {
                        matched[pos] = true;
                    }
                    types.add(type);
                }
            }
        }
        for (Object entry : this.rules) {
            Pair rule = (Pair) entry;
            String term = (String) rule.getFirst();
            String value = (String) rule.getSecond();
            for (Object index : findMatches(normalized, term, matched, false)) {
                int start = ((Number) index).intValue();
                int end = term.length() + start;
                for (int pos = start; pos < end; pos++) {
                    matched[pos] = true;
                }
                ruleMatches.add(new Span(start, term.length() + start, term, value));
            }
        }
        // Rule spans are collected in rule order, then re-sorted by an unshown comparator before
        // tokens are built, so token order can differ from match order.
        List sortedMatches = CollectionsKt.sortedWith(ruleMatches, new SortComparator(0));
        ArrayList matchedTerms = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedMatches, 10));
        for (Object entry : sortedMatches) {
            Span match = (Span) entry;
            String term = match.value;
            // Each rule token carries the span's value and conceptId, is flagged as matched, and
            // is also flagged when its value is a person word.
            matchedTerms.add(new SearchQueryToken(term, true, match.conceptId, personWords.contains(term)));
        }
        ArrayList allTerms = new ArrayList(matchedTerms);
        // Blank out every matched character so only free text remains
        char[] chars = normalized.toCharArray();
        // The range 0 to length-1 is never empty here, because an empty normalized string has
        // already returned.
        IntProgressionIterator positions = (IntProgressionIterator) new IntProgression(0, length - 1, 1).iterator();
        while (positions.hasNext()) {
            int pos = positions.nextInt();
            if (matched[pos]) {
                chars[pos] = ' ';
            }
        }
        // Tells the word cleaner whether any rule or type matched, so leftover words can be
        // treated differently once something structured was found.
        boolean hasMatches = !ruleMatches.isEmpty() || !types.isEmpty();
        String remaining = new String(chars);
        Matcher matcher = Pattern.compile("\\s+").matcher(remaining);
        List words;
        // Splits on whitespace. Text with no whitespace becomes one word; blanked edges give empty
        // strings. For example, "pdf 报告" with "pdf" claimed becomes "    报告" and splits into ""
        // and "报告".
        if (!matcher.find()) {
            words = CollectionsKt.listOf(remaining);
        } else {
            ArrayList parts = new ArrayList(10);
            int from = 0;
            do {
                parts.add(remaining.subSequence(from, matcher.start()).toString());
                from = matcher.end();
            } while (matcher.find());
            parts.add(remaining.subSequence(from, remaining.length()).toString());
            words = parts;
        }
        Sequence wordSequence = CollectionsKt.asSequence(words);
        // Each leftover word is cleaned with the match and time flags, then normalized, then
        // filtered before it is appended as an unmatched token.
        Sequence cleaned = SequencesKt.map(wordSequence, new NameNormalizer(hasMatches, isTimeQuery, this));
        FunctionReference normalizeRef = new FunctionReference(1, this, QueryParser.class, "normalizeTerm",
                "normalizeTerm(Ljava/lang/String;)Ljava/lang/String;", 0, 0, 7);
        Sequence normalizedWords = SequencesKt.map(cleaned, normalizeRef);
        Sequence kept = SequencesKt.filter(normalizedWords, new MappingFunction(1));
        Iterator wordIterator = kept.iterator();
        while (wordIterator.hasNext()) {
            String word = (String) wordIterator.next();
            allTerms.add(new SearchQueryToken(word, false, null, false));
        }
        // Drop case-insensitive duplicates, keeping the first occurrence
        HashSet seen = new HashSet();
        // Rule tokens are added to allTerms before free words, so a free word equal to a rule
        // value, ignoring case, is the one dropped.
        ArrayList unique = new ArrayList();
        int size = allTerms.size();
        for (int index = 0; index < size; index++) {
            Object term = allTerms.get(index);
            String key = ((SearchQueryToken) term).value.toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                unique.add(term);
            }
        }
        // The cap is applied after deduplication, so up to eight distinct tokens survive, rule
        // tokens first.
        List limited = CollectionsKt.take(unique, 8);
        // types is a LinkedHashSet, so the reported type is the first one found in typeAliases
        // order; it is null when no type matched or detectTypes was false.
        return new ParsedSearchQuery((String) CollectionsKt.firstOrNull(types), limited, isTimeQuery);
    }
}
