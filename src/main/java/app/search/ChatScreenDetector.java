/*
 * Decides whether OCR screen text looks like a chat screen by testing it for case-sensitive
 * substrings from fixed string lists. isChatScreen normalizes the text once and returns true on
 * the first system marker it finds. Otherwise it counts how many messenger names and how many chat
 * actions occur, and it needs at least one of each. The lists are public static and shared, so
 * editing an entry changes detection for every reader of that list.
 */
package app.search;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class ChatScreenDetector {
    public static final List chatSystemMarkers = CollectionsKt.listOf(new String[]{"撤回了一条消息", "以下为新消息", "对方正在输入", "聊天记录", "消息已读"});
    public static final List messengerNames = CollectionsKt.listOf(new String[]{"微信", "wechat", "whatsapp", "qq"});
    public static final List chatActions = CollectionsKt.listOf(new String[]{"发送消息", "语音通话", "视频通话", "按住说话", "添加到通讯录", "非联系人", "在线"});
    public static final List messengerPackages = CollectionsKt.listOf(new String[]{"com.tencent.mm", "com.tencent.mobileqq", "com.whatsapp", "com.ss.android.lark", "com.alibaba.android.rimet", "org.telegram", "jp.naver.line", "com.discord"});
    public static final List linkHints = CollectionsKt.listOf(new String[]{"http://", "https://", "www.", ".com", ".cn", "查看详情", "在线查询", "浏览器", "微信公众号", "小程序"});

    // A chat screen shows a chat system marker, or both a messenger name and a chat action.
    public static boolean isChatScreen(String str) {
        // Blank input returns false before any normalization is done.
        if (StringsKt.isBlank(str)) {
            return false;
        }
        // Every list entry is matched against the result of OcrTextNormalizer.normalize, not against the raw text.
        String normalized = OcrTextNormalizer.normalize(str);
        Iterable iterable = chatSystemMarkers;
        // The emptiness guard only skips the loop. With an empty marker list, detection falls
        // through to the pair rule below.
        if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                if (StringsKt.contains(normalized, (CharSequence) it.next(), false)) {
                    return true;
                }
            }
        }
        int i;
        // This counts distinct list entries present, not occurrences: the same name three times
        // gives i = 1, and two different names give i = 2. Only i >= 1 matters, and the ++i < 0
        // test guards against int overflow, which a four-entry list cannot reach.
        Iterable iterable2 = messengerNames;
        if (iterable2 instanceof Collection && ((Collection) iterable2).isEmpty()) {
            i = 0;
        } else {
            i = 0;
            for (Object name : iterable2) {
                if (StringsKt.contains(normalized, (CharSequence) name, false) && ++i < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        int i2;
        Iterable iterable3 = chatActions;
        if (iterable3 instanceof Collection && ((Collection) iterable3).isEmpty()) {
            i2 = 0;
        } else {
            i2 = 0;
            for (Object action : iterable3) {
                if (StringsKt.contains(normalized, (CharSequence) action, false) && ++i2 < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        // Example: text with two messenger names and no chat action ends with i = 2 and i2 = 0, so
        // it returns false; one of each returns true.
        return i >= 1 && i2 >= 1;
    }
}
