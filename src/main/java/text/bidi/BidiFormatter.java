/*
 * Wraps text for display inside a paragraph of known direction: unicodeWrap asks a direction
 * heuristic whether the text is RTL, then adds a directional mark before it, embedding controls
 * around it when its direction differs from the context, and a mark after it. The marks rely on
 * getEntryDirection and getExitDirection, which scan from the start or the end using the Java
 * directionality codes and track explicit embeddings opened by LRE, LRO, RLE or RLO and closed by
 * PDF.
 */
package text.bidi;

import android.text.SpannableStringBuilder;

public final class BidiFormatter {

    public final boolean rtlContext;
    public final int flags;
    public final HostDelegate heuristic;

    public static final String ltrMark = Character.toString('\u200e');
    public static final String rtlMark = Character.toString('\u200f');

    /**
     * Both shared instances enable the entry mark through flag value 2 and use the LOCALE_LTR
     * heuristic; they differ only in context direction.
     */
    public static final BidiFormatter DEFAULT_LTR = new BidiFormatter(false, 2, TextDirectionHeuristics.LOCALE_LTR);
    public static final BidiFormatter DEFAULT_RTL = new BidiFormatter(true, 2, TextDirectionHeuristics.LOCALE_LTR);

    // Returns -1 for left-to-right, 1 for right-to-left and 0 when undetermined.
    public static int getEntryDirection(final CharSequence str) {
        final DirectionalityScanner dta = new DirectionalityScanner(str);
        dta.index = 0;
        int embeddingLevel = 0;
        int embeddingDirection = 0;
        int resolvedLevel = 0;
        while (dta.index < dta.length && resolvedLevel == 0) {
            byte directionality;
            CharSequence text = dta.text;
            dta.lastChar = text.charAt(dta.index);
            if (Character.isHighSurrogate(dta.lastChar)) {
                int codePoint = Character.codePointAt(text, dta.index);
                dta.index += Character.charCount(codePoint);
                directionality = Character.getDirectionality(codePoint);
            } else {
                dta.index++;
                char character = dta.lastChar;
                // Code units below 1792 are looked up in the scanner's cache table; higher ones,
                // and whole surrogate pairs, go through Character.getDirectionality.
                if (character < 1792) {
                    directionality = DirectionalityScanner.DIRECTIONALITY_CACHE[character];
                } else {
                    directionality = Character.getDirectionality(character);
                }
            }
            // Code 0 is strong left-to-right and codes 1 and 2 are strong right-to-left; a strong
            // character at embedding level 0 decides the result at once, and code 9, boundary
            // neutral, is skipped.
            if (directionality != 0) {
                if (directionality != 1 && directionality != 2) {
                    if (directionality == 9) {
                        continue;
                    }
                    // Codes 14 and 15 open a left-to-right embedding or override, 16 and 17 a
                    // right-to-left one, and 18 closes the latest; each records a direction in
                    // case no strong character follows.
                    switch (directionality) {
                        case 14:
                        case 15:
                            embeddingLevel++;
                            embeddingDirection = -1;
                            continue;
                        case 16:
                        case 17:
                            embeddingLevel++;
                            embeddingDirection = 1;
                            continue;
                        case 18:
                            embeddingLevel--;
                            embeddingDirection = 0;
                            continue;
                        default:
                            break;
                    }
                } else if (embeddingLevel == 0) {
                    return 1;
                }
            } else if (embeddingLevel == 0) {
                return -1;
            }
            // Any other character inside an embedding ends the forward scan and fixes the level to
            // resolve; for example, RLE followed by 'a' stops here with level 1 and direction 1,
            // so the result is 1.
            resolvedLevel = embeddingLevel;
        }
        if (resolvedLevel == 0) {
            return 0;
        }
        // A non-zero direction means the last control seen opened the embedding, so it answers
        // directly, while a PDF resets it to 0 and forces the backward walk.
        if (embeddingDirection != 0) {
            return embeddingDirection;
        }
        // Walk back to find the embedding that opened the resolved level.
        while (dta.index > 0) {
            int directionality2 = dta.previousDirectionality();
            if (directionality2 != 14 && directionality2 != 15) {
                if (directionality2 != 16 && directionality2 != 17) {
                    if (directionality2 == 18) {
                        embeddingLevel++;
                    }
                    continue;
                } else if (resolvedLevel == embeddingLevel) {
                    return 1;
                }
            } else if (resolvedLevel == embeddingLevel) {
                return -1;
            }
            // Each opening control passed on the way back lowers the level until it matches the
            // resolved one, and a PDF met first raises it.
            embeddingLevel--;
        }
        return 0;
    }

    // Returns -1 for left-to-right, 1 for right-to-left and 0 when undetermined.
    public static int getExitDirection(final CharSequence str) {
        final DirectionalityScanner dta = new DirectionalityScanner(str);
        dta.index = dta.length;
        int embeddingLevel = 0;
        int lastNonEmptyLevel = 0;
        while (dta.index > 0) {
            byte dir = dta.previousDirectionality();
            if (dir == 0) {
                if (embeddingLevel == 0) {
                    return -1;
                }
            } else {
                if (dir != 1 && dir != 2) {
                    if (dir != 9) {
                        switch (dir) {
                            case 14:
                            case 15:
                                // Read backwards, an opening control at the level of the recorded
                                // character is the embedding that holds the end: for 'a', RLE, a
                                // Hebrew letter, PDF, the PDF raises the level to 1, the letter
                                // records 1, and the RLE then matches and returns 1.
                                if (lastNonEmptyLevel == embeddingLevel) {
                                    return -1;
                                }
                                embeddingLevel--;
                                continue;
                            case 16:
                            case 17:
                                if (lastNonEmptyLevel == embeddingLevel) {
                                    return 1;
                                }
                                embeddingLevel--;
                                continue;
                            // Scanning backwards means PDF raises the level and opening controls
                            // lower it.
                            case 18:
                                embeddingLevel++;
                                continue;
                            default:
                                break;
                        }
                    } else {
                        continue;
                    }
                } else if (embeddingLevel == 0) {
                    return 1;
                }
            }
            // Records the level of the first qualifying character from the end that sits at a
            // non-zero level; while it is still 0, later characters may set it.
            if (lastNonEmptyLevel == 0) {
                lastNonEmptyLevel = embeddingLevel;
            }
        }
        return 0;
    }

    public BidiFormatter(final boolean rtl, final int featureCheck, final RtlFallbackHost heuristic) {
        this.rtlContext = rtl;
        this.flags = featureCheck;
        this.heuristic = heuristic;
    }

    public final SpannableStringBuilder unicodeWrap(final CharSequence str, final HostDelegate heuristic) {
        if (str == null) {
            return null;
        }
        // Null text returns null before the heuristic is asked; otherwise the heuristic passed in
        // decides the direction of the whole text.
        final boolean isRtl = heuristic.isRtl(str, str.length());
        final SpannableStringBuilder result = new SpannableStringBuilder();
        // Flag bit 2 controls only the entry mark; the exit mark is chosen every time.
        final boolean flagEntry = (this.flags & 2) != 0;
        final String r, l;
        l = ltrMark;
        r = rtlMark;
        if (flagEntry) {
            RtlFallbackHost directionality;
            if (isRtl) {
                directionality = TextDirectionHeuristics.RTL;
            } else {
                directionality = TextDirectionHeuristics.LTR;
            }
            // TextDirectionHeuristics.RTL and LTR have no estimator, so entryDirection always
            // equals isRtl here, and getEntryDirection runs only when that does not settle the
            // choice.
            boolean entryDirection = directionality.isRtl(str, str.length());
            // In an LTR context an LRM is added when the text is RTL or starts RTL, and in an RTL
            // context an RLM is added when the text is LTR or starts LTR; otherwise nothing is
            // added.
            result.append(
                (this.rtlContext || !(entryDirection || BidiFormatter.getEntryDirection(str) == 1)) 
                    ? (this.rtlContext && (!entryDirection || BidiFormatter.getEntryDirection(str) == -1)) 
                        ? r : "" 
                    : l);
        }
        // Only text whose direction differs from the context is embedded: RTL text is opened with
        // RLE, LTR text with LRE, and both are closed with PDF.
        if (isRtl != this.rtlContext) {
            char rle, pdf;
            rle = isRtl? '\u202b' : '\u202a';
            pdf = '\u202c';
            result.append(rle);
            result.append(str);
            result.append(pdf);
        } else {
            result.append(str);
        }
        RtlFallbackHost dir;
        if (isRtl) {
            dir = TextDirectionHeuristics.RTL;
        } else {
            dir = TextDirectionHeuristics.LTR;
        }
        boolean axisDirection = dir.isRtl(str, str.length());
        // Uses the same choice as the entry mark, but with the direction the text ends in; for
        // example, in an LTR context, text ending inside an RTL embedding gets a trailing LRM.
        result.append(
            ((this.rtlContext || 
            (!(axisDirection || (BidiFormatter.getExitDirection(str) == 1))))) 
                ? ((this.rtlContext && (!axisDirection || BidiFormatter.getExitDirection(str) == -1))
                    ? r : "") 
                : l);
        return result;
    }
}
