/*
 * Decides whether a piece of text looks like an identity card and which side it shows. It does
 * this by finding fixed multilingual keyword lists and an ID-number pattern in a lowercased,
 * whitespace-free copy of the text. detect combines these hits into a "likely" flag, a stricter
 * "confident" flag and a side. getSideKeywords builds phrase lists for a side from the card-title
 * and side lists. matchKeywords is the substring test shared by detect, and every list is built
 * once in the static initializer.
 */
package app.search;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class IdCardDetector {
    public static final List zhIdTitles;
    public static final List idTitleKeywords;
    public static final List idNumberLabels;
    public static final List personalInfoLabels;
    public static final List issuerLabels;
    public static final List expiryLabels;
    public static final List governmentKeywords;
    public static final List passportKeywords;
    public static final Regex idNumberPattern;
    /**
     * Shared result returned for blank input and for passport or visa text: not likely, not
     * confident, side unknown.
     */
    public static final IdentityCardAssessment unknownResult = new IdentityCardAssessment(false, false, CardSide.UNKNOWN);
    public static final List cardTitles;
    public static final List frontSideKeywords;
    public static final List backSideKeywords;

    public static final IdentityCardAssessment detect(String str) {
        if (StringsKt.isBlank(str)) {
            return unknownResult;
        }
        Locale root = Locale.ROOT;
        String lowerCase = str.toLowerCase(root);
        // Removing every whitespace run lets a label split across words or lines, such as "date of
        // birth", match the space-free entries like "dateofbirth".
        Pattern whitespace = Pattern.compile("\\s+");
        String normalized = whitespace.matcher(lowerCase).replaceAll("");
        // Passports and visas are never reported as identity cards
        if (matchKeywords(normalized, passportKeywords)) {
            return unknownResult;
        }
        boolean hasChineseTitle = matchKeywords(normalized, zhIdTitles);
        boolean hasIdTitle = matchKeywords(normalized, idTitleKeywords);
        // find looks anywhere in the text. The first alternative takes 17 digits plus a final
        // digit or x. The second takes a run of 6 to 20 lowercase letters, digits or hyphens that
        // contains at least one digit.
        boolean hasIdNumber = idNumberPattern.toPattern().matcher(normalized).find();
        boolean hasIdNumberLabel = matchKeywords(normalized, idNumberLabels);
        // Number of personal data labels found in the text
        int size = 0;
        // Counts distinct labels present, not occurrences, and labels can overlap: text holding
        // "surname" matches both "name" and "surname", so size becomes 2.
        Collection collection = personalInfoLabels;
        if (!collection.isEmpty()) {
            for (Object obj : collection) {
                // The negative test only guards against the counter wrapping past
                // Integer.MAX_VALUE.
                if (StringsKt.contains(normalized, (CharSequence) obj, false) && ++size < 0) {
                    CollectionsKt.throwCountOverflow();
                    throw null;
                }
            }
        }
        boolean hasIssuer = matchKeywords(normalized, issuerLabels);
        boolean hasExpiry = matchKeywords(normalized, expiryLabels);
        boolean hasGovernment = matchKeywords(normalized, governmentKeywords);
        // Issuer and expiry labels are printed on the back side of the card
        boolean backHints = hasIssuer && hasExpiry && (hasGovernment || hasChineseTitle || hasIdTitle);
        // Stricter than backHints: a government keyword alone is not enough and needs both an
        // ID-number label and a pattern match. Any text meeting it also meets backHints.
        boolean strongBackHints = hasIssuer && hasExpiry && (hasChineseTitle || hasIdTitle || (hasGovernment && hasIdNumberLabel && hasIdNumber));
        // A Chinese card title alone is enough. The other routes need at least one personal label,
        // or the back-side hints.
        boolean likelyIdCard = hasChineseTitle || (hasIdTitle && size >= 1) || (hasIdNumber && hasIdNumberLabel && size >= 1) || backHints;
        // Personal data labels together with a title or number are printed on the front side
        boolean frontHints = (hasChineseTitle && size >= 2) || (hasIdTitle && hasIdNumberLabel && size >= 2) || (hasIdNumber && hasIdNumberLabel && size >= 2);
        // Each case that makes frontHints or strongBackHints true also makes likelyIdCard true, so
        // a confident result is always also likely.
        boolean confident = frontHints || strongBackHints;
        // Front hints win; otherwise back hints give BACK, else UNKNOWN. Because strongBackHints
        // implies backHints, the test reduces to backHints. Example: "居民身份证 签发机关 有效期限" with no
        // personal labels sets the Chinese title, issuer and expiry. That makes backHints and
        // strongBackHints true and frontHints false (size 0), so the result is likely, confident,
        // BACK.
        return new IdentityCardAssessment(likelyIdCard, confident, (!backHints && !strongBackHints) || frontHints ? frontHints ? CardSide.FRONT : CardSide.UNKNOWN : CardSide.BACK);
    }

    // Card titles together with the keywords of the requested side
    public static final List getSideKeywords(CardSide cardSide) {
        // Dispatches on the ordinal. Ordinal 0 appends the front keywords, 1 the back keywords, 2
        // returns the titles alone, and any other ordinal throws NoWhenBranchMatchedException.
        // These phrase lists keep their spaces, unlike the space-free lists detect matches.
        int ordinal = cardSide.ordinal();
        List list = cardTitles;
        if (ordinal == 0) {
            return CollectionsKt.plus(list, frontSideKeywords);
        }
        if (ordinal == 1) {
            return CollectionsKt.plus(list, backSideKeywords);
        }
        if (ordinal == 2) {
            return list;
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Returns true at the first entry that is a case-sensitive substring of str, and false for an
     * empty list or no hit. Callers must pass text already lowercased and stripped of spaces so
     * the entries can match.
     */
    private static final boolean matchKeywords(String str, List list) {
        Iterable iterable = list;
        if ((iterable instanceof Collection) && ((Collection) iterable).isEmpty()) {
            return false;
        }
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            if (StringsKt.contains(str, (CharSequence) it.next(), false)) {
                return true;
            }
        }
        return false;
    }

    static {
        // The lists used by detect are written lowercase and without spaces because they are
        // compared against lowercased, whitespace-free text. cardTitles and the two side lists
        // keep their spaces.
        zhIdTitles = CollectionsKt.listOf(new String[]{"居民身份证", "中华人民共和国居民身份证"});
        idTitleKeywords = CollectionsKt.listOf(new String[]{"identitycard", "identificationcard", "nationalidentitycard", "nationalidcard", "documentodeidentidad", "céduladeidentidad", "carted'identité", "personalausweis", "cartad'identità", "cartãodeidentidade", "บัตรประชาชน", "身分証明書", "신분증", "kartuidentitas", "kadpengenalan", "पहचानपत्र", "بطاقةالهوية"});
        idNumberLabels = CollectionsKt.listOf(new String[]{"公民身份号码", "身份证号码", "身份号码", "identitynumber", "idnumber", "idno", "personalnumber", "documentnumber", "cardnumber", "nationalidnumber"});
        personalInfoLabels = CollectionsKt.listOf(new String[]{"姓名", "性别", "民族", "出生", "住址", "name", "surname", "givenname", "dateofbirth", "birthdate", "dob", "sex", "gender", "nationality", "address"});
        issuerLabels = CollectionsKt.listOf(new String[]{"签发机关", "issuedby", "issuingauthority", "authority"});
        expiryLabels = CollectionsKt.listOf(new String[]{"有效期限", "有效期", "validuntil", "validthru", "expiry", "expiration"});
        governmentKeywords = CollectionsKt.listOf(new String[]{"中华人民共和国", "government", "republic", "ministry", "department", "police"});
        passportKeywords = CollectionsKt.listOf(new String[]{"passport", "evisa", "visa"});
        idNumberPattern = new Regex("(?:\\d{17}[0-9xX])|(?=[a-z0-9-]{6,20})(?=[a-z0-9-]*\\d)[a-z0-9][a-z0-9-]{5,19}");
        cardTitles = CollectionsKt.listOf(new String[]{"身份证", "身份证明", "身份卡", "identity card", "identification card", "national id", "national identity card", "documento de identidad", "cédula de identidad", "carte d'identité", "personalausweis", "carta d'identità", "cartão de identidade", "บัตรประชาชน", "身分証明書", "マイナンバーカード", "신분증", "kartu identitas", "kad pengenalan", "पहचान पत्र", "بطاقة الهوية"});
        frontSideKeywords = CollectionsKt.listOf(new String[]{"身份证正面", "证件正面", "identity card front", "front of identity card", "national id front", "documento de identidad anverso", "carte d'identité recto", "personalausweis vorderseite", "carta d'identità fronte", "cartão de identidade frente", "บัตรประชาชนด้านหน้า", "身分証明書表面", "マイナンバーカード表面", "신분증 앞면", "kartu identitas bagian depan", "kad pengenalan bahagian hadapan", "पहचान पत्र सामने", "الجهة الأمامية لبطاقة الهوية"});
        backSideKeywords = CollectionsKt.listOf(new String[]{"身份证反面", "身份证背面", "证件反面", "证件背面", "identity card back", "back of identity card", "reverse side of identity card", "national id back", "documento de identidad reverso", "carte d'identité verso", "personalausweis rückseite", "carta d'identità retro", "cartão de identidade verso", "บัตรประชาชนด้านหลัง", "身分証明書裏面", "マイナンバーカード裏面", "신분증 뒷면", "kartu identitas bagian belakang", "kad pengenalan bahagian belakang", "पहचान पत्र पिछला भाग", "الجهة الخلفية لبطاقة الهوية"});
    }
}
