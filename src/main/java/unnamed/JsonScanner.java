/*
 * A recursive-descent scanner that checks a JSON byte array and builds no values. It reports each
 * object member's key span, value span and nesting depth to a Callback. The fields position and
 * depth are shared by all the parse methods. parse resets both, so an instance can be scanned
 * again. Each sub-parser restores position when it fails, so the next alternative starts from the
 * same byte. Reads past the end return 0, which the scanner treats as end of input.
 */
package unnamed;

/**
 * 再帰下降法による JSON スキャナです。
 * 不正形式の JSON は構文解析できません。
 */
public final class JsonScanner {

    /** 構文解析対象のJSONバイト列。 */
    private final byte[] data;

    /** 現在のスキャン位置 */
    int position;

    /** 現在の階層 */
    int depth;

    public JsonScanner(byte[] data) {
        this.data = data;
    }

    /** このスキャナに渡すコールバック。 */
    public interface Callback {

        /**
         * 検出された object の member のスキャン位置などが通知されます。
         *
         * @param json スキャン対象のバイト列
         * @param memberKeyBegin member の key 開始位置(inclusive)
         * @param memberKeyEnd member の key 終了位置(exclusive)
         * @param memberValueBegin member の value 開始位置(inclusive)
         * @param memberValueEnd member の value 終了位置(exclusive)
         * @param depth object の入れ子の深さ
         */
        void onToken(
                byte[] json,
                int memberKeyBegin, int memberKeyEnd,
                int memberValueBegin, int memberValueEnd, int depth);

    }

    /**
     * JSON を構文解析します。
     *
     * @return 構文解析に成功した場合 {@code true}
     */
    public final boolean parse(Callback callback) {
        // Resetting both fields lets the same instance run several passes, as Decompressor does.
        position = 0;
        depth = 0;

        skipWhitespace();
        if (parseValue(callback)) {
            skipWhitespace();
            // Trailing non-whitespace makes the result false. A literal 0 byte also counts as the
            // end here.
            if (byteAt(position) == 0) {
                return true;
            }
        }
        return false;
    }

    private void skipWhitespace() {
        byte theByte;
        // byteAt returns 0 past the end, so the loop stops at the end of the data.
        while ((theByte = byteAt(position)) != 0) {
            switch (theByte) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
                ++position;
                continue;
            default:
                return;
            }
        }
    }

    private boolean parseValue(Callback callback) {
        int oldPosition;

        final int valueBegin = position;

        oldPosition = position;
        // Each failed comparison has already advanced position, so it is put back before the next
        // alternative is tried. "fals" fails on the missing 'e' and returns to its start.
        boolean foundFalse = byteAt(position++) == 'f'
                && byteAt(position++) == 'a'
                && byteAt(position++) == 'l'
                && byteAt(position++) == 's'
                && byteAt(position++) == 'e';
        if (!foundFalse)
            position = oldPosition;
        if (foundFalse)
            return true;

        oldPosition = position;
        boolean foundNull = byteAt(position++) == 'n'
                && byteAt(position++) == 'u'
                && byteAt(position++) == 'l'
                && byteAt(position++) == 'l';
        if (!foundNull)
            position = oldPosition;
        if (foundNull)
            return true;

        oldPosition = position;
        boolean foundTrue = byteAt(position++) == 't'
                && byteAt(position++) == 'r'
                && byteAt(position++) == 'u'
                && byteAt(position++) == 'e';
        if (!foundTrue)
            position = oldPosition;
        if (foundTrue)
            return true;

        // object
        oldPosition = position;
        boolean foundObject = false;
        if (consumeChar(callback, '{')) {
            ++depth;
            boolean membersOk = true;
            // An empty object "{}" passes: no member parses, membersOk stays true and '}' is
            // consumed. A trailing comma, as in {"a":1,}, fails.
            if (parseMember(callback)) {
                while (consumeChar(callback, ',')) {
                    if (!parseMember(callback)) {
                        membersOk = false;
                        break;
                    }
                }
            }
            if (membersOk && consumeChar(callback, '}')) {
                --depth;
                foundObject = true;
            }
        }
        if (!foundObject)
            position = oldPosition;
        if (foundObject)
            return true;

        // array
        oldPosition = position;
        boolean foundArray = false;
        if (consumeChar(callback, '[')) {
            boolean elementsOk = true;
            // Arrays follow the same pattern as objects, but elements are values, not members, so
            // no callback fires for them directly.
            if (parseValue(callback)) {
                while (consumeChar(callback, ',')) {
                    if (!parseValue(callback)) {
                        elementsOk = false;
                        break;
                    }
                }
            }
            if (elementsOk && consumeChar(callback, ']')) {
                foundArray = true;
            }
        }
        if (!foundArray)
            position = oldPosition;
        if (foundArray)
            return true;

        // 数値 (指数部は符号必須)
        oldPosition = position;
        boolean foundNumber = true;
        if (byteAt(position) == '-') {
            ++position;
        }
        // A head of 0 (the end of the data) or any non-digit makes foundNumber false.
        final byte head = byteAt(position++);
        if (head != '0') {
            if ('1' <= head && head <= '9') {
                while (isDigit(byteAt(position))) {
                    ++position;
                }
            } else {
                foundNumber = false;
            }
        }
        if (foundNumber && byteAt(position) == '.') {
            ++position;
            if (isDigit(byteAt(position++))) {
                while (isDigit(byteAt(position))) {
                    ++position;
                }
            } else {
                foundNumber = false;
            }
        }
        if (foundNumber) {
            final byte exponent = byteAt(position);
            if (exponent == 'e' || exponent == 'E') {
                ++position;
                final byte sign = byteAt(position++);
                if ((sign == '-' || sign == '+') && isDigit(byteAt(position++))) {
                    while (isDigit(byteAt(position))) {
                        ++position;
                    }
                } else {
                    foundNumber = false;
                }
            }
        }
        if (!foundNumber)
            position = oldPosition;
        if (foundNumber)
            return true;

        // 文字列
        if (!parseString(callback)) {
            // Strings are tried last. On failure, position goes back to where this value began.
            position = valueBegin;
            return false;
        }

        return true;
    }

    /**
     * The key must be a string. onToken fires only after the whole value has parsed, so nested
     * members are reported before the member that holds them. The key span includes its quotes. A
     * string value's span ends right after its closing quote, while an object or array value's
     * span also covers the whitespace after the closing bracket.
     */
    private boolean parseMember(Callback callback) {
        final int oldPosition = position;
        final int keyBegin = position;

        if (parseString(callback)) {
            final int keyEnd = position;
            if (consumeChar(callback, ':')) {
                final int valueBegin = position;
                if (parseValue(callback)) {
                    final int valueEnd = position;
                    if (callback != null)
                        callback.onToken(data, keyBegin, keyEnd, valueBegin, valueEnd, depth);
                    return true;
                }
            }
        }
        position = oldPosition;
        return false;
    }

    private boolean parseString(Callback callback) {
        final int oldPosition = position;

        if (byteAt(position++) == '"') {
            while (true) {
                final int charBegin = position;
                final byte theByte = byteAt(position);
                if (theByte != 0 && theByte != '"' && theByte != '\\') {
                    ++position;
                } else if (theByte == '\\') {
                    // エスケープシーケンス
                    ++position;
                    // A backslash as the last byte leaves the string unterminated, so the scan
                    // stops there and fails.
                    if (byteAt(position++) == 0) {
                        position = charBegin;
                        break;
                    }
                } else {
                    // The loop stops on the closing quote or at the end of the data. The next
                    // check accepts only a quote.
                    position = charBegin;
                    break;
                }
            }
            if (byteAt(position++) == '"') {
                return true;
            }
        }
        position = oldPosition;
        return false;
    }

    private static boolean isDigit(byte theByte) {
        return (theByte >= '0') && (theByte <= '9');
    }

    /**
     * 0 serves as the end-of-input marker for every caller, including index -1 and any index past
     * the end.
     */
    private byte byteAt(int pos) {
        if (pos >= 0 && pos < this.data.length) {
            return this.data[pos];
        } else {
            return 0;
        }
    }

    /**
     * Whitespace is skipped on both sides of the expected byte. On a mismatch, the leading
     * whitespace is given back as well.
     */
    private boolean consumeChar(Callback callback, char expected) {
        final int oldPosition = position;

        skipWhitespace();
        if (byteAt(position++) == expected) {
            skipWhitespace();
            return true;
        } else {
            position = oldPosition;
        }
        return false;
    }

}
