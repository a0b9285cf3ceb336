// Part of the stand-in for Firebase Cloud Functions: the "tokenizeText" callable. The same rule
// serves a search query and an event's searchTokens map ("searchTokens.<token>": true), and the
// search requires every query token, so:
//   - the text is NFKC-normalised and lower-cased;
//   - it is cut into runs of CJK characters (Han, Hiragana, Katakana, Hangul, and the marks 々
//     and ー) and runs of other letters and digits; anything else separates runs;
//   - a CJK run gives each character and each pair of neighbouring characters, so a query
//     matches text that contains it ("公園" is found in "森林公園");
//   - any other run (a word) gives each of its prefixes, so a query matches words that begin
//     with it ("orien" is found in "Orienteering").
// Tokens keep their first-seen order and appear once.
package com.google.firebase.functions;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SearchTokenizer {
    private static final int OTHER = 0;
    private static final int WORD = 1;
    private static final int CJK = 2;

    private SearchTokenizer() {
    }

    /** The callable: data is {"text": String}; the answer is the list of tokens. */
    static List<String> tokenizeText(Object data) throws FirebaseFunctionsException {
        Object text = data instanceof Map ? ((Map<?, ?>) data).get("text") : null;
        if (!(text instanceof String)) {
            throw new FirebaseFunctionsException("text must be a string",
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
        }
        return tokenize((String) text);
    }

    static List<String> tokenize(String text) {
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        Set<String> tokens = new LinkedHashSet<>();
        int[] cps = normalized.codePoints().toArray();
        int i = 0;
        while (i < cps.length) {
            int kind = kindOf(cps[i]);
            int end = i;
            while (end < cps.length && kindOf(cps[end]) == kind) {
                end++;
            }
            if (kind == WORD) {
                for (int j = i + 1; j <= end; j++) {
                    tokens.add(new String(cps, i, j - i));
                }
            } else if (kind == CJK) {
                for (int j = i; j < end; j++) {
                    tokens.add(new String(cps, j, 1));
                    if (j + 1 < end) {
                        tokens.add(new String(cps, j, 2));
                    }
                }
            }
            i = end;
        }
        return new ArrayList<>(tokens);
    }

    private static int kindOf(int cp) {
        if (cp == 0x3005 || cp == 0x30FC) {
            return CJK;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
            return Character.isLetterOrDigit(cp) ? CJK : OTHER;
        }
        return Character.isLetterOrDigit(cp) ? WORD : OTHER;
    }
}
