package unnamed;

/**
 * Text helpers. Whitespace is what Character.isWhitespace or Character.isSpaceChar accepts, so
 * no-break spaces count too.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isBlank(final CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            if (!isSpace(text.charAt(index))) return false;
        }
        return true;
    }

    public static CharSequence trim(final CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) start++;
        while (end > start && isSpace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    private static boolean isSpace(final char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
